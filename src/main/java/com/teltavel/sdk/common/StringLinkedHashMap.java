package com.teltavel.sdk.common;

import java.util.LinkedHashMap;

/**
 * A String to String map that keeps its entries in insertion order.
 */
public class StringLinkedHashMap extends LinkedHashMap implements StringMapIF
{
  private static final long serialVersionUID = 1L;

  /**
   * Creates the map with default parameters (no elements).
   */
  public StringLinkedHashMap()
  {
    super();
  }

  /**
   * Gets the value of the specified field.
   * @param key The name of the field being looked up.
   * @return The field value, or null if the field isn't present.
   */
  public String get(String key)
  {
    return (String)super.get(key);
  }

  /**
   * Puts a value associated with the field name specified.
   * @param key The name of the field to put.
   * @param value The value of the field to put.
   */
  public void put(String key, String value)
  {
    super.put(key, value);
  }
}
