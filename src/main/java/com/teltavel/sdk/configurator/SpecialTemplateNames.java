package com.teltavel.sdk.configurator;

import org.w3c.dom.Node;

/**
 * The SpecialTemplates section of SpectrumConfig.xml: the names of the batch header, trailer and
 * RFR templates.
 */
public class SpecialTemplateNames extends ConfigurationData
{
  private static final String[] names = {"Header", "Trailer", "RFR"};

  SpecialTemplateNames(Node node)
  {
    if (node != null)
      parse(node, names);
  }

  /**
   * Gets the name of the submission header template.
   */
  public String getHeader()
  {
    return getField("Header");
  }

  /**
   * Gets the name of the submission trailer template.
   */
  public String getTrailer()
  {
    return getField("Trailer");
  }

  /**
   * Gets the name of the RFR template.
   */
  public String getRFR()
  {
    return getField("RFR");
  }
}
