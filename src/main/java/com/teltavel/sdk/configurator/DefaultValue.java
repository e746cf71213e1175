package com.teltavel.sdk.configurator;

/**
 * A configured default: a value written into a field that is still empty. A destination that
 * contains "ProtocolManager" names a ProtocolManager field, any other a request field.
 */
public class DefaultValue
{
  /** The name of the field. */
  public String name = null;
  /** The value written when the field is empty. */
  public String value = null;
  /** Where the field is, such as "Request" or "ProtocolManager". */
  public String destination = null;
}
