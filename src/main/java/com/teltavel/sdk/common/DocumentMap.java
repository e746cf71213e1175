package com.teltavel.sdk.common;

import java.util.HashMap;

import org.w3c.dom.Document;

/**
 * This class presents a basic container for lookups whose value type is Document.
 */
public class DocumentMap extends HashMap implements DocumentMapIF
{
	private static final long serialVersionUID = 1L;

/**
   * Creates the map with default parameters (no elements).
   */
  public DocumentMap()
  {
    super();
  }
  
  /**
   * Creates the map with a specified number of elements.
   */
  public DocumentMap(int initialCapacity)
  {
    super(initialCapacity);
  }
  
  /**
   * Creates the map with a specified number of elements and specified load factor.
   */
  public DocumentMap(int initialCapacity, float loadFactor)
  {
    super(initialCapacity, loadFactor);
  }

  /**
   * Copies every mapping of m into a new map. The Document objects themselves are shared, not
   * cloned.
   */
  public DocumentMap(DocumentMapIF m)
  {
    super(m);
  }
  
  /**
   * Gets the value of the specified field.
   * @param key The name of the field being looked up.
   */
  public Document get(String key)
  {
    // Returns null both for a missing key and for a key mapped to null. The cast throws
    // ClassCastException if a non-Document value was stored through the raw Map put.
    return (Document)super.get(key);
  }
  
  /**
   * Puts a value associated with the field name specified.
   * @param key The name of the field to put.
   * @param value The value of the field to put.
   */
  public void put(String key, Document value)
  {
    super.put(key, value);
  }
}
