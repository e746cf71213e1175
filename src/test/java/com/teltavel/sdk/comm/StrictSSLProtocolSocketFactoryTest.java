package com.teltavel.sdk.comm;

import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLServerSocket;

import org.apache.log4j.Logger;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The host-name check of StrictSSLProtocolSocketFactory against a local TLS server whose
 * certificate has CN=localhost.
 */
public class StrictSSLProtocolSocketFactoryTest {

	private static final String PASS = "changeit";
	private static final Logger logger = Logger.getLogger(StrictSSLProtocolSocketFactoryTest.class);
	private static File dir;
	private static SSLServerSocket server;
	private static String[] oldProps = new String[3];
	private static final String[] PROPS = { "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword",
			"javax.net.ssl.trustStoreType" };

	@BeforeClass
	public static void startServer() throws Exception {
		dir = Files.createTempDirectory("strictssl").toFile();
		File ks = new File(dir, "server.p12");
		File cert = new File(dir, "server.cer");
		File trust = new File(dir, "trust.p12");
		keytool("-genkeypair", "-alias", "gw", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost",
				"-validity", "2", "-storetype", "PKCS12", "-keystore", ks.getPath(), "-storepass", PASS);
		keytool("-exportcert", "-alias", "gw", "-keystore", ks.getPath(), "-storepass", PASS, "-file", cert.getPath());
		keytool("-importcert", "-noprompt", "-alias", "gw", "-storetype", "PKCS12", "-keystore", trust.getPath(),
				"-storepass", PASS, "-file", cert.getPath());

		// The SDK takes its trust from the JVM defaults; its socket factory is cached, so it is
		// built afresh for this test and dropped again afterwards.
		String[] values = { trust.getPath(), PASS, "PKCS12" };
		for (int i = 0; i < PROPS.length; i++) {
			oldProps[i] = System.getProperty(PROPS[i]);
			System.setProperty(PROPS[i], values[i]);
		}
		resetSocketFactory();

		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(ks)) {
			store.load(in, PASS.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(store, PASS.toCharArray());
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		server = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket(0, 5, InetAddress.getLoopbackAddress());
		Thread acceptor = new Thread() {
			public void run() {
				try {
					while (true) {
						final Socket s = server.accept();
						Thread t = new Thread() {
							public void run() {
								try {
									while (s.getInputStream().read() != -1) {
									}
								} catch (Exception ex) {
								}
								try {
									s.close();
								} catch (Exception ex) {
								}
							}
						};
						t.setDaemon(true);
						t.start();
					}
				} catch (Exception ex) {
				}
			}
		};
		acceptor.setDaemon(true);
		acceptor.start();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.close();
		for (int i = 0; i < PROPS.length; i++) {
			if (oldProps[i] == null) {
				System.clearProperty(PROPS[i]);
			} else {
				System.setProperty(PROPS[i], oldProps[i]);
			}
		}
		resetSocketFactory();
		File[] files = dir.listFiles();
		for (int i = 0; i < files.length; i++) {
			files[i].delete();
		}
		dir.delete();
	}

	private static void resetSocketFactory() throws Exception {
		Field f = SocketFactoryFactory.class.getDeclaredField("factory");
		f.setAccessible(true);
		f.set(null, null);
	}

	private static void keytool(String... args) throws Exception {
		String[] cmd = new String[args.length + 1];
		cmd[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
		System.arraycopy(args, 0, cmd, 1, args.length);
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		p.getInputStream().readAllBytes();
		if (p.waitFor() != 0) {
			throw new IllegalStateException("keytool failed: " + String.join(" ", args));
		}
	}

	@Test
	public void hostNameMustMatchCertificateCNWhenVerifying() throws Exception {
		int port = server.getLocalPort();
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
