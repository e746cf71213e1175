/*
 * Typed put, get and remove over a Map of CommIF values, keyed by int or Integer.
 */
package com.teltavel.sdk.comm;

import java.util.Map;

public interface ModuleMapIF extends Map
{
   CommIF put(int key, CommIF value);
   CommIF put(Integer key, CommIF value);
   CommIF get(int key);
   CommIF get(Integer key);
   CommIF remove(int key);
   CommIF remove(Integer key);
}
