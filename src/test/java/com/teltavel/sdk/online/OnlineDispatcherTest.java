/*
 * Sends online requests through Dispatcher to gateway servers on loopback ports: INTERNET and PNS
 * over HTTPS, INTRANET over TCP with and without TLS, and a PNS batch header, details and trailer
 * over HTTPS. Each test builds a Dispatcher on a configuration copy that points HTTPSConnect at
 * the single HTTPS server started for the class, plus any edits of its own. Each test restores the
 * default configuration in finally. sale and pns build requests, assertApproved and
 * assertPNSApproved check replies, and assertError expects a DispatcherException with a given
 * code.
 */
package com.teltavel.sdk.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.teltavel.sdk.TestConfig;
import com.teltavel.sdk.comm.CommIF;
import com.teltavel.sdk.framework.Dispatcher;
import com.teltavel.sdk.framework.exceptions.DispatcherException;
import com.teltavel.sdk.framework.interfaces.DispatcherIF;
import com.teltavel.sdk.framework.interfaces.HTTPSSecurityManagerIF;
import com.teltavel.sdk.framework.interfaces.NetMode;
import com.teltavel.sdk.framework.interfaces.RequestIF;
import com.teltavel.sdk.framework.interfaces.ResponseIF;

import gateway.HttpsGateway;
import gateway.TcpOnlineGateway;

import java.net.ServerSocket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The online jobs through the Dispatcher as a user calls it, against the gateway stand-in on
 * loopback ports: INTERNET and PNS over HTTPS, INTRANET over TCP, and the PNS batch over HTTPS.
 */
public class OnlineDispatcherTest {

    /**
     * Each dispatcher call writes its configuration copy into a new folder here.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** One HTTPS stand-in for all tests: HTTPSConnect keeps its HTTP client for the JVM's life. */
    private static HttpsGateway https;

    /**
     * Port 0 lets the system pick a free port, which getPort reads back for the configuration
     * edit.
     */
    @BeforeClass
    public static void startHttps() throws Exception {
        https = HttpsGateway.start(0);
    }

    @AfterClass
    public static void stopHttps() {
        https.close();
    }

    /** A dispatcher of the mode on a copy of the configuration with the given edits. */
    private Dispatcher dispatcher(NetMode mode, String... edits) throws Exception {
        Dispatcher dispatcher = new Dispatcher(mode);
        // The HTTPS port edit fills the first three slots and the caller's edits follow from index
        // 3; with one extra triple, for example, the array holds six entries.
        String[] all = new String[edits.length + 3];
        System.arraycopy(edits, 0, all, 3, edits.length);
        all[0] = "HTTPSConnectConfig.xml";
        all[1] = "<Port>\\d+</Port>";
        all[2] = "<Port>" + https.getPort() + "</Port>";
        // Every Dispatcher created later sees this configuration until restore reloads the
        // default.
        dispatcher.reloadConfiguration(TestConfig.write(temp.newFolder(), all));
        return dispatcher;
    }

    /**
     * Reloading the default before disposing keeps one test's ports out of the next test.
     */
    private void restore(Dispatcher dispatcher) throws Exception {
        dispatcher.reloadConfiguration();
        dispatcher.dispose();
    }

    private RequestIF sale(Dispatcher dispatcher, String order, String amount) throws Exception {
        // The template name picks the request type; each of the fields below must then be set for
        // approval.
        RequestIF request = dispatcher.createRequest("NewTransaction");
        request.setField("MerchantID", "123456");
        request.setField("MerchantOrderNumber", order);
        request.setField("AccountNumber", "4012888888881");
        request.setField("ExpirationDate", "1229");
        request.setField("Amount", amount);
        return request;
    }

    /**
     * Callers pass the amount zero-padded to 12 digits, as the reply returns it: "1000" comes back
     * as "000000001000". The authorization code is checked only for its six-character length.
     */
    private void assertApproved(ResponseIF response, String order, String amount) throws Exception {
        assertEquals("00", response.getField("ResponseCode"));
        assertEquals(order, response.getField("MerchantOrderNumber"));
        assertEquals(amount, response.getField("Amount"));
        assertEquals(6, response.getField("AuthorizationCode").length());
    }

    private void assertError(DispatcherIF.Error error, Dispatcher dispatcher, RequestIF request) throws Exception {
        try {
            dispatcher.processRequest(request);
            fail("no " + error);
        }
        catch (DispatcherException e) {
            // The dispatcher's message serves as the assertion text, so a wrong code shows why the
            // call failed.
            assertSame(e.getMessage(), error, e.getError());
        }
    }

    @Test
    public void internetRequestOverHttps() throws Exception {
        Dispatcher dispatcher = dispatcher(NetMode.INTERNET);
        try {
            assertApproved(dispatcher.processRequest(sale(dispatcher, "HTTPS-1", "1000")), "HTTPS-1", "000000001000");

            // A security manager with its own credentials, passed next to the request, replaces
            // the configured ones for that call.
            HTTPSSecurityManagerIF manager = dispatcher.createSecurityManager(CommIF.Module.HTTPS_CONNECT);
            manager.setUserName("caller");
            manager.setUserPassword("secret");
            assertApproved(dispatcher.processRequest(sale(dispatcher, "HTTPS-2", "250"), manager), "HTTPS-2",
                    "000000000250");

            // The gateway refuses a request without a password: 412 with Error-Code.
            manager.setUserPassword("");
            try {
                dispatcher.processRequest(sale(dispatcher, "HTTPS-3", "1"), manager);
                fail("the gateway took a request without credentials");
            }
            catch (DispatcherException e) {
                assertSame(DispatcherIF.Error.GATEWAY_FAILURE, e.getError());
                // The gateway's Error-Code header and text reach the caller in this form.
                assertEquals("Gateway error code 2: Missing credentials", e.getMessage());
            }

            RequestIF missing = sale(dispatcher, "HTTPS-4", "1");
            // Without Amount the request must fail with FIELD_MISSING.
            missing.clearField("Amount");
            assertError(DispatcherIF.Error.FIELD_MISSING, dispatcher, missing);

            // A request without an Auth-MID is refused before it is sent.
            RequestIF noMID = sale(dispatcher, "HTTPS-5", "1");
            noMID.getProtocolManager(CommIF.Module.HTTPS_CONNECT).setAuthMID(null);
            assertError(DispatcherIF.Error.INVALID_FIELD, dispatcher, noMID);
        }
        finally {
            restore(dispatcher);
        }
    }

    @Test
    public void intranetRequestOverTcp() throws Exception {
        // The second argument selects TLS; both servers take a free port.
        TcpOnlineGateway plain = TcpOnlineGateway.start(0, false);
        TcpOnlineGateway tls = TcpOnlineGateway.start(0, true);
        // The socket is closed again right away, so its port number most likely has no listener;
        // it is used for CONNECT_FAILURE below.
        int closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        // The TCPConnect port edit follows the HTTPS one, pointing INTRANET requests at the plain
        // server.
        Dispatcher dispatcher = dispatcher(NetMode.INTRANET, "TCPConnectConfig.xml", "<Port>\\d+</Port>",
                "<Port>" + plain.getPort() + "</Port>");
        try {
            assertApproved(dispatcher.processRequest(sale(dispatcher, "TCP-1", "1000")), "TCP-1", "000000001000");

            RequestIF heartbeat = dispatcher.createRequest("Heartbeat");
            heartbeat.setField("MerchantID", "123456");
            // A heartbeat goes through sendHeartbeat rather than processRequest and still returns
            // a response code.
            assertEquals("00", dispatcher.sendHeartbeat(heartbeat).getField("ResponseCode"));

            // Over TLS, with the proxy commands: !H before the request, !h and !p after it, !c at close.
            String tcp = "TCPConnectConfig.xml";
            dispatcher.reloadConfiguration(TestConfig.write(temp.newFolder(), tcp, "<Port>\\d+</Port>",
                    "<Port>" + tls.getPort() + "</Port>", tcp, "<Encrypt>false", "<Encrypt>true", tcp,
                    "<GetHost>false", "<GetHost>true", tcp, "<GetPort>false", "<GetPort>true"));
            RequestIF request = sale(dispatcher, "TLS-1", "77");
            // The host set on the request is expected back on the response, together with the TLS
            // server's port.
            request.setHost("localhost");
            ResponseIF response = dispatcher.processRequest(request);
            assertApproved(response, "TLS-1", "000000000077");
            assertEquals("localhost", response.getHost());
            assertEquals(Integer.toString(tls.getPort()), response.getPort());

            // A write timeout of 0 over TLS means no timeout, for request after request.
            dispatcher.reloadConfiguration(TestConfig.write(temp.newFolder(), tcp, "<Port>\\d+</Port>",
                    "<Port>" + tls.getPort() + "</Port>", tcp, "<Encrypt>false", "<Encrypt>true", tcp,
                    "<WriteTimeOutSecs>\\d+", "<WriteTimeOutSecs>0"));
            // Five requests, TLS-2 to TLS-6, go through in a row on the same configuration.
            for (int i = 2; i < 7; i++) {
                assertApproved(dispatcher.processRequest(sale(dispatcher, "TLS-" + i, "5")), "TLS-" + i, "000000000005");
            }

            // This copy drops the TLS edits, so the request goes out on plain TCP to the closed
            // port.
            dispatcher.reloadConfiguration(TestConfig.write(temp.newFolder(), "TCPConnectConfig.xml",
                    "<Port>\\d+</Port>", "<Port>" + closed + "</Port>"));
            assertError(DispatcherIF.Error.CONNECT_FAILURE, dispatcher, sale(dispatcher, "TCP-2", "1"));
        }
        finally {
            // Restore comes before the servers are closed, so the default configuration is back
            // even if a close throws.
            restore(dispatcher);
            plain.close();
            tls.close();
        }
    }

    /**
     * With a null order no fields are set; the batch header and trailer are sent that way.
     */
    private RequestIF pns(Dispatcher dispatcher, String type, String order, String amount) throws Exception {
        RequestIF request = dispatcher.createRequest(type);
        if (order != null) {
            request.setField("PAN", "4012888888881");
            request.setField("TxnAmount", amount);
            request.setField("MerchantOrderNumber", order);
        }
        return request;
    }

    /**
     * The reply's message type 0110 and the padded TxnAmount mirror the request.
     */
    private void assertPNSApproved(ResponseIF response, String order, String amount) throws Exception {
        assertEquals("0110", response.getField("MessageType"));
        assertEquals("00", response.getField("ResponseCode"));
        assertEquals(order, response.getField("MerchantOrderNumber"));
        assertEquals(amount, response.getField("TxnAmount"));
        assertEquals(6, response.getField("AuthorizationCode").length());
    }

    @Test
    public void pnsRequestOverHttps() throws Exception {
        Dispatcher dispatcher = dispatcher(NetMode.PNS_INTERNET);
        try {
            RequestIF request = pns(dispatcher, "PNSNewTransaction", "PNS-1", "1000");
            // a field of a PNS include reads back by its format name
            assertEquals("4012888888881", request.getField("Card/PAN"));
            assertPNSApproved(dispatcher.processRequest(request), "PNS-1", "000000001000");
        }
        finally {
            restore(dispatcher);
        }
    }

    @Test
    public void pnsBatchOverHttps() throws Exception {
        Dispatcher dispatcher = dispatcher(NetMode.PNS_INTERNET);
        try {
            RequestIF header = pns(dispatcher, "PNSBatchHeader", null, null);
            // Marks the request as a batch header for the HTTPS protocol manager, so that the
            // reply comes back with message type 0510.
            header.getProtocolManager(CommIF.Module.HTTPS_CONNECT).isPNSBatchHeader(true);
            ResponseIF answer = dispatcher.processRequest(header);
            assertEquals("0510", answer.getField("MessageType"));
            assertEquals("00", answer.getField("ResponseCode"));

            // The stand-in takes batch records only with the cookie it set on the header.
            assertPNSApproved(dispatcher.processRequest(pns(dispatcher, "PNSNewTransaction", "B-1", "1000")), "B-1",
                    "000000001000");
            assertPNSApproved(dispatcher.processRequest(pns(dispatcher, "PNSNewTransaction", "B-2", "250")), "B-2",
                    "000000000250");

            RequestIF trailer = pns(dispatcher, "PNSBatchTrailer", null, null);
            // The trailer reply sums the two batch details: a count of 2 and 1000 + 250 = 1250,
            // both zero-padded.
            trailer.getProtocolManager(CommIF.Module.HTTPS_CONNECT).isPNSBatchTrailer(true);
            answer = dispatcher.processRequest(trailer);
            assertEquals("0530", answer.getField("MessageType"));
            assertEquals("000002", answer.getField("TransactionCount"));
            assertEquals("000000001250", answer.getField("TxnAmount"));

            // After the trailer a detail goes online again, outside the closed batch.
            assertPNSApproved(dispatcher.processRequest(pns(dispatcher, "PNSNewTransaction", "B-3", "5")), "B-3",
                    "000000000005");
        }
        finally {
            restore(dispatcher);
        }
    }
}
