package com.teltavel.sdk.common;

import java.util.Map;

import org.w3c.dom.Document;

/**
 * Interface for the DocumentMap class.
 */
public interface DocumentMapIF extends Map
{
  /**
   * Gets the value of the specified field.
   * @param key The name of the field being looked up.
   */
  public Document get(String key);
  
  /**
   * Puts a value associated with the field name specified.
   * @param key The name of the field to put.
   * @param value The value of the field to put.
   */
  public void put(String key, Document value);
}
