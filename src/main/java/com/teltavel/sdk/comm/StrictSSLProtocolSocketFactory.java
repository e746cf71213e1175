package com.teltavel.sdk.comm;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.httpclient.ConnectTimeoutException;
import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;
import org.apache.log4j.Logger;

/**
 * TLS socket factory for HttpClient's "https" protocol. Sockets come from
 * SocketFactoryFactory (default key and trust managers). When verifyHostname is set, the common
 * name (CN) of the server certificate must equal the host name connected to, otherwise the
 * socket is closed and SSLPeerUnverifiedException is thrown.
 */
public class StrictSSLProtocolSocketFactory implements SecureProtocolSocketFactory {

	private Logger logger;
	private volatile boolean verifyHostname;

	/**
	 * @param logger the logger, also given to SocketFactoryFactory
	 * @param verifyHostname true to check the certificate's CN against the host name
	 */
	public StrictSSLProtocolSocketFactory(Logger logger, boolean verifyHostname) {
		this.logger = logger;
		this.verifyHostname = verifyHostname;
	}

	/**
	 * @param verifyHostname true to check the certificate's CN against the host name
	 */
	public void setVerifyHostname(boolean verifyHostname) {
		this.verifyHostname = verifyHostname;
	}

	public Socket createSocket(String host, int port, InetAddress clientHost, int clientPort)
			throws IOException, UnknownHostException {
		SSLSocketFactory factory = SocketFactoryFactory.getSocketFactory(logger);
		SSLSocket sslSocket = (SSLSocket) factory.createSocket(host, port, clientHost, clientPort);
		verifyHostname(sslSocket, host);
		return sslSocket;
	}

	/**
	 * Honours the connection timeout of params; 0 means no timeout.
	 */
	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort,
			HttpConnectionParams params) throws IOException, UnknownHostException, ConnectTimeoutException {
		int timeout = params.getConnectionTimeout();
		if (timeout == 0) {
			return createSocket(host, port, localAddress, localPort);
		}
		SSLSocketFactory factory = SocketFactoryFactory.getSocketFactory(logger);
		SSLSocket sslSocket = (SSLSocket) factory.createSocket();
		sslSocket.bind(new InetSocketAddress(localAddress, localPort));
		sslSocket.connect(new InetSocketAddress(host, port), timeout);
		verifyHostname(sslSocket, host);
		return sslSocket;
	}

	public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
		SSLSocketFactory factory = SocketFactoryFactory.getSocketFactory(logger);
		SSLSocket sslSocket = (SSLSocket) factory.createSocket(host, port);
		verifyHostname(sslSocket, host);
		return sslSocket;
	}

	/**
	 * Layers TLS over a connected socket, e.g. one tunnelled through a proxy.
	 */
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
			throws IOException, UnknownHostException {
		SSLSocketFactory factory = SocketFactoryFactory.getSocketFactory(logger);
		SSLSocket sslSocket = (SSLSocket) factory.createSocket(socket, host, port, autoClose);
		verifyHostname(sslSocket, host);
		return sslSocket;
	}

	/**
	 * Runs the handshake and compares the server certificate's CN with host, ignoring case.
	 * Does nothing unless verifyHostname is set.
	 */
	private void verifyHostname(SSLSocket socket, String host) throws IOException {
		if (!verifyHostname) {
			return;
		}
		socket.startHandshake();
		Certificate[] certs = socket.getSession().getPeerCertificates();
		String cn = CommUtils.getCN(((X509Certificate) certs[0]).getSubjectX500Principal().getName());
		if (!host.equalsIgnoreCase(cn)) {
			String msg = "HTTPS hostname invalid: expected '" + host + "', received '" + cn + "'";
			logger.warn(msg);
			socket.close();
			throw new SSLPeerUnverifiedException(msg);
		}
		logger.debug("Server CN: " + cn + " is as expected");
	}

	public boolean equals(Object obj) {
		return ((obj != null) && obj.getClass().equals(getClass()));
	}

	public int hashCode() {
		return getClass().hashCode();
	}
}
