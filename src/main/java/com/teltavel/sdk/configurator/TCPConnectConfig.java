package com.teltavel.sdk.configurator;

import com.teltavel.sdk.common.Utils;

import org.w3c.dom.Node;

/**
 * The settings of TCPConnectConfig.xml that the framework reads.
 */
public class TCPConnectConfig extends ConfigurationData
{
  private static final String[] names = {"Encrypt", "PersistConnection", "GetHost", "GetPort"};

  TCPConnectConfig(Node node)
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

  /**
   * Determines whether the connection stays open after a transaction.
   */
  public boolean isPersistConnection()
  {
    return Utils.stringToBoolean(getField("PersistConnection"));
  }

  /**
   * Determines whether the host that answered is asked for after each transaction.
   */
  public boolean isGetHostSet()
  {
    return Utils.stringToBoolean(getField("GetHost"));
  }

  /**
   * Determines whether the port that answered is asked for after each transaction.
   */
  public boolean isGetPortSet()
  {
    return Utils.stringToBoolean(getField("GetPort"));
  }
}
