// A plain stand-in for the payment gateway, which can't be had here (see the class comment).
package gateway;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * A plain stand-in for the payment gateway, which can't be had here: its HTTPS online interface.
 * It takes POSTs to /authorize (the AuthorizationURI of home/config/HTTPSConnectConfig.xml) over
 * TLS with the localhost certificate of stubs/gateway.p12, and answers each request from its
 * content (OnlineMessages):
 * <ul>
 * <li>a body that parses with the online request layout gets the text approval;</li>
 * <li>a PNS request gets the PNS approval; a PNS batch header (Header-Record: true) opens a batch
 * and gets a Set-Cookie; a record with Stateless-Transaction: false must carry that cookie, adds
 * its amount to the batch, and a trailer (0520) gets the batch's totals and closes it.</li>
 * </ul>
 * A request that can't be parsed, lacks Auth-MID, Auth-User or Auth-Password, or names no open
 * batch gets status 412 with Error-Code and Error-Reason.
 */
public class HttpsGateway {

    private static final String COOKIE = "BATCHID";

    private final HttpsServer server;
    /** The open batches by cookie value: detail count and total amount. */
    private final Map<String, long[]> batches = new ConcurrentHashMap<String, long[]>();
    private final AtomicLong batchIds = new AtomicLong();

    private HttpsGateway(int port) throws Exception {
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverContext()));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/authorize", this::handle);
        server.start();
    }

    /**
     * The server side of TLS, with the localhost certificate of stubs/gateway.p12; the TCP online
     * stand-in uses it too.
     */
    public static SSLContext serverContext() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/gateway.p12")) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    /**
     * Starts the stand-in on a loopback port.
     * @param port the port, or 0 for a free one
     */
    public static HttpsGateway start(int port) throws Exception {
        return new HttpsGateway(port);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void close() {
        server.stop(0);
        ((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
    }

    private static boolean isSet(Headers headers, String name) {
        String value = headers.getFirst(name);
        return value != null && value.trim().length() > 0;
    }

    /**
     * @return the value of the stand-in's cookie among the Cookie headers, or null
     */
    private static String cookie(Headers headers) {
        List<String> values = headers.get("Cookie");
        if (values == null)
            return null;
        for (String value : values) {
            for (String part : value.split(";")) {
                String[] pair = part.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals(COOKIE))
                    return pair[1];
            }
        }
        return null;
    }

    private void handle(HttpExchange exchange) {
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            Headers in = exchange.getRequestHeaders();
            if (!exchange.getRequestMethod().equals("POST")) {
                reply(exchange, 405, new byte[0]);
            }
            else if (!isSet(in, "Auth-MID") || !isSet(in, "Auth-User") || !isSet(in, "Auth-Password")) {
                error(exchange, 2, "Missing credentials");
            }
            else {
                Map<String, String> text = OnlineMessages.parseText(new String(body, StandardCharsets.ISO_8859_1));
                Map<String, String> pns = text == null ? OnlineMessages.parsePNS(body) : null;
                if (text != null)
                    reply(exchange, 200, OnlineMessages.answerText(text).getBytes(StandardCharsets.ISO_8859_1));
                else if (pns == null)
                    error(exchange, 1, "Request can't be parsed");
                else
                    answerPNS(exchange, in, pns);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            exchange.close();
        }
    }

    private void answerPNS(HttpExchange exchange, Headers in, Map<String, String> pns) throws Exception {
        if ("true".equalsIgnoreCase(in.getFirst("Header-Record"))) {
            String id = Long.toString(batchIds.incrementAndGet());
            batches.put(id, new long[2]);
            exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + id + "; Path=/");
            reply(exchange, 200, OnlineMessages.answerPNS(pns, null));
            return;
        }
        long[] totals = null;
        if ("false".equalsIgnoreCase(in.getFirst("Stateless-Transaction"))) {
            String id = cookie(in);
            totals = id == null ? null : batches.get(id);
            if (totals == null) {
                error(exchange, 3, "No open batch");
                return;
            }
            if (pns.get("MessageType").equals("0520")) {
                batches.remove(id);
                reply(exchange, 200, OnlineMessages.answerPNS(pns, totals));
                return;
            }
            synchronized (totals) {
                totals[0]++;
                totals[1] += pns.get("TxnAmount") == null ? 0 : Long.parseLong(pns.get("TxnAmount").trim());
            }
        }
        reply(exchange, 200, OnlineMessages.answerPNS(pns, null));
    }

    private static void error(HttpExchange exchange, int code, String reason) throws Exception {
        exchange.getResponseHeaders().add("Error-Code", Integer.toString(code));
        exchange.getResponseHeaders().add("Error-Reason", reason);
        reply(exchange, 412, reason.getBytes(StandardCharsets.ISO_8859_1));
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws Exception {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
