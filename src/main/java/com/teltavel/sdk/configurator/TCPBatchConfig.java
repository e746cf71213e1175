package com.teltavel.sdk.configurator;

import com.teltavel.sdk.common.Utils;

import org.w3c.dom.Node;

/**
 * The settings of TCPBatchConfig.xml that the framework reads.
 */
public class TCPBatchConfig extends ConfigurationData
{
  private static final String[] names = {"Encrypt"};

  TCPBatchConfig(Node node)
  {
    parse(node, names);
  }

  /**
   * Determines whether the connection uses SSL.
   */
  public boolean isEncrypt()
  {
    return Utils.stringToBoolean(getField("Encrypt"));
  }
}
