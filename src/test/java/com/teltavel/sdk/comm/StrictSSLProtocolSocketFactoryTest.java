package com.teltavel.sdk.comm;

import static org.junit.Assert.fail;

import javax.net.ssl.SSLPeerUnverifiedException;

import gateway.HttpsGateway;

import org.apache.log4j.Logger;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The host-name check of StrictSSLProtocolSocketFactory against the HTTPS stand-in, whose
 * certificate (stubs/gateway.p12) has CN=localhost and which the JVM's trust store trusts.
 */
public class StrictSSLProtocolSocketFactoryTest {

	private static final Logger logger = Logger.getLogger(StrictSSLProtocolSocketFactoryTest.class);
	private static HttpsGateway server;

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 lets the server take any free port, which is read back through getPort.
		server = HttpsGateway.start(0);
	}

	@AfterClass
	public static void stopServer() {
		server.close();
	}

	@Test
	public void hostNameMustMatchCertificateCNWhenVerifying() throws Exception {
		int port = server.getPort();
		StrictSSLProtocolSocketFactory strict = new StrictSSLProtocolSocketFactory(logger, true);

		strict.createSocket("localhost", port).close();
		try {
			strict.createSocket("127.0.0.1", port).close();
			fail("CN=localhost accepted for host 127.0.0.1");
		} catch (SSLPeerUnverifiedException ex) {
		}
		new StrictSSLProtocolSocketFactory(logger, false).createSocket("127.0.0.1", port).close();
	}
}
