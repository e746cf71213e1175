package com.teltavel.sdk.framework;

import java.util.HashMap;
import java.util.Map;

/**
 * This class is a HashMap designed to contain a list of templates. The key
 * is the name of the template, and the value is the data contained in that
 * template.
 *
 */
public class TemplateMap extends HashMap implements TemplateMapIF
{
	/**
	 * Fixed so serialized maps stay readable while the class's fields are unchanged.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Constructs a new, empty map with a default initial capacity (16), and a
	 * default load factor (0.75).
	 */
	public TemplateMap() {
		super();
	}

	/**
	 * Constructs a new, empty map with the specified initial capacity and with the
	 * default load factor (0.75).
	 *
	 * @param initialCapacity the initial capacity.
	 * @throws IllegalArgumentException if the initial capacity is negative.
	 */
	public TemplateMap(int initialCapacity) {
		super(initialCapacity);
	}

	/**
	 * Constructs a new, empty map with the specified initial capacity and load
	 * factor.
	 *
	 * @param      initialCapacity   the initial capacity
	 * @param      loadFactor        the load factor
	 * @throws     IllegalArgumentException if the initial capacity is negative or the load factor is nonpositive.
	 */
	public TemplateMap(int initialCapacity, float loadFactor) {
		super(initialCapacity, loadFactor);
	}

	/**
	 * Constructs a new map with the same mappings as the specified Map.  The map
	 * is created with a capacity of twice the number of mappings in the specified
	 * map or 16 (whichever is greater), and a default load factor (0.75).
	 * @param t the map whose mappings are to be placed in this map.
	 * @throws NullPointerException if the specified map is null.
	 */
	public TemplateMap(Map t) {
		super(t);
	}


	

	/**
	 * Returns the TemplateIF[] to which this map maps the specified key. Returns
	 * null if the map contains no mapping for this key. A return value of null
	 * does not <i>necessarily</i> indicate that the map contains no mapping for
	 * the key; it's also possible that the map explicitly maps the key to null.
	 * The containsKey operation may be used to distinguish these two cases.
	 *
	 * @return the TemplateIF[] to which this map maps the specified key, or
	 *         null if the map contains no mapping for this key.
	 * @see #containsKey(Object)
	 * @see #put(String, TemplateIF[])
	 */
	public TemplateIF [] get(String key) {
		// A value stored through the inherited untyped put that is not a TemplateIF[] makes this
		// cast throw ClassCastException. A call whose key has static type Object resolves to the
		// inherited get and skips the cast.
		return (TemplateIF [])super.get(key);
	}


	/**
	 * Associates the specified value TemplateIF[] with the specified
	 * key in this map If the map previously contained a mapping for
	 * this key, the old value is replaced.
	 *
	 * @param key key with which the specified value is to be associated.
	 * @param value TemplateIF[] to be associated with the specified key.
	 */
	public void put(String key, TemplateIF [] value) {
		// Unlike HashMap.put, the replaced value is not returned.
		super.put(key, value);
	}


	/**
	 * Copies all of the mappings from the specified map to this map These
	 * mappings will replace any mappings that this map had for any of the
	 * keys currently in the specified map.
	 *
	 * @param t Mappings to be stored in this map.
	 * @throws NullPointerException if the specified map is null.
	 */
	public void putAll(TemplateMapIF t) {
		// Overload for TemplateMapIF arguments; plain Map arguments still reach the inherited
		// putAll.
		super.putAll(t);
	}

}
