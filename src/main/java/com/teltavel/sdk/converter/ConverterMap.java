package com.teltavel.sdk.converter;

import java.util.IdentityHashMap;

/**
 * Maps each thread to a String value, keyed by thread identity.
 * The typed put/get/remove methods wrap the IdentityHashMap calls
 * and cast the results to String.
 *
 */
@SuppressWarnings("unchecked")
public class ConverterMap extends IdentityHashMap
{
  private static final long serialVersionUID = -2081911720322672528L;

  /**
   * Keys match by reference. An entry stays, keeping its Thread reachable, until remove is called
   * with that thread.
   */
  public String put(Thread key, String value)
  {
    return (String)super.put(key, value);
  }

  public String get(Thread key)
  {
    return (String)super.get(key);
  }

  public String remove (Thread key)
  {
    return (String)super.remove(key);
  }
}
