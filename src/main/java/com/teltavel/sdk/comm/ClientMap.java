/*
 * Thread-keyed map with typed put, get and remove that cast to ClientInfo. Because it extends
 * IdentityHashMap, keys match by reference, so each Thread object has its own entry.
 */
package com.teltavel.sdk.comm;

import java.util.IdentityHashMap;

public class ClientMap extends IdentityHashMap implements ClientMapIF
{
   static final long serialVersionUID = 6605673792579003839L;

   public ClientInfo put(Thread key, ClientInfo value)
   {
      return (ClientInfo)super.put(key, value);
   }
   
   public ClientInfo get(Thread key)
   {
      return (ClientInfo)super.get(key);
   }

   public ClientInfo remove (Thread key)
   {
      return (ClientInfo)super.remove(key);
   }
   
}
