/*
 * Checks that communication modules built on ModuleBase read their settings from a module XML
 * document supplied by a proxy configurator rather than a loaded configuration. The helper parses
 * the XML once and returns it from every getDOM call, so a module sees only the elements the test
 * wrote. The HTTPS case saves the static HTTPSBase.socketFactory and restores it in finally, so
 * later tests in the JVM see the factory they had before.
 */
package com.teltavel.sdk.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.teltavel.sdk.configurator.ConfiguratorIF;
import com.teltavel.sdk.framework.DocumentLoader;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.apache.log4j.Logger;
import org.junit.Test;
import org.w3c.dom.Document;

/**
 * How ModuleBase turns a module configuration into the settings the modules read.
 */
public class ModuleBaseTest {

	private static final Logger logger = Logger.getLogger(ModuleBaseTest.class);

	/**
	 * A configurator that answers getDOM(moduleName) with the given XML and nothing else.
	 */
	static ConfiguratorIF configurator(String xml) throws Exception {
		// Parsed once, before the proxy exists; the same Document answers getDOM whatever module
		// name is passed.
		final Document doc = new DocumentLoader().loadFromString(xml);
		return (ConfiguratorIF) Proxy.newProxyInstance(ConfiguratorIF.class.getClassLoader(),
				new Class[] { ConfiguratorIF.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						// Any other method answers null, which a method with a primitive return
						// type would turn into a NullPointerException.
						return method.getName().equals("getDOM") ? doc : null;
					}
				});
	}

	@Test
	public void httpsInitMethodsGetValuesOrNullForDefaults() throws Exception {
		StrictSSLProtocolSocketFactory before = HTTPSBase.socketFactory;
		try {
			HTTPSBatch https = new HTTPSBatch(configurator("<HTTPSConnectConfig><Host>localhost</Host>"
					+ "<Port>9443</Port><AuthorizationURI> /authorize </AuthorizationURI><MaxConnections>2</MaxConnections>"
					+ "<ProxyPort>8080</ProxyPort><ProxyHost></ProxyHost><VerifyHost>true</VerifyHost></HTTPSConnectConfig>"), logger);
			// absent or empty elements reach the init methods as null, so their defaults apply
			assertEquals(90, https.getTimeOutSecs());
			// ProxyHost is present but empty, so it arrives as null rather than as an empty
			// string.
			assertEquals(null, https.proxyHost);
			assertTrue(https.getVerifyHost());
		} finally {
			HTTPSBase.socketFactory = before;
		}
	}

	@Test
	public void tcpBatchReadsNonBlockingUnlessBlockingReadIsSet() throws Exception {
		TCPBatch unset = new TCPBatch(configurator("<TCPBatchConfig><Host>localhost</Host><Port>9200</Port></TCPBatchConfig>"), logger);
		assertFalse(unset.getBlockingRead());
		assertTrue(unset.getBlockingWrite());
		// Upper-case TRUE is still read as true; every other element is absent from this XML.
		TCPBatch set = new TCPBatch(configurator("<TCPBatchConfig><BlockingRead>TRUE</BlockingRead></TCPBatchConfig>"), logger);
		assertTrue(set.getBlockingRead());

		try {
			// A port that does not parse as a number is reported as a CommException carrying
			// INITIALIZATION_FAILURE.
			new TCPBatch(configurator("<TCPBatchConfig><Port>ninety</Port></TCPBatchConfig>"), logger);
			fail("a port that is not a number was accepted");
		} catch (CommException ex) {
			assertSame(CommIF.Error.INITIALIZATION_FAILURE, ex.getError());
		}
	}
}
