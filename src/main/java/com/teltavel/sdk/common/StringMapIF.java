package com.teltavel.sdk.common;

import java.util.Map;

/**
 * Interface for the StringMap class.
 */
public interface StringMapIF extends Map
{
  /**
   * Gets the value of the specified field.
   * @param key The name of the field being looked up.
   */
  public String get(String key);
  
  /**
   * Puts a value associated with the field name specified.
   * @param key The name of the field to put.
   * @param value The value of the field to put.
   */
  public void put(String key, String value);
}
