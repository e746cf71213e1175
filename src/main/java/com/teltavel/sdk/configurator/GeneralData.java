package com.teltavel.sdk.configurator;

import com.teltavel.sdk.comm.CommIF;

import org.w3c.dom.Node;

/**
 * The General section of SpectrumConfig.xml: the communication modes.
 */
public class GeneralData extends ConfigurationData
{
  private static final String[] names = {"OnlineCommunicationMode", "BatchCommunicationMode"};

  private static final CommIF.Module[] modules =
  {
    CommIF.Module.TCP_CONNECT, CommIF.Module.HTTPS_CONNECT, CommIF.Module.TCP_BATCH, CommIF.Module.SFTP_BATCH
  };

  GeneralData(Node node)
  {
    if (node != null)
      parse(node, names);
  }

  /**
   * Gets the module used online.
   * @return The module, or UNKNOWN when it is not set.
   */
  public CommIF.Module getOnlineCommunicationMode()
  {
    return toModule(getField("OnlineCommunicationMode"));
  }

  /**
   * Gets the module used for batch.
   * @return The module, or UNKNOWN when it is not set.
   */
  public CommIF.Module getBatchCommunicationMode()
  {
    return toModule(getField("BatchCommunicationMode"));
  }

  private static CommIF.Module toModule(String name)
  {
    for (int i = 0; i < modules.length; i++)
      if (modules[i].toString().equals(name))
        return modules[i];
    return CommIF.Module.UNKNOWN;
  }
}
