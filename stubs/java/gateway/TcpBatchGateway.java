// A plain stand-in for the payment gateway, which can't be had here (see the class comment).
package gateway;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A plain stand-in for the payment gateway, which can't be had here: the TCP batch service on
 * a loopback port.
 * <p>
 * Each connection sends raw records ended by EOFEOFEOF CR CR. An RFR ("PID=nnnnnn RFR") is
 * answered with the response file (BatchResponse) of the oldest submission kept, which is then
 * dropped, or with BatchResponse.NO_RESPONSE when none is kept; with ResponseFormat "PGP" the
 * response (its records ended by LF, as PGPFileConverter reads them) is signed with the gateway
 * key (stubs/keys/gateway-secret.asc), PGP armoured for the merchant public key
 * (stubs/keys/merchant-public.asc) and followed by CR CR. An RFS ("PID=nnnnnn RFS command") is answered with a response file with no
 * orders whose header carries the command as its file name. Anything else is a submission: it
 * is kept and not answered.
 */
public class TcpBatchGateway
{
	private final ServerSocket server;
	private final List submissions = new ArrayList();
	private final List received = new ArrayList();

	private TcpBatchGateway(ServerSocket server)
	{
		this.server = server;
	}

	/**
	 * Starts the stand-in.
	 * @param port the loopback port, 0 for a free one
	 */
	public static TcpBatchGateway start(int port) throws IOException
	{
		final TcpBatchGateway gateway = new TcpBatchGateway(new ServerSocket(port, 50, InetAddress.getLoopbackAddress()));
		Thread t = new Thread(new Runnable()
		{
			public void run()
			{
				gateway.serve();
			}
		}, "TcpBatchGateway");
		t.setDaemon(true);
		t.start();
		return gateway;
	}

	public int getPort()
	{
		return server.getLocalPort();
	}

	public void close() throws IOException
	{
		server.close();
	}

	/**
	 * @return every stream received so far, as text (ISO-8859-1), terminator included
	 */
	public synchronized List getReceived()
	{
		return new ArrayList(received);
	}

	private void serve()
	{
		while (!server.isClosed())
		{
			try
			{
				final Socket s = server.accept();
				Thread t = new Thread(new Runnable()
				{
					public void run()
					{
						handle(s);
					}
				}, "TcpBatchGateway-connection");
				t.setDaemon(true);
				t.start();
			}
			catch (IOException ex)
			{
				// closed
			}
		}
	}

	private void handle(Socket s)
	{
		try
		{
			InputStream in = s.getInputStream();
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			String text = "";
			int n;
			while (!text.endsWith(BatchResponse.SUBMISSION_END) && (n = in.read(buf)) > 0)
			{
				data.write(buf, 0, n);
				text = new String(data.toByteArray(), StandardCharsets.ISO_8859_1);
			}
			String answer = answer(text);
			if (answer != null)
			{
				OutputStream out = s.getOutputStream();
				out.write(answer.getBytes(StandardCharsets.ISO_8859_1));
				out.flush();
				// The SDK closes once it has read the terminator.
				while (in.read(buf) > 0)
					;
			}
		}
		catch (IOException ex)
		{
			// The SDK may close with a reset.
		}
		finally
		{
			try
			{
				s.close();
			}
			catch (IOException ex)
			{
			}
		}
	}

	private synchronized String answer(String text) throws IOException
	{
		received.add(text);
		String control = text.length() >= 14 ? text.substring(11, 14) : "";
		if (text.startsWith("PID=") && control.equals("RFR"))
		{
			if (submissions.isEmpty())
				return BatchResponse.NO_RESPONSE;
			String submission = (String) submissions.remove(0);
			if (text.length() >= 18 && text.substring(15, 18).equals("PGP"))
				return encrypt(BatchResponse.build(submission, "\n", "")) + BatchResponse.TERMINATOR;
			return BatchResponse.build(submission);
		}
		if (text.startsWith("PID=") && control.equals("RFS"))
		{
			String pid = text.substring(0, 10);
			String command = text.substring(15, Math.min(text.length(), 31)).trim();
			return BatchResponse.build(pid + " HDR " + command + "\r" + pid + " END\r");
		}
		submissions.add(text);
		return null;
	}

	/**
	 * Signs the text with the gateway key, then PGP encrypts and armours it for the merchant key.
	 */
	private static String encrypt(String text) throws IOException
	{
		try
		{
			ByteArrayOutputStream armored = new ByteArrayOutputStream();
			SftpGateway.seal(text.getBytes(StandardCharsets.ISO_8859_1), "response", new File("stubs/keys"), armored);
			return new String(armored.toByteArray(), StandardCharsets.ISO_8859_1);
		}
		catch (Exception ex)
		{
			throw new IOException("PGP encryption failed: " + ex, ex);
		}
	}
}
