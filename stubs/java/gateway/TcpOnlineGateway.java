// A plain stand-in for the payment gateway, which can't be had here (see the class comment).
package gateway;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

/**
 * A plain stand-in for the payment gateway, which can't be had here: its TCP online interface
 * (TCPConnect). Each message in either direction is a 4-byte big-endian length and that many
 * bytes; a connection stays open for further requests. TLS (the localhost certificate of
 * stubs/gateway.p12) when Encrypt is on. It answers the proxy commands (!H, !P and !c are echoed,
 * !h gets !h&lt;host&gt;, !p gets !p&lt;port&gt;) and every request from its content
 * (OnlineMessages); a request it can't parse gets the proxy error
 * "!eInvalidRequest\r&lt;reason&gt;\r".
 */
public class TcpOnlineGateway {

    private final ServerSocket server;

    private TcpOnlineGateway(int port, boolean encrypt) throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        if (encrypt) {
            server = HttpsGateway.serverContext().getServerSocketFactory().createServerSocket(port, 50, loopback);
        }
        else {
            server = new ServerSocket(port, 50, loopback);
        }
        Thread acceptor = new Thread(this::accept, "TcpOnlineGateway");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /**
     * Starts the stand-in on a loopback port, with TLS when the Encrypt setting of
     * $SPECTRUM_HOME/config/TCPConnectConfig.xml (or home/config) is true.
     * @param port the port, or 0 for a free one
     */
    public static TcpOnlineGateway start(int port) throws Exception {
        String home = System.getenv("SPECTRUM_HOME");
        String config = new String(Files.readAllBytes(new File(home == null ? "home" : home,
                "config/TCPConnectConfig.xml").toPath()), StandardCharsets.UTF_8);
        return start(port, config.matches("(?s).*<Encrypt>\\s*(?i:true)\\s*</Encrypt>.*"));
    }

    /**
     * Starts the stand-in on a loopback port.
     * @param port the port, or 0 for a free one
     * @param encrypt true for TLS
     */
    public static TcpOnlineGateway start(int port, boolean encrypt) throws Exception {
        return new TcpOnlineGateway(port, encrypt);
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void close() throws Exception {
        server.close();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Thread worker = new Thread(() -> serve(socket), "TcpOnlineGateway-" + socket.getPort());
                worker.setDaemon(true);
                worker.start();
            }
            catch (Exception e) {
                // closed
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            while (true) {
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                byte[] answer = answer(new String(data, StandardCharsets.ISO_8859_1), s).getBytes(StandardCharsets.ISO_8859_1);
                out.writeInt(answer.length);
                out.write(answer);
                out.flush();
            }
        }
        catch (Exception e) {
            // the client closed the connection (often with a reset)
        }
    }

    private String answer(String request, Socket s) throws Exception {
        if (request.startsWith("!h"))
            return "!h" + s.getLocalAddress().getHostName();
        if (request.startsWith("!p"))
            return "!p" + getPort();
        if (request.startsWith("!"))
            return request;
        Map<String, String> fields = OnlineMessages.parseText(request);
        if (fields == null)
            return "!eInvalidRequest\rThe gateway can't parse the request.\r";
        return OnlineMessages.answerText(fields);
    }
}
