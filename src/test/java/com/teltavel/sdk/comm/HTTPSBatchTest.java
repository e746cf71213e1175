/*
 * Checks three rules of HTTPSBatch against a local HTTPS server. Cookies set on a batch header
 * travel with the later records, and the batch closes after its trailer. No more transactions run
 * at once than MaxConnections allows. A module that verifies hosts still checks the certificate
 * after one that did not. start and stop set aside and put back the state that HTTPSBase and the
 * https Protocol keep for the whole JVM, so each test begins without a factory or client left by
 * another.
 */
package com.teltavel.sdk.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.teltavel.sdk.framework.ProtocolManager;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import gateway.HttpsGateway;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.log4j.Logger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * HTTPSBatch against a local HTTPS server with the localhost certificate of stubs/gateway.p12. The
 * server answers every POST with 200, sets two cookies on a batch header, notes the Cookie headers
 * of the other records and counts the requests it serves at once.
 */
public class HTTPSBatchTest {

	private static final Logger logger = Logger.getLogger(HTTPSBatchTest.class);
	private HttpsServer server;
	/**
	 * Written from the server's handler threads, hence the synchronized list; each entry holds the
	 * Cookie values of one non-header record, or null when it had none.
	 */
	private final List<List<String>> cookies = Collections.synchronizedList(new ArrayList<List<String>>());
	/**
	 * running counts requests inside the handler right now; mostRunning keeps the highest value
	 * running reached.
	 */
	private final AtomicInteger running = new AtomicInteger();
	private final AtomicInteger mostRunning = new AtomicInteger();
	private StrictSSLProtocolSocketFactory factoryBefore;
	private HttpClient lastUsedBefore;
	private Protocol httpsBefore;

	@Before
	public void start() throws Exception {
		// The state the HTTPS modules share in the JVM is set aside, so a header goes to the
		// configured host with a factory of this test's modules.
		factoryBefore = HTTPSBase.socketFactory;
		lastUsedBefore = HTTPSBase.lastUsedClient;
		httpsBefore = Protocol.getProtocol("https");
		HTTPSBase.socketFactory = null;
		HTTPSBase.lastUsedClient = null;

		// Port 0 lets the system pick a free loopback port, which batch() reads back for the
		// configuration.
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(HttpsGateway.serverContext()));
		// The pool lets the server handle requests at the same time; with the default executor
		// they would be served one by one, and the peak count could never show a limit being
		// broken.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/authorize", exchange -> {
			try {
				exchange.getRequestBody().readAllBytes();
				// Only a request sent with Header-Record: true is treated as a batch header and
				// gets the two cookies.
				if ("true".equals(exchange.getRequestHeaders().getFirst("Header-Record"))) {
					exchange.getResponseHeaders().add("Set-Cookie", "BATCHID=7; Path=/");
					exchange.getResponseHeaders().add("Set-Cookie", "ROUTE=b; Path=/");
				}
				else {
					cookies.add(exchange.getRequestHeaders().get("Cookie"));
				}
				// accumulateAndGet with Math::max updates the peak in one atomic step, so two
				// handlers entering together cannot lose the higher value.
				mostRunning.accumulateAndGet(running.incrementAndGet(), Math::max);
				// The pause keeps each request in the handler long enough for overlapping requests
				// to be counted.
				Thread.sleep(20);
				running.decrementAndGet();
				exchange.sendResponseHeaders(200, 2);
				exchange.getResponseBody().write("OK".getBytes());
			}
			catch (InterruptedException ex) {
			}
			finally {
				exchange.close();
			}
		});
		server.start();
	}

	@After
	public void stop() {
		server.stop(0);
		HTTPSBase.socketFactory = factoryBefore;
		HTTPSBase.lastUsedClient = lastUsedBefore;
		Protocol.registerProtocol("https", httpsBefore);
	}

	/**
	 * Points a new module at the test server's port; host and verifyHost decide whether the
	 * certificate's CN=localhost must match the host.
	 */
	private HTTPSBatch batch(String host, int maxConnections, boolean verifyHost) throws Exception {
		return new HTTPSBatch(ModuleBaseTest.configurator("<HTTPSConnectConfig><Host>" + host + "</Host><Port>"
				+ server.getAddress().getPort() + "</Port><AuthorizationURI>/authorize</AuthorizationURI><MaxConnections>"
				+ maxConnections + "</MaxConnections><TimeOutSecs>10</TimeOutSecs><VerifyHost>" + verifyHost
				+ "</VerifyHost></HTTPSConnectConfig>"), logger);
	}

	/**
	 * A record of the batch with the given terminal ID; header and trailer as flagged.
	 */
	private CommArgs record(String tid, boolean header, boolean trailer) {
		// The header and trailer flags decide how HTTPSBatch treats the record; the other settings
		// are fixed test values.
		ProtocolManager pman = new ProtocolManager();
		pman.setAuthMID("123456");
		pman.setAuthTID(tid);
		pman.setUserName("user");
		pman.setUserPassword("secret");
		pman.setContentType("application/octet-stream");
		pman.isPNSBatchHeader(header);
		pman.isPNSBatchTrailer(trailer);
		CommArgs args = new CommArgs();
		args.setProtocolMan(pman);
		args.setData("record");
		return args;
	}

	@Test
	public void recordsCarryEveryCookieOfTheHeaderAndNeedAnOpenBatch() throws Exception {
		HTTPSBatch batch = batch("localhost", 2, true);
		batch.completeTransaction(record("001", true, false));
		batch.completeTransaction(record("001", false, false));
		batch.completeTransaction(record("001", false, true));
		// Only the two records after the header are in cookies, and each must carry both cookies
		// in one header, BATCHID=7; ROUTE=b.
		for (int i = 0; i < cookies.size(); i++) {
			assertTrue(cookies.toString(), cookies.get(i).contains("BATCHID=7; ROUTE=b"));
		}

		// after the trailer the batch is closed
		try {
			// After the trailer no batch is open, so a further record must be refused with
			// INITIALIZATION_FAILURE.
			batch.completeTransaction(record("001", false, true));
			fail("a record went out without its batch");
		}
		catch (CommException ex) {
			assertSame(CommIF.Error.INITIALIZATION_FAILURE, ex.getError());
		}
	}

	@Test
	public void noMoreTransactionsRunAtOnceThanMaxConnections() throws Exception {
		// With MaxConnections 1, four threads send five header records each, 20 requests in all,
		// and the server must never see two at once.
		final HTTPSBatch batch = batch("localhost", 1, true);
		final List<Exception> failures = Collections.synchronizedList(new ArrayList<Exception>());
		Thread[] threads = new Thread[4];
		for (int t = 0; t < threads.length; t++) {
			final String tid = "00" + t;
			threads[t] = new Thread() {
				public void run() {
					try {
						for (int i = 0; i < 5; i++) {
							batch.completeTransaction(record(tid, true, false));
						}
					}
					catch (Exception ex) {
						failures.add(ex);
					}
				}
			};
			threads[t].start();
		}
		for (int t = 0; t < threads.length; t++) {
			threads[t].join();
		}
		assertEquals(failures.toString(), 0, failures.size());
		assertEquals(1, mostRunning.get());
	}

	@Test
	public void aLaterModuleThatVerifiesHostsChecksTheCertificate() throws Exception {
		// CN=localhost is taken for 127.0.0.1 only without the host check
		batch("127.0.0.1", 2, false).completeTransaction(record("001", true, false));
		try {
			// This module is made after one that skipped the host check, and HTTPSBase keeps its
			// socket factory in static state. It must still refuse the CN=localhost certificate
			// for 127.0.0.1.
			batch("127.0.0.1", 2, true).completeTransaction(record("002", true, false));
			fail("CN=localhost accepted for host 127.0.0.1");
		}
		catch (CommException ex) {
			assertSame(CommIF.Error.TRUST_FAILURE, ex.getError());
		}
	}
}
