package com.teltavel.sdk.comm;

import com.teltavel.sdk.common.Utils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Set;
import java.util.Timer;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.security.cert.X509Certificate;

import org.apache.log4j.Logger;

/**
 * 
 * This class contains utilities that implement the basics of the <code>CommIF</code> interface.
 * 
 * <P>
 * All methods in this class are static, so they may be accessed from any class.
 * <P>
 * This class is not concerned with being thread-safe, it is up to its user.
 * 
 */
public class CommUtils implements CommIF {
	/**
	 * This is the size of an <code>int</code>
	 */
	public final static int INTSIZE = 4;

	/**
	 * The timer used for the connection
	 */
	private static Timer timer = new Timer(true);

	/**
	 * Constructor
	 * 
	 * This class is all static methods, so it cannot be instantiated.
	 */
	private CommUtils() {
	}

	/**
	 * the logger (Pointer)
	 */
	private static Logger logger = Logger.getRootLogger();

	public static void setLogger(Logger log) {
		logger = log;
	}

	/*
	 * establish a connection to the server. creates the underlying structures used by the package
	 * 
	 * @param host the host to connect to
	 * 
	 * @param port the port to connect to
	 * 
	 * @param failRetry number of retries allowed
	 * 
	 * @param connectLoopWaitMSecs wait time on connect
	 * 
	 * @param connectTimeOutSecs timeout on connect in seconds
	 * 
	 * @param connectResourceRetryWait retry wait on resources
	 * 
	 * @param isBlocking true if in blocking mode.
	 * 
	 * @param closeLingerSecs wait time on close
	 * 
	 * @return the ClientInfo for the connection
	 * 
	 * @throws CommException on error
	 */
	public static ClientInfo establishConnection(String host, int port,
			int failRetry, int connectLoopWaitMSecs, int connectTimeOutSecs,
			int connectResourceRetryWait, boolean isBlocking, int closeLingerSecs)
			throws CommException {
		SocketChannel channel = null;
		ClientInfo retval = null;

		channel = establishConnection(null, host, port, failRetry,
				connectLoopWaitMSecs, connectTimeOutSecs,
				connectResourceRetryWait, isBlocking, closeLingerSecs);
		if (channel != null && channel.isConnected()) {
			retval = saveInfo(channel, closeLingerSecs);
		}
		return retval;
	}

	/*
	 * establish a connection to the server. creates a <code>SocketChannel</code> that is used for the
	 * connection-oriented client, unless one is given.
	 * 
	 * @param channel the socket to use
	 * 
	 * @param host the host to connect to
	 * 
	 * @param port the port to connect to
	 * 
	 * @param failRetry number of retries allowed
	 * 
	 * @param connectLoopWaitMSecs wait time on connect
	 * 
	 * @param connectTimeOutSecs timeout on connect in seconds
	 * 
	 * @param connectResourceRetryWait retry wait on resources
	 * 
	 * @param isBlocking true if in blocking mode.
	 * 
	 * @param closeLingerSecs wait time on close
	 * 
	 * @return the connected <code>SocketChannel</code>
	 * 
	 * @throws CommException on error
	 */
	public static SocketChannel establishConnection(SocketChannel channel,
			String host, int port, int failRetry, int connectLoopWaitMSecs,
			int connectTimeOutSecs, int connectResourceRetryWait,
			boolean isBlocking, int closeLingerSecs) throws CommException {

		// set up timing stuff
		long startTime = System.currentTimeMillis();
		long elapsedTime = 0;
		long timeOut = connectTimeOutSecs * 1000;
		long remainingTime = timeOut;
		boolean timeOutFailure = false;

		// create a channel to use
		if (channel == null) {
			try {
				channel = SocketChannel.open();
			} catch (IOException ex) {
				throw new CommException(
						CommIF.Error.CONNECT_FAILURE,
						"Could not create socket",
						ex);
			}
			if (channel == null) {
				throw new CommException(
						CommIF.Error.CONNECT_FAILURE,
						"Could not create socket");
			}
		}

		// now connect to the host
		while (true) {
			SocketTimeout st = null;
			try {
				channel.configureBlocking(isBlocking);
				if ((isBlocking == true) && (timeOut > 0)) {
					st = new SocketTimeout(channel);
					timer.schedule(st, timeOut);
					channel.connect(new InetSocketAddress(host, port));
					if (!st.cancel()) {
						st = null;
						throw new CommException(
								CommIF.Error.CONNECT_TIMEOUT,
								"connect timeout to host: " + host + " and port: " + port);
					}
				} else {
					channel.connect(new InetSocketAddress(host, port));
				}

				// wait for finishConnect to report the connection as complete,
				// giving up once the timeout has passed
				while (!channel.finishConnect()) {
					if (timeOut > 0) {
						elapsedTime = System.currentTimeMillis() - startTime;
						remainingTime = timeOut - elapsedTime;
						if (remainingTime <= 0) {
							timeOutFailure = true;
							break;
						}
					}

					try {
						Thread.sleep(connectLoopWaitMSecs);
					} catch (InterruptedException ex) {
					}

					logger.debug("finishing connect");
				}
				break;
			} catch (CommException ex) {
				closeConnection(channel);
				throw ex;
			} catch (IOException ex) {
				logger.warn("Exception class is: " + ex.getClass().getName());
				logger.warn("local message is: " + ex.getLocalizedMessage());
				Throwable cs = ex.getCause();
				if (cs != null) {
					System.out.println("Inner exception class name is: "
							+ cs.getClass().getName());
				}
				if ((st != null) && !st.cancel()) {
					throw new CommException(
							CommIF.Error.CONNECT_TIMEOUT,
							"connect timeout to host: " + host + " and port: " + port);
				} else {
					closeConnection(channel, false);
				}
				// retry until the retries are used up; a BindException
				// indicates we ran out of local sockets, so sleep before retrying
				if ((failRetry-- <= 0)) {
					throw new CommException(
							CommIF.Error.CONNECT_FAILURE,
							"Connect failure",
							ex);
				} else {
					if (ex instanceof BindException) {
						try {
							Thread.currentThread().sleep(
									connectResourceRetryWait);
						} catch (InterruptedException ex2) {
							// an interrupt ends the retries, with the interrupt status kept
							Thread.currentThread().interrupt();
							throw new CommException(
									CommIF.Error.CONNECT_FAILURE,
									"Connect failure",
									ex);
						}
					}
					logger.warn("Connection attempt to: " + host + ":" + port
							+ " has failed, " + "retrying . . .");
					try {
						channel = SocketChannel.open();
					} catch (IOException ex2) {
						throw new CommException(
								CommIF.Error.CONNECT_FAILURE,
								"Connect failure",
								ex2);
					}
				}
			} catch (Exception ex) {
				logger.warn("Exception Class is: " + ex.getClass().getName()
						+ " local message is: " + ex.getLocalizedMessage());
				Throwable cs = ex.getCause();
				if (cs != null) {
					logger.warn("Inner exception class is: "
							+ cs.getClass().getName());
				}
				closeConnection(channel);
				throw new CommException(
						CommIF.Error.CONNECT_FAILURE,
						"Connect failure",
						ex);
			} finally {
				if (st != null) {
					st.cancel();
				}
			}
		}

		if (timeOutFailure) {
			closeConnection(channel);
			throw new CommException(
					CommIF.Error.CONNECT_TIMEOUT,
					"connect timeout");
		}
		return channel;
	}

	/**
	 * Dump a byte array to a file
	 * 
	 * @param fname name of dump file
	 * @param data data (array) of bytes to dump
	 * @param append append to current file (true) or not (false)
	 */
	public static void dumpToFile(String fname, byte[] data, boolean append) {
		FileOutputStream ostream = null;
		File outf = new File(fname);
		try {
			ostream = new FileOutputStream(outf, append);
			ostream.write(data);
			ostream.close();
		} catch (FileNotFoundException ex) {
			logger.warn("Could not find file: " + fname);
			logger.error(ex.toString());
		} catch (IOException ex) {
			logger.warn("Error writing to file: " + fname);
			logger.error(ex.toString());
			try {
				ostream.close();
			} catch (IOException ex2) {
			}
		}
	}

	/**
	 * write a <code>ByteBuffer</code> to the server
	 * 
	 * getRemaining() bytes are written (at least what it says it put out)
	 * because the byteBuffer has the position instance holding the spot, unlike IO streams
	 * 
	 * @param info the server to write to
	 * @param outbuf the buffer to write
	 * @param writeTimeOutSecs timeout on write
	 * 
	 * @throws CommException if a failure occurs
	 */
	public static void writeBuffer(ClientInfo info, ByteBuffer outbuf,
			int writeTimeOutSecs) throws CommException {
		int retval = 0;
		int writeGoal = outbuf.remaining();
		SocketChannel channel = info.getChannel();

		if (channel.socket().isInputShutdown()) {
			closeConnection(channel);
			throw new CommException(
					CommIF.Error.WRITE_FAILURE,
					"Socket closed");
		}

		SocketTimeout st = null;

		// get the affirmation that it was written so we can inspect what
		// happened
		try {
			if ((writeTimeOutSecs > 0)
					&& (channel.isBlocking() || info.doEncrypt())) {
				st = new SocketTimeout(channel);
				timer.schedule(st, writeTimeOutSecs * 1000);
				retval = doWrite(channel,
						info.getSSLSocket(),
						outbuf,
						info.doEncrypt(),
						writeTimeOutSecs);
				if (!st.cancel()) {
					throw new CommException(
							CommIF.Error.WRITE_TIMEOUT,
							"write timeout");
				}
			} else {
				retval = doWrite(channel,
						info.getSSLSocket(),
						outbuf,
						info.doEncrypt(),
						writeTimeOutSecs);
			}
			// a partial write is only an error in blocking mode
			if (((outbuf.remaining() != 0) && channel.isBlocking())) {
				logger.debug(" bytes written: " + retval + " write goal: "
						+ writeGoal);
				throw new CommException(
						CommIF.Error.WRITE_FAILURE,
						"Partial write to socket");
			}
		} catch (CommException ex) {
			closeConnection(channel);
			throw ex;
		} catch (IOException ex) {
			if (st != null) {
				if (st.cancel() == false) {
					throw new CommException(
							CommIF.Error.WRITE_TIMEOUT,
							"write timeout");
				}
			}
			closeConnection(channel);
			throw new CommException(
					CommIF.Error.WRITE_FAILURE,
					"write to socket failed.",
					ex);
		} catch (Exception ex) {
			closeConnection(channel);
			throw new CommException(
					CommIF.Error.WRITE_FAILURE,
					"write to socket failed.",
					ex);
		} finally {
			if (st != null) {
				st.cancel();
			}
		}
	}

	/**
	 * send a <code>String</code> to the server.
	 * 
	 * The whole buffer is sent. The length of the message is sent before the message.
	 * 
	 * @param cInfo the server to write to
	 * @param message the message to write
	 * @param timeoutSecs the timeout in seconds
	 * @param writeLoopWaitMSecs the wait loop on write
	 * @param isBlocking determines if operation is blocking or not.
	 * 
	 * @throws CommException if a failure occurs
	 */
	public static void sendMessage(ClientInfo cInfo, String message,
			int timeoutSecs, int writeLoopWaitMSecs, boolean isBlocking)
			throws CommException {
		// the client may be in non-blocking mode, and thus we loop to get the data sent.

		// the first 4 bytes are going to be the length of the message
		byte[] msgBytes = message.getBytes();
		int newbufLen = INTSIZE + msgBytes.length;
		SocketChannel channel = cInfo.getChannel();
		ByteBuffer buf = ByteBuffer.allocate(newbufLen);

		if (channel.isBlocking() != isBlocking) {
			try {
				channel.configureBlocking(isBlocking);
			} catch (IOException ex) {
				closeConnection(cInfo);
				throw new CommException(
						CommIF.Error.INITIALIZATION_FAILURE,
						"Unable to change blocking mode",
						ex);
			}
		}
		// the first 4 bytes are the length of the message.
		buf.putInt(msgBytes.length);
		// wrap it with the message
		buf.put(msgBytes);
		// position goes back to 0
		buf.flip();

		writeMinimum(cInfo, buf, timeoutSecs, writeLoopWaitMSecs);
	}

	/**
	 * receive a <code>String</code> from the client.
	 * 
	 * The whole message is read. The length of the message is received first in the first four bytes
	 * 
	 * if an error is encountered, the client is closed.
	 * 
	 * @param cInfo the server to read from
	 * @param timeoutSecs the timeout seconds
	 * @param readLoopWaitMSecs read wait loop in milliseconds
	 * @param isBlocking determines if operation is blocking or not.
	 * 
	 * @return the incoming message
	 * 
	 * @throws CommException on exception
	 */
	public static String recvMessage(ClientInfo cInfo, int timeoutSecs,
			int readLoopWaitMSecs, boolean isBlocking) throws CommException {
		ByteBuffer inbuf = null;
		SocketChannel channel = cInfo.getChannel();

		// leftover data on the socket would make the next message unreadable
		if (cInfo.getExtraData() != null) {
			closeConnection(cInfo);
			throw new CommException(
					CommIF.Error.ARGUMENT_MISMATCH,
					"extra data left on socket");
		}

		if (channel.isBlocking() != isBlocking) {
			try {
				channel.configureBlocking(isBlocking);
			} catch (IOException ex) {
				closeConnection(cInfo);
				throw new CommException(
						CommIF.Error.INITIALIZATION_FAILURE,
						"Unable to change blocking mode",
						ex);
			}
		}

		// note: the inbuf will hold the whole message
		try {
			inbuf = recvMessage(cInfo, timeoutSecs, readLoopWaitMSecs);
		} catch (CommException ex) {
			throw ex;
		} catch (Exception ex) {
			closeConnection(cInfo);
			throw new CommException(
					CommIF.Error.READ_FAILURE,
					"Failure to read new message",
					ex);
		}

		return new String(inbuf.array());
	}

	/**
	 * read an incoming message from the server.
	 * 
	 * @param info the server to read from
	 * @param timeoutSecs the timeout in seconds
	 * @param readLoopWaitMSecs read wait loop in milliseconds
	 * 
	 * @return the resulting <code>ByteBuffer</code>
	 * 
	 * @throws CommException on exception
	 * @throws Exception from the server closing the connection, or socket closed exception.
	 * 
	 */
	public static ByteBuffer recvMessage(ClientInfo info, int timeoutSecs,
			int readLoopWaitMSecs) throws Exception, CommException {
		ByteBuffer inbuf = null;
		int bufLength = 0;

		try {
			bufLength = getMessageSize(info, timeoutSecs, readLoopWaitMSecs);
		} catch (CommException ex) {
			if ( ( ex.error == CommIF.Error.READ_TIMEOUT ) || ( ex.error == CommIF.Error.READ_FAILURE ) ) {
				throw ex;
			}
			String sslmsg = "SSL";
			if ( info.doEncrypt() == true ) {
				sslmsg = "non-" + sslmsg;
			}
			logger.warn("Either a non-JPMC peer or an " + sslmsg + " configured JPMC peer has tried to send a message from: " + info.getHost() + ":" + info.getPort() + " through port: " + info.getLocalPort());
			throw new CommException(
					CommIF.Error.READ_FAILURE,
					"Failure to read message size",
					ex);
		} catch (Exception ex) {
			closeConnection(info);
			throw ex;
		}
		// allocate exactly the announced length
		inbuf = ByteBuffer.allocate(bufLength);
		try {
			readMinimum(info, inbuf, timeoutSecs, readLoopWaitMSecs);
		} catch (Exception ex) {
			closeConnection(info);
			throw new CommException(
					CommIF.Error.READ_FAILURE,
					"Failure to read message",
					ex);
		}
		// return just the underlying buffer. the length can be calculated by position
		return inbuf;
	}

	/**
	 * this method assumes a four byte length as described above.
	 * 
	 * @param info the server to read from
	 * @param timeOutSecs the timeout in seconds
	 * @param readLoopWaitMSecs read wait loop in milliseconds
	 * 
	 * @return the length of the message
	 * 
	 * @throws CommException on exception
	 */
	public static int getMessageSize(ClientInfo info, int timeOutSecs,
			int readLoopWaitMSecs) throws CommException {
		// read first 4 bytes from stream
		ByteBuffer buff = ByteBuffer.allocate(INTSIZE);
		byte[] bytes;

		readMinimum(info, buff, timeOutSecs, readLoopWaitMSecs);

		// check the leading bytes for sanity of the configuration
		bytes = buff.array();
		if ( ( bytes[0] == 0 ) && ( bytes[1] == 0 ) ) {
			// the length is read as a big-endian int
			ByteArrayInputStream bstream = new ByteArrayInputStream(bytes);
			DataInputStream istream = new DataInputStream(bstream);
			try {
				return istream.readInt();
			} catch (IOException ex) {
				closeConnection(info);
				throw new CommException(CommIF.Error.ARGUMENT_MISMATCH, "could not read length");
			}
		}  else {
			// specific error message
			closeConnection(info);
			throw new CommException(CommIF.Error.ARGUMENT_MISMATCH, "4 byte length at start of message is missing or is little-endian");
		}
	}

	/**
	 * wait for and read a minimum number of bytes.
	 * 
	 * These methods return when the buffer is full
	 * 
	 * the <code>SocketChannel</code> has been derived from <code>ClientInfo</code>, because any server, depending on
	 * the protocol, may have a different channel for each connection.
	 * 
	 * @param info the server to read from
	 * @param inbuf the buffer to read into
	 * @param loopWaitMSec the time to wait between loops
	 * @param timeoutSecs the timeout in seconds
	 * 
	 * @throws CommException on exception
	 */
	public static void readMinimum(ClientInfo info, ByteBuffer inbuf,
			int timeoutSecs, int loopWaitMSec) throws CommException {
		long startTime = System.currentTimeMillis();

		for (;;) {
			readBuffer(info, inbuf, timeoutSecs);

			if (inbuf.remaining() == 0) {
				return;
			}
			checkTimeout(startTime, timeoutSecs * 1000L, true);
			try {
				Thread.sleep(loopWaitMSec);
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Wait for and write a minimum number of bytes.
	 * 
	 * @param info the server to write to
	 * @param loopWaitMSec the time to wait between loops
	 * @param outbuf the buffer to write
	 * @param timeoutSecs the timeout in seconds
	 * 
	 * @throws CommException on error
	 */
	public static void writeMinimum(ClientInfo info, ByteBuffer outbuf,
			int timeoutSecs, int loopWaitMSec) throws CommException {
		long startTime = System.currentTimeMillis();

		for (;;) {
			writeBuffer(info, outbuf, timeoutSecs);
			if (outbuf.remaining() == 0) {
				return;
			}
			checkTimeout(startTime, timeoutSecs * 1000L, false);
			try {
				Thread.sleep(loopWaitMSec);
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * read a <code>ByteBuffer</code> from the server.
	 * 
	 * up to remaining() bytes are read into the buffer.
	 * 
	 * @param info the server to read from
	 * @param inbuf the buffer to read into
	 * @param timeoutSecs the timeout in seconds
	 * 
	 * @return the number of bytes read, negative at end of stream
	 * 
	 * @throws CommException if a failure occurs
	 */
	public static int readBuffer(ClientInfo info, ByteBuffer inbuf,
			int timeoutSecs) throws CommException {
		int readStat = 0;
		SocketChannel channel = info.getChannel();

		// timeouts only if in blocking mode.

		// read whatever there is to read, up to the limit
		// of the input buffer. rely on caller to limit it.
		if (channel.isOpen() == false) {
			closeConnection(channel);
			throw new CommException(
					CommIF.Error.READ_FAILURE,
					"no longer connected.");
		}

		SocketTimeout st = null;
		try {
			// the timer is only used in blocking mode without encryption
			if (((timeoutSecs > 0) && channel.isBlocking())
					&& (info.doEncrypt() != true)) {
				st = new SocketTimeout(channel);
				timer.schedule(st, timeoutSecs * 1000);
				readStat = doRead(channel,
						info.getSSLSocket(),
						inbuf,
						info.getEncrypt(),
						timeoutSecs);
				if (!st.cancel()) {
					throw new CommException(
							CommIF.Error.READ_TIMEOUT,
							"read timeout");
				}
			} else {
				readStat = doRead(channel,
						info.getSSLSocket(),
						inbuf,
						info.doEncrypt(),
						timeoutSecs);
			}

			if (readStat < 0) {
				closeConnection(channel);
			}
		} catch (CommException ex) {
			closeConnection(info);
			throw ex;
		} catch (Exception ex) {
			// server closed on us.
			if ( inbuf.position() > 0 ) {
				logger.warn(ex.getMessage() + " length is: " + inbuf.position() + " only part of message read. Message was from: " + info.getHost() + ":" + info.getPort() + " through port: " + info.getLocalPort());
			}
			if ((st != null) && st.cancel() == false) {
				throw new CommException(
						CommIF.Error.READ_TIMEOUT,
						"read timeout");
			}
			// NOTE: this will also catch an SSL peer closing the connection
			// without notifying us
			closeConnection(info);
			throw new CommException(
					CommIF.Error.READ_FAILURE,
					"read failure.",
					ex);
		} finally {
			if (st != null) {
				st.cancel();
			}
		}
		return readStat;
	}

	/**
	 * write the buffer through the SSL socket's output stream.
	 * 
	 * @param channel using this channel as the mechanism.
	 * @param sslSocket the actual socket being written to
	 * @param buf the buffer to write out
	 * @param timeoutSecs the timeout in seconds
	 * 
	 * @return the number of bytes written
	 * 
	 * @throws IOException while writing
	 */
	private static int writeStream(SocketChannel channel, SSLSocket sslSocket,
			ByteBuffer buf, int timeoutSecs) throws IOException {
		int pos = buf.position();
		int retval = 0;
		boolean success = false;
		boolean restoreNonBlocking = false;

		try {
			if (channel.isBlocking() == false) {
				channel.configureBlocking(true);
				restoreNonBlocking = true;
			}
			sslSocket.getOutputStream().write(buf.array(),
					buf.position(),
					buf.remaining());
			success = true;
			sslSocket.getOutputStream().flush();
		} catch (SocketTimeoutException ex) {
			success = false;
		} finally {
			if ((restoreNonBlocking == true) && (channel != null)
					&& (channel.isConnected() == true)) {
				try {
					channel.configureBlocking(false);
				} catch (Exception ex) {
					logger.warn("While restoring blocking mode, got exception: " +
							ex.getClass().getName() + " with message: " + ex.getMessage());
				}
			}
		}
		if (success == true) {
			retval = buf.remaining();
			buf.position(pos + retval);
		}
		return retval;
	}

	/**
	 * read into the buffer through the SSL socket's input stream.
	 * 
	 * @param channel using this channel as the mechanism.
	 * @param sslSocket the actual socket being read from
	 * @param buf the buffer to read into
	 * @param timeoutSecs the timeout in seconds
	 * 
	 * @return the number of bytes read, 0 on timeout
	 * 
	 * @throws IOException while reading
	 */
	private static int readStream(SocketChannel channel, SSLSocket sslSocket,
			ByteBuffer buf, int timeoutSecs) throws IOException {
		int len = 0;
		boolean restoreNonBlocking = false;

		try {
			if (channel.isBlocking()) {
				sslSocket.setSoTimeout(timeoutSecs * 1000);
			} else {
				channel.configureBlocking(true);
				sslSocket.setSoTimeout(1);
				restoreNonBlocking = true;
			}
			len = sslSocket.getInputStream().read(buf.array(),
					buf.position(),
					buf.remaining());
		} catch (SocketTimeoutException ex) {
			len = 0;
		} finally {
			if ((restoreNonBlocking == true) && (channel != null)
					&& (channel.isConnected() == true)) {
				try {
					channel.configureBlocking(false);
				} catch (Exception ex) {
					logger.warn("While restoring blocking mode, got exception: " +
							ex.getClass().getName() + " with message: " + ex.getMessage());
				}
			}
		}
		if (len > 0) {
			buf.position(buf.position() + len);
		}
		return len;
	}

	/**
	 * write a <code>ByteBuffer</code> to the server
	 * 
	 * getRemaining() bytes are written (at least what it says it put out)
	 * because the byteBuffer has the position instance holding the spot, unlike IO streams
	 * 
	 * @param channel the <code>SocketChannel</code> out of the <code>ClientInfo</code>
	 * @param socket the SSL socket used when encrypting
	 * @param outbuf the buffer to write
	 * @param doEncrypt boolean if we are doing encryption or not
	 * @param timeoutSecs timeout on the write in seconds
	 * 
	 * @return the number of bytes written
	 * 
	 * @throws IOException any I/O issue
	 */
	private static int doWrite(SocketChannel channel, SSLSocket socket,
			ByteBuffer outbuf, boolean doEncrypt, int timeoutSecs)
			throws IOException {
		int retval = 0;

		// get the affirmation that it was written so we can inspect what
		// happened
		if (doEncrypt) {
			if (socket.getChannel() != null) {
				retval = writeStream(socket.getChannel(),
						socket,
						outbuf,
						timeoutSecs);
			} else {
				retval = writeStream(channel,
						socket,
						outbuf,
						timeoutSecs);
			}
		} else {
			retval = channel.write(outbuf);
		}
		return retval;
	}

	/**
	 * read a <code>ByteBuffer</code> from the server
	 * 
	 * 
	 * @param channel the <code>SocketChannel</code> out of the <code>ClientInfo</code>
	 * @param socket the SSL socket used when encrypting
	 * @param inbuf the buffer to read
	 * @param doEncrypt boolean if we are doing encryption or not
	 * @param timeoutSecs timeout on the read
	 * 
	 * @return number of bytes actually read
	 * 
	 * @throws IOException any I/O issue
	 */
	private static int doRead(SocketChannel channel, SSLSocket socket,
			ByteBuffer inbuf, boolean doEncrypt, int timeoutSecs)
			throws IOException {
		int retval = -1;
		if (doEncrypt) {
			if (socket.getChannel() != null) {
				retval = readStream(socket.getChannel(),
						socket,
						inbuf,
						timeoutSecs);
			} else {
				retval = readStream(channel,
						socket,
						inbuf,
						timeoutSecs);
			}
		} else {
			retval = channel.read(inbuf);
		}
		return retval;
	}

	/**
	 * close the connection with a handshake close.
	 * 
	 * @param cInfo the server to close as <code>ClientInfo</code>
	 */
	public static void closeConnection(ClientInfo cInfo) {
		closeConnection(cInfo, true);
	}

	/**
	 * close the connection and detach the channel from the <code>ClientInfo</code>.
	 * 
	 * @param cInfo the server to close as <code>ClientInfo</code>
	 * @param causeHandshake should I do a handshake close?
	 */
	public static void closeConnection(ClientInfo cInfo, boolean causeHandshake) {
		if (cInfo == null) {
			return;
		}

		SocketChannel channel = cInfo.getChannel();

		if (cInfo.doEncrypt()) {
			try {
				if (!channel.isBlocking()) {
					channel.configureBlocking(true);
				}
			} catch (Exception ex) {
				logger.warn("Failed to set channel to non-blocking");
			}
		}

		if (cInfo != null) {
			if (!closeConnection(channel, causeHandshake)) {
				logger.info("Failure to close connection: " + cInfo.getHost() + ":" + cInfo.getPort() + " and local port: " + cInfo.getLocalPort());
			}
			cInfo.setChannel(null);
		}
	}

	/**
	 * close the connection, given the underlying <code>SocketChannel</code>, with a handshake close.
	 * 
	 * @param channel the <code>SocketChannel</code> to close.
	 * 
	 * @return false if closing the channel failed
	 */
	public static boolean closeConnection(SocketChannel channel) {
		return closeConnection(channel, true);
	}

	/**
	 * close the connection, given the underlying <code>SocketChannel</code> and a desire to do a handshake on the close.
	 * if handshake is true and a linger time is set, both directions are shut down before closing;
	 * otherwise the connection is reset.
	 * 
	 * @param channel the <code>SocketChannel</code> to close.
	 * @param causeHandshake should I do a handshake close?
	 * 
	 * @return false if closing the channel failed
	 */
	public static boolean closeConnection(SocketChannel channel, boolean causeHandshake) {
		boolean retval = true;
		if ((channel != null) && (channel.isOpen())) {
			Socket rawsock = channel.socket();

			try {
				if ( rawsock != null ) {
					int lingerSecs = rawsock.getSoLinger();
					if ( causeHandshake ) {
						// only shut down both directions when lingering is enabled
						if ( lingerSecs > 0 ) {
							rawsock.shutdownInput();
							rawsock.shutdownOutput();
						}
						logger.debug("Closing socket with SoLinger: " + lingerSecs);
					}  else {
						rawsock.setSoLinger(true, 0);
						logger.debug("Closing socket with reset");
					}
				}
			} catch (Exception e) {
				logger.debug("raw socket shutdown failed");
			}

			try {
				channel.close();
			} catch (Exception ex) {
				if (!"Transport endpoint is not connected".equals(ex.getMessage()) ) {
					logger.info("While closing connection, Got exception: " + ex.getClass().toString() + " with message: " + ex.getMessage());
				}
				retval = false;
			}
		}
		return retval;
	}

	/**
	 * are the two byte arrays equal?
	 * 
	 * @param suspect first set of bytes
	 * @param testb second set of bytes
	 * 
	 * @return are they equal
	 */
	public static boolean bytesEqual(byte[] suspect, byte[] testb) {
		return bytesEqual(suspect, 0, testb);
	}

	/**
	 * are the bytes of suspect from index on equal to testb?
	 * 
	 * @param suspect first set of bytes
	 * @param index where to start in suspect
	 * @param testb second set of bytes
	 * 
	 * @return are they equal
	 */
	public static boolean bytesEqual(byte[] suspect, int index, byte[] testb) {
		boolean retval = false;
		if ((suspect.length - index) == testb.length) {
			retval = true;
			for (int i = 0, j = index; j < suspect.length; i++, j++) {
				if (suspect[j] != testb[i]) {
					retval = false;
					break;
				}
			}
		}
		return retval;
	}

	/**
	 * copy the bytes of a buffer up to its position.
	 * 
	 * @param buf the byte buffer
	 * 
	 * @return the bytes, or null if the position is 0
	 */
	public static byte[] extractBytes(ByteBuffer buf) {
		byte[] retval = null;

		if (buf.position() > 0) {
			byte[] src = buf.array();
			int i;

			retval = new byte[buf.position()];
			for (i = 0; i < buf.position(); i++) {
				retval[i] = src[i];
			}
		}
		return retval;
	}

	/**
	 * checks without waiting whether the key has been selected.
	 * 
	 * @param sel the selector
	 * @param key the key to look for
	 */
	public static boolean isReadData(Selector sel, SelectionKey key)
			throws Exception {
		return isReadData(sel, key, 0);
	}

	/**
	 * checks whether the key has been selected, waiting up to the timeout.
	 * 
	 * @param sel the selector
	 * @param key the key to look for
	 * @param timeoutMSecs time in milliseconds to wait before returning, 0 to not wait
	 */
	public static boolean isReadData(Selector sel, SelectionKey key,
			int timeoutMSecs) throws Exception {
		Set keys = null;
		boolean isSuccess = false;
		boolean inputPresent = false;

		try {
			// select
			if (timeoutMSecs == 0) {
				if (sel.selectNow() != 0) {
					inputPresent = true;
					keys = sel.selectedKeys();
				}
			} else {
				if (sel.select(timeoutMSecs) != 0) {
					inputPresent = true;
					keys = sel.selectedKeys();
				}
			}

		} catch (Exception ex) {
			logger.warn("While in select, Got exception: " + ex.getClass().toString() + " with message: " + ex.getMessage());
		}
		if (inputPresent == true) {
			if ((keys != null) && keys.contains(key)) {
				isSuccess = true;
			} else {
				logger.warn("select() returned invalid SelectKey");
			}
		}
		return isSuccess;
	}

	/**
	 * blocks until there is data on the socket.
	 * 
	 * @param channel the outgoing <code>SocketChannel</code>
	 * @param key the outgoing <code>SelectionKey</code>
	 * @param sel the outgoing <code>Selector</code>
	 */
	public static boolean waitForData(SocketChannel channel, SelectionKey key,
			Selector sel) throws Exception {
		Set keys = null;
		boolean dataPresent = false;
		boolean retval = false;

		if (key != null) {
			try {
				// select
				if (sel.select(0) != 0) {
					keys = sel.selectedKeys();
					dataPresent = true;
				}
			} catch (Exception ex) {
				logger.warn("While in select, Got exception: " + ex.getClass().toString() + " with message: " +
						ex.getMessage());
			}
		}
		if (dataPresent == true) {
			if ((keys != null) && keys.contains(key)) {
				retval = true;
			} else {
				logger.warn("select() returned invalid SelectKey");
			}
		}
		return retval;
	}

	public static void checkTimeout(long startTime, long timeout, boolean isRead)
			throws CommException {
		long elapsedTime;
		long remainingTime;

		if (timeout > 0) {
			elapsedTime = System.currentTimeMillis() - startTime;
			remainingTime = timeout - elapsedTime;
			if (remainingTime <= 0) {
				if (isRead) {
					throw new CommException(
							CommIF.Error.READ_TIMEOUT,
							"read timeout");
				} else {
					throw new CommException(
							CommIF.Error.WRITE_TIMEOUT,
							"write timeout");
				}
			}
		}
	}

	/**
	 * save the important info brought down in a <code>ClientInfo</code>
	 * 
	 * @param channel the <code>SocketChannel</code> for the server information
	 * @param closeLingerSecs how long to wait on close
	 * 
	 * @return the newly created <code>ClientInfo</code>
	 * 
	 * @throws CommException on error
	 */
	public static ClientInfo saveInfo(SocketChannel channel, int closeLingerSecs)
			throws CommException {
		ClientInfo cInfo = null;
		if (channel != null) {
			cInfo = new ClientInfo(channel);
			Socket ss = channel.socket();
			InetAddress addr = null;

			if (ss != null) {
				addr = ss.getInetAddress();
				cInfo.setPort(ss.getPort());
			}
			if (addr != null) {
				cInfo.setHost(addr.getHostAddress());
			}
			try {
				channel.socket().setSoLinger(true, closeLingerSecs);
			} catch (SocketException ex) {
				// nothing we can do about this other than let it go.
			}
			// set to blocking mode
			try {
				channel.configureBlocking(true);
			} catch (Exception ex) {
				closeConnection(channel);
				throw new CommException(
						CommIF.Error.CONNECT_FAILURE,
						"Failed to set blocking I/O mode",
						ex);
			}
		}
		return cInfo;
	}

	public static String getCN(String dn) {
		// the CN runs up to the next unescaped comma or the end of the name
		int i = 0;

		i = dn.indexOf("CN=");
		if (i == -1) {
			return null;
		}
		dn = dn.substring(i + 3);
		char[] dncs = dn.toCharArray();
		for (i = 0; i < dncs.length; i++) {
			if (dncs[i] == ',') {
				// this is the end unless preceded by a backslash
				if ((i > 0) && (dncs[i-1] != '\\')) {
					break;
				}
			}
		}
		return dn.substring(0, i);
	}

	// start it on the connected socket
	public static SSLSocket doSSL(SocketChannel channel, String host, int port, String serverCN, int timeoutSecs, boolean isClient, String[] ciphers)
			throws CommException {
		SSLSocket sslSocket = null;
		boolean restoreNonBlocking = false;
		try {
			// the handshake needs the channel in blocking mode
			if (channel.isBlocking() == false) {
				channel.configureBlocking(true);
				restoreNonBlocking = true;
			}
			Socket sock = channel.socket();
			SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();

			sslSocket = (SSLSocket) factory.createSocket(sock,
					host,
					port,
					true);
			sslSocket.setTcpNoDelay(true);
			InetSocketAddress raddr = null;

			if (logger.isDebugEnabled()) {
				raddr = (InetSocketAddress) sock.getRemoteSocketAddress();
			}
			if (isClient == true) {
				sslSocket.setUseClientMode(true);
			} else {
				sslSocket.setUseClientMode(false);
			}
			if (timeoutSecs > 0) {
				sslSocket.setSoTimeout(timeoutSecs * 1000);
			}
			if (ciphers != null) {
				// gotta set the ciphers.
				if (((logger.isInfoEnabled() == true) && (isClient == true))
						|| (logger.isDebugEnabled() == true)) {
					String[] currCiphers = sslSocket.getEnabledCipherSuites();

					if (currCiphers != null) {
						StringBuffer outstr = new StringBuffer();

						for (int i = 0; i < currCiphers.length; i++) {
							outstr.append("\n" + currCiphers[i]);
						}
						logger.info("Default ciphers suites are: " + outstr.toString());
					}
				}
				sslSocket.setEnabledCipherSuites(ciphers);
				if (((logger.isInfoEnabled() == true) && (isClient == true))
						|| (logger.isDebugEnabled() == true)) {
					String[] currCiphers = sslSocket.getEnabledCipherSuites();

					if (currCiphers != null) {
						StringBuffer outstr = new StringBuffer();

						for (int i = 0; i < currCiphers.length; i++) {
							outstr.append("\n" + currCiphers[i]);
						}
						logger.info("Enabled ciphers suites have been changed to: " +
								outstr.toString());
					}
				}
			}
			try {
				sslSocket.startHandshake();
			} catch (SocketTimeoutException ex) {
				logger.error("Peer is not responding to SSL handshake.  Is peer configured for SSL encryption?");
				throw ex;
			} catch (SSLHandshakeException ex) {
				String store = null;
				String path = null;

				if (isClient == true) {
					store = "javax.net.ssl.trustStore";
				} else {
					store = "javax.net.ssl.keyStore";
				}
				if (store != null) {
					path = System.getProperty(store);
				}
				if (path == null) {
					path = Utils.getCacertsPath();
				}
				if (path == null) {
					path = "<default>";
				}
				String rhost = "peer";
				if (raddr != null) {
					rhost = raddr.getHostName() + ":" + raddr.getPort();
				}
				if (isClient == true) {
					logger.error("SSL Handshake with " + rhost + " has failed.\nCheck to make sure trust store: "
							+ path + " has remote server's certificate.");
				} else {
					logger.error("SSL Handshake with "
							+ rhost
							+ " has failed.\nCheck to make sure key store: "
							+ path
							+ " has a valid server certificate."
							+ "\nAlso check whether the trust store for client "
							+ rhost
							+ " has the signer certificate that is in "
							+ path);
				}
				throw ex;
			} catch (SSLException ex) {
				String rhost = "peer";
				if (raddr != null) {
					rhost = raddr.getHostName() + ":" + raddr.getPort();
				}
				logger.error("An SSL connection could not be established.\nCheck to be sure the remote peer: " + rhost + " is set up to do SSL connections");
				throw ex;
			} catch (Exception ex) {
				throw ex;
			}
			if ( serverCN != null && serverCN.length() > 0 ) {
				SSLSession session = sslSocket.getSession();
				X509Certificate[] certs = session.getPeerCertificateChain();
				String dn = certs[0].getSubjectDN().getName();
				String cn = getCN(dn);

				if ( serverCN.equalsIgnoreCase(cn) == false ) {
					String outstr = "SSL Server Common Name (CN) invalid: expected '" + serverCN + "', received '" + cn + "'";
					logger.warn(outstr);
					throw new CommException(CommIF.Error.TRUST_FAILURE, outstr);
				}
				logger.debug("Server CN: " + cn + " is as expected");
			}
		} catch (CommException ex) {
			if ( sslSocket != null ) {
				try {
					sslSocket.close();
				} catch ( Exception e) {
				}
			}
			throw ex;
		} catch (Exception ex) {
			if ( sslSocket != null ) {
				try {
					sslSocket.close();
				} catch ( Exception e) {
				}
			}
			logger.debug("Got exception " + ex.getClass().getName() + " with message: " + ex.getMessage());
			throw new CommException(CommIF.Error.TRUST_FAILURE,
					"Handshake to SSL peer failed. " + ex.getMessage(),
					ex);
		}  finally {
			if (channel != null && channel.isConnected() == true) {
				if (restoreNonBlocking == true) {
					try {
						channel.configureBlocking(false);
					} catch (Exception ex) {
						logger.warn("While restoring blocking mode, got exception: " +
								ex.getClass().getName() + " with message: " + ex.getMessage());
					}
				}
			}
		}
		return sslSocket;
	}
}
