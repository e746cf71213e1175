package com.teltavel.sdk.configurator;

/**
 * The mode numbers of the SDK version string.
 */
public interface VersionIF
{
  /**
   * Gets the number of a mode.
   * @param modeType "Internet", "Intranet" or "IntranetSSL".
   * @return The configured number, or 0 when the mode is not configured.
   */
  public int getModeValue(String modeType);
}
