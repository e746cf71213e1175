package com.teltavel.sdk.configurator;

import com.teltavel.sdk.common.StringMap;
import com.teltavel.sdk.common.Utils;

import org.w3c.dom.Node;

/**
 * A set of named configuration values, read from the child elements of a configuration node.
 */
public class ConfigurationData
{
  /** The values, by name. */
  protected StringMap configData = new StringMap();

  /**
   * Reads the text of the named child elements of a node. Names without an element are left
   * unset.
   * @param node The configuration node.
   * @param names The names of the child elements to read.
   */
  public void parse(Node node, String[] names)
  {
    for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
    {
      if (child.getNodeType() != Node.ELEMENT_NODE)
        continue;
      for (int i = 0; i < names.length; i++)
      {
        if (names[i].equals(child.getNodeName()))
          configData.put(names[i], Utils.getTextContent(child).trim());
      }
    }
  }

  /**
   * Reads values from text of the form "name=value;name=value". Names not listed are ignored.
   * @param values The text.
   * @param names The names to read.
   */
  public void parse(String values, String[] names)
  {
    if (values == null)
      return;
    String[] pairs = values.split(";");
    for (int p = 0; p < pairs.length; p++)
    {
      int eq = pairs[p].indexOf('=');
      if (eq == -1)
        continue;
      String name = pairs[p].substring(0, eq).trim();
      for (int i = 0; i < names.length; i++)
      {
        if (names[i].equals(name))
          configData.put(name, pairs[p].substring(eq + 1).trim());
      }
    }
  }

  /**
   * Copies all values of another set into this one.
   * @param other The set to copy, or null for none.
   */
  public void copy(ConfigurationData other)
  {
    if (other != null)
      configData.putAll(other.configData);
  }

  /**
   * Gets a value.
   * @param name The name of the value.
   * @return The value, or null when it is not set.
   */
  public String getField(String name)
  {
    return configData.get(name);
  }

  /**
   * Sets a value.
   * @param name The name of the value.
   * @param value The value.
   */
  public void setField(String name, String value)
  {
    configData.put(name, value);
  }
}
