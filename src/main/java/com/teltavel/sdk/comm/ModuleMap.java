/*
 * Stores CommIF modules under integer keys in a raw HashMap; the int overloads box the key and
 * delegate to the synchronized Integer overloads.
 */
package com.teltavel.sdk.comm;

import java.util.HashMap;

public class ModuleMap extends HashMap implements ModuleMapIF
{

   static final long serialVersionUID = -8423649324386606574L;

   /**
    * Boxing makes the call resolve to the Integer overload rather than the inherited put(Object,
    * Object).
    */
   public CommIF put(int key, CommIF value) {
      return put(new Integer(key), value);
   }

   public synchronized CommIF put(Integer key, CommIF value) {
      return (CommIF)super.put(key, value);
   }

   public CommIF get(int key) {
      return get(new Integer(key));
   }

   public synchronized CommIF get(Integer key) {
      return (CommIF)super.get(key);
   }

   public CommIF remove(int key) {
      return remove(new Integer(key));
   }

   public synchronized CommIF remove(Integer key) {
      return (CommIF)super.remove(key);
   }
}
