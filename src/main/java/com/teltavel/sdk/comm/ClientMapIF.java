/*
 * Raw Map contract that adds Thread-keyed put, get and remove typed to ClientInfo.
 */
package com.teltavel.sdk.comm;

import java.util.Map;

public interface ClientMapIF extends Map
{
	public ClientInfo put(Thread key, ClientInfo value);
   
	public ClientInfo get(Thread key);

	public ClientInfo remove (Thread key);
   
}
