/*
 * Lazily builds a TLS socket factory, using the default key managers, trust managers and random
 * source, and caches it in a static field. Failures are logged, not thrown.
 */
package com.teltavel.sdk.comm;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.apache.log4j.Logger;

public class SocketFactoryFactory
{
	private static SSLSocketFactory factory = null;

	public static SSLSocketFactory getSocketFactory(Logger logger)
	{
		SSLContext ctx = null;
		String constructionStage = null;
		
		try
		{
  		if (factory == null)
			{
				ctx = SSLContext.getInstance("TLS");

				// Default key managers, trust managers and random source
  			ctx.init(null, null, null);
  			factory = ctx.getSocketFactory();
			}
		}
		catch (Exception ex)
		{
			logger.error(constructionStage
							+ ", Exception occurred during initialization", ex);
		}

		// This is null if initialization failed, so callers must check it.
		return factory;
	}
}
