package com.teltavel.sdk.comm;

import java.net.InetAddress;
import java.net.Socket;
import java.nio.channels.SocketChannel;

import javax.net.ssl.SSLSocket;

/**
 * One connection to a server: its channel, the TLS socket layered over it when encryption is on,
 * the peer address and the state TCPConnect and TCPConnectMonitor keep per connection.
 */
public class ClientInfo {

	private SocketChannel channel;
	private SSLSocket sslSocket = null;
	private boolean encrypt = false;
	private Object extraData = null;
	private String host = null;
	private int port = 0;
	private int localPort = 0;
	/**
	 * Read by the TCPConnectMonitor thread.
	 */
	private volatile long lastAccessTime = System.currentTimeMillis();
	private volatile boolean busy = false;
	private Object objectPtr = null;
	private Thread thread = null;

	/**
	 * @param channel the connected channel
	 */
	public ClientInfo(SocketChannel channel) {
		this.channel = channel;
		Socket sock = channel.socket();
		if (sock != null) {
			localPort = sock.getLocalPort();
		}
	}

	/**
	 * @return the local host's IP address, or null when it cannot be found
	 */
	public static String getLocalHost() {
		try {
			return InetAddress.getLocalHost().getHostAddress();
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * @return the channel, null once the connection was closed
	 */
	public SocketChannel getChannel() {
		return channel;
	}

	public void setChannel(SocketChannel channel) {
		this.channel = channel;
	}

	/**
	 * @return the TLS socket over the channel, null for a plain connection
	 */
	public SSLSocket getSSLSocket() {
		return sslSocket;
	}

	public void setSSLSocket(SSLSocket sslSocket) {
		this.sslSocket = sslSocket;
	}

	/**
	 * @return true when the connection is encrypted
	 */
	public boolean doEncrypt() {
		return encrypt;
	}

	/**
	 * Same value as doEncrypt().
	 * @return true when the connection is encrypted
	 */
	public boolean getEncrypt() {
		return encrypt;
	}

	public void setEncrypt(boolean encrypt) {
		this.encrypt = encrypt;
	}

	/**
	 * @return data left over on the socket from an earlier read; nothing sets it, so null
	 */
	public Object getExtraData() {
		return extraData;
	}

	/**
	 * @return the peer's IP address
	 */
	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	/**
	 * @return the peer's port
	 */
	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	/**
	 * @return the local port of the connection
	 */
	public int getLocalPort() {
		return localPort;
	}

	/**
	 * @return "host:port (local port n)" for log messages
	 */
	public String connStr() {
		return host + ":" + port + " (local port " + localPort + ")";
	}

	/**
	 * @return the time of the last use, in milliseconds
	 */
	public long getLastAccessTime() {
		return lastAccessTime;
	}

	public void setLastAccessTime(long lastAccessTime) {
		this.lastAccessTime = lastAccessTime;
	}

	/**
	 * @return true while a thread uses the connection
	 */
	public boolean isBusy() {
		return busy;
	}

	public void setBusy(boolean busy) {
		this.busy = busy;
	}

	/**
	 * @return the module instance that uses the connection
	 */
	public Object getObjectPtr() {
		return objectPtr;
	}

	public void setObjectPtr(Object objectPtr) {
		this.objectPtr = objectPtr;
	}

	/**
	 * @param thread the thread the connection belongs to
	 */
	public void setThread(Thread thread) {
		this.thread = thread;
	}
}
