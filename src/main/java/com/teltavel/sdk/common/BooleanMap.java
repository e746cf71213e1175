package com.teltavel.sdk.common;

import java.util.HashMap;
import java.util.Iterator;

/**
 * This class presents a basic container for field value lookups whose type is Boolean. A key
 * that is not present is read as false.
 */
public class BooleanMap extends HashMap
{
	private static final long serialVersionUID = 1L;

/**
   * Creates the map with default parameters (no elements).
   */
  public BooleanMap()
  {
    super();
  }
  
  /**
   * Creates the map with a specified number of elements.
   */
  public BooleanMap(int initialCapacity)
  {
    super(initialCapacity);
  }
  
  /**
   * Creates the map with a specified number of elements and specified load factor.
   */
  public BooleanMap(int initialCapacity, float loadFactor)
  {
    super(initialCapacity, loadFactor);
  }
  
  /**
   * Gets the value of the specified field.
   * @param key The name of the field being looked up.
   * @return The field value, or false if the field isn't present.
   */
  public boolean get(String key)
  {
	  // A missing key, or a key mapped to null, reads as false. The cast throws ClassCastException
	  // if a non-Boolean value was stored through the inherited raw put.
	  Boolean val = (Boolean)super.get(key);
	  if (val == null) return false;
    return val.booleanValue();
  }
  
  /**
   * Puts a value associated with the field name specified.
   * @param key The name of the field to put.
   * @param value The value of the field to put.
   */
  public void put(String key, boolean value)
  {
	  // Values are always stored as Boolean objects, which the casts in get and dump rely on.
	  super.put(key, new Boolean(value));
  }
  
  /**
   * Either puts a value into the map or updates the current field's value.
   * If the field was already present in the map then it is removed and the new
   * value is put in its place.
   * @param key The name of the field.
   * @param value The field value.
   */
  public void set(String key, boolean value)
  {
    // Both branches end with the key mapped to the new value.
    if (!super.containsKey(key))
    {
      put(key, value);
    }
    else
    {
      super.remove(key);
      put(key, value);
    }
  }
  
  /**
   * Dumps all the field names and values stored in the map into a String. The output will
   * be formatted with one field name per line.
   */
  public String dump()
  {
    return dump(false);
  }
  
  /**
   * Dumps all the field names and values stored in the map into a String. The output will
   * be formatted with one field name per line.
   * @param onlyDupes true to include only fields whose value is true, false otherwise.
   */
  public String dump(boolean onlyDupes)
  {
    String newline = System.getProperty("line.separator");
    // The header and footer say "duplicate fields" whether or not onlyDupes is set.
    StringBuffer output = new StringBuffer("List of duplicate fields:");
    output.append(newline);
    // HashMap iteration order is unspecified, so the line order of the dump can differ between
    // runs and after the map grows.
    Iterator setIt = keySet().iterator();
    while (setIt.hasNext())
    {
      String key = (String)setIt.next();
      // With onlyDupes set, keys whose value is false or null are skipped.
      if (onlyDupes && !get(key))
        continue;
      output.append("  ");
      output.append(key);
      output.append(" = ");
      output.append(((Boolean)super.get(key)).toString());
      output.append(newline);
    }
    output.append("End of duplicate fields");
    return output.toString();
  }
}
