/*
 * A single-method contract, implemented by OnlineProcessor: send one request and return its
 * response, or throw DispatcherException.
 */
package com.teltavel.sdk.framework;

import com.teltavel.sdk.framework.exceptions.DispatcherException;
import com.teltavel.sdk.framework.interfaces.RequestIF;
import com.teltavel.sdk.framework.interfaces.ResponseIF;

public interface OnlineProcessorIF
{
   public ResponseIF processRequest(RequestIF request)
   throws DispatcherException;
}
