package com.teltavel.sdk.framework;

import java.util.Map;

/**
 * This class is a Map designed to contain a list of TemplateIF[]'s. The key
 * is the name of the template, and the value is the TemplateIF[] array
 * for that name.
 *
 */
public interface TemplateMapIF extends Map{


	/**
	 * Returns the TemplateIF[] to which this map maps the specified key. Returns
	 * null if the map contains no mapping for this key. A return value of null
	 * does not <i>necessarily</i> indicate that the map contains no mapping for
	 * the key; it's also possible that the map explicitly maps the key to null.
	 * The containsKey operation may be used to distinguish these two cases.
	 *
	 * @return the TemplateIF[] to which this map maps the specified key, or
	 *         null if the map contains no mapping for this key.
	 */
	public TemplateIF [] get(String key);


	/**
	 * Associates the specified value TemplateIF[] with the specified
	 * key in this map If the map previously contained a mapping for
	 * this key, the old value is replaced.
	 *
	 * @param key key with which the specified value is to be associated.
	 * @param value TemplateIF[] to be associated with the specified key.
	 */
	public void put(String key, TemplateIF [] value);


	/**
	 * Copies all of the mappings from the specified map to this map These
	 * mappings will replace any mappings that this map had for any of the
	 * keys currently in the specified map.
	 *
	 * @param t Mappings to be stored in this map.
	 */
	public void putAll(TemplateMapIF t);

}
