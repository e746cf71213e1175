package com.teltavel.sdk.comm;

/**
 * Contract for online modules. CommManager sends completeTransaction and close only to modules
 * implementing it.
 */
public interface OnlineIF
{
	CommArgs completeTransaction (CommArgs args) throws CommException;
	void close () throws CommException;
}
