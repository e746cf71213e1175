package com.teltavel.sdk.configurator;

import org.w3c.dom.Node;

/**
 * The BatchDirectories section of SpectrumConfig.xml: where batch files are read and written,
 * relative to SPECTRUM_HOME or absolute.
 */
public class BatchDirectories extends ConfigurationData
{
  private static final String[] names = {"Incoming", "Outgoing"};

  BatchDirectories(Node node)
  {
    if (node != null)
      parse(node, names);
  }

  /**
   * Gets the directory of the response files.
   */
  public String getIncoming()
  {
    return getField("Incoming");
  }

  /**
   * Gets the directory of the submission files.
   */
  public String getOutgoing()
  {
    return getField("Outgoing");
  }
}
