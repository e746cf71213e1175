package com.teltavel.sdk.comm;

import com.teltavel.sdk.configurator.ConfiguratorException;
import com.teltavel.sdk.configurator.ConfiguratorIF;

import java.lang.reflect.Method;
import java.net.Socket;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Base of the communication modules. It reads the module's settings from the module
 * configuration (the DOM of &lt;moduleName&gt;Config.xml, one child element per setting whose
 * text is the value) and connects to the configured server.
 * <p>
 * Besides its own settings it calls every public init&lt;Element&gt;(String|Integer) method of the
 * module class with the text of the element of that name, or with null when the element is
 * absent or empty, so the module applies its own defaults.
 */
public abstract class ModuleBase implements CommIF {

	protected Logger logger;

	/**
	 * True when BlockingRead is set in the configuration.
	 */
	protected boolean isSetBlockingRead = false;

	private String moduleName;
	private Element config;

	private String host;
	private int port;
	private boolean encrypt;
	private boolean verifyHost;
	private int maxConnections;
	private int closeIdleConnectionSecs;
	private int closeLingerSecs;
	private int connectFailRetries;
	private int connectLoopWaitMSecs;
	private int connectTimeOutSecs;
	private boolean synchronizeConnect;
	private boolean synchronizeSSLConnect;
	private int writeTimeOutSecs;
	private int writeLoopWaitMSecs;
	private boolean blockingWrite;
	private int readTimeOutSecs;
	private int readLoopWaitMSecs;
	private boolean blockingRead;
	private int sendBufferSize;
	private int receiveBufferSize;
	private int fileSendDelaySecs;
	private int resetWaitMSecs;
	private boolean socketTcpNoDelay;
	private int socketReceiveBufferSize;
	private int socketSendBufferSize;
	private int fileReadDebugTriggerMSecs;
	private int fileWriteDebugTriggerMSecs;
	private int commReadDebugTriggerMSecs;
	private int commWriteDebugTriggerMSecs;

	/**
	 * Loads the module's settings.
	 * @param configurator the configuration holding the module configuration
	 * @param logger the logger for this module
	 * @param moduleName the module name, as in CommIF.Module ("TCPConnect", "HTTPSConnect", ...)
	 * @throws CommException INITIALIZATION_FAILURE when the module configuration is missing or
	 *         holds a value that is not a number where one is needed
	 */
	public ModuleBase(ConfiguratorIF configurator, Logger logger, String moduleName) throws CommException {
		this.logger = logger;
		this.moduleName = moduleName;

		Document doc = null;
		try {
			doc = configurator.getDOM(moduleName);
		} catch (ConfiguratorException ex) {
			throw new CommException(CommIF.Error.INITIALIZATION_FAILURE, ex.getMessage(), ex);
		}
		if (doc == null || doc.getDocumentElement() == null) {
			throw new CommException(CommIF.Error.INITIALIZATION_FAILURE, "No configuration found for " + moduleName);
		}
		config = doc.getDocumentElement();

		host = getValue("Host");
		port = getInt("Port");
		encrypt = getBoolean("Encrypt", false);
		verifyHost = getBoolean("VerifyHost", false);
		maxConnections = getInt("MaxConnections");
		closeIdleConnectionSecs = getInt("CloseIdleConnectionSecs");
		closeLingerSecs = getInt("CloseLingerSecs");
		connectFailRetries = getInt("ConnectFailRetries");
		connectLoopWaitMSecs = getInt("ConnectLoopWaitMSecs");
		connectTimeOutSecs = getInt("ConnectTimeOutSecs");
		synchronizeConnect = getBoolean("SynchronizeConnect", false);
		synchronizeSSLConnect = getBoolean("SynchronizeSSLConnect", false);
		writeTimeOutSecs = getInt("WriteTimeOutSecs");
		writeLoopWaitMSecs = getInt("WriteLoopWaitMSecs");
		blockingWrite = getBoolean("BlockingWrite", true);
		readTimeOutSecs = getInt("ReadTimeOutSecs");
		readLoopWaitMSecs = getInt("ReadLoopWaitMSecs");
		isSetBlockingRead = (getValue("BlockingRead") != null);
		blockingRead = getBoolean("BlockingRead", true);
		sendBufferSize = getInt("SendBufferSize");
		receiveBufferSize = getInt("ReceiveBufferSize");
		fileSendDelaySecs = getInt("FileSendDelaySecs");
		resetWaitMSecs = getInt("ResetWaitMSecs");
		socketTcpNoDelay = getBoolean("SocketTcpNoDelay", false);
		socketReceiveBufferSize = getInt("SocketReceiveBufferSize");
		socketSendBufferSize = getInt("SocketSendBufferSize");
		fileReadDebugTriggerMSecs = getInt("FileReadDebugTriggerMSecs");
		fileWriteDebugTriggerMSecs = getInt("FileWriteDebugTriggerMSecs");
		commReadDebugTriggerMSecs = getInt("CommReadDebugTriggerMSecs");
		commWriteDebugTriggerMSecs = getInt("CommWriteDebugTriggerMSecs");

		initOptions();
	}

	/**
	 * Calls each public init&lt;Element&gt; method of the module with the element's value, or null.
	 */
	private void initOptions() throws CommException {
		Method[] methods = getClass().getMethods();
		for (int i = 0; i < methods.length; i++) {
			String name = methods[i].getName();
			Class[] params = methods[i].getParameterTypes();
			if (!name.startsWith("init") || name.length() <= 4 || params.length != 1) {
				continue;
			}
			String element = name.substring(4);
			Object arg = getValue(element);
			if (params[0] == Integer.class) {
				arg = (arg == null) ? null : Integer.valueOf(getInt(element));
			}
			else if (params[0] != String.class) {
				continue;
			}
			try {
				methods[i].invoke(this, new Object[] { arg });
			} catch (Exception ex) {
				throw new CommException(CommIF.Error.INITIALIZATION_FAILURE, "Failed to set " + element + " from " + moduleName + "Config.xml", ex);
			}
		}
	}

	/**
	 * @param element the name of a child element of the module configuration
	 * @return its trimmed text, null when it is absent or empty
	 */
	private String getValue(String element) {
		for (Node node = config.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeType() == Node.ELEMENT_NODE && element.equals(node.getNodeName())) {
				String text = node.getTextContent().trim();
				return (text.length() == 0) ? null : text;
			}
		}
		return null;
	}

	/**
	 * @return the element's value as a number, 0 when it is not set
	 */
	private int getInt(String element) throws CommException {
		String value = getValue(element);
		if (value == null) {
			return 0;
		}
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException ex) {
			throw new CommException(CommIF.Error.INITIALIZATION_FAILURE, element + " in " + moduleName + "Config.xml must be a number: " + value, ex);
		}
	}

	/**
	 * @return true for "true" in any case, the default when the element is not set
	 */
	private boolean getBoolean(String element, boolean defaultValue) {
		String value = getValue(element);
		if (value == null) {
			return defaultValue;
		}
		return Boolean.valueOf(value).booleanValue();
	}

	/**
	 * Connects to getHost():getPort(), applies the socket options and, when Encrypt is set,
	 * starts TLS over the connection.
	 * @return the connection, null when the channel did not connect
	 * @throws CommException on connect or handshake failure
	 */
	public ClientInfo doConnect() throws CommException {
		ClientInfo cInfo = CommUtils.establishConnection(host, port, connectFailRetries, connectLoopWaitMSecs,
				connectTimeOutSecs, connectLoopWaitMSecs, true, closeLingerSecs);
		if (cInfo == null) {
			return null;
		}
		try {
			Socket sock = cInfo.getChannel().socket();
			sock.setTcpNoDelay(socketTcpNoDelay);
			if (socketSendBufferSize > 0) {
				sock.setSendBufferSize(socketSendBufferSize);
			}
			if (socketReceiveBufferSize > 0) {
				sock.setReceiveBufferSize(socketReceiveBufferSize);
			}
		} catch (Exception ex) {
			CommUtils.closeConnection(cInfo, false);
			throw new CommException(CommIF.Error.CONNECT_FAILURE, "Failed to set socket options", ex);
		}
		if (encrypt) {
			cInfo.setSSLSocket(CommUtils.doSSL(cInfo.getChannel(), host, port, null, connectTimeOutSecs, true, null));
			cInfo.setEncrypt(true);
		}
		return cInfo;
	}

	/**
	 * @return the server host (Host)
	 */
	public String getHost() {
		return host;
	}

	/**
	 * @return the server port (Port)
	 */
	public int getPort() {
		return port;
	}

	/**
	 * @return true when connections are encrypted (Encrypt)
	 */
	public boolean doEncrypt() {
		return encrypt;
	}

	/**
	 * Same value as doEncrypt().
	 * @return true when connections are encrypted (Encrypt)
	 */
	public boolean getEncrypt() {
		return encrypt;
	}

	/**
	 * @return true when the server certificate's CN must match the host name (VerifyHost)
	 */
	public boolean getVerifyHost() {
		return verifyHost;
	}

	/**
	 * @return the maximum number of concurrent connections (MaxConnections)
	 */
	public int getMaxConnections() {
		return maxConnections;
	}

	/**
	 * @return seconds after which idle connections are closed, 0 for never (CloseIdleConnectionSecs)
	 */
	public int getCloseIdleConnectionSecs() {
		return closeIdleConnectionSecs;
	}

	/**
	 * @return the SO_LINGER time used when closing, in seconds (CloseLingerSecs)
	 */
	public int getCloseLingerSecs() {
		return closeLingerSecs;
	}

	/**
	 * @return the number of connect retries (ConnectFailRetries)
	 */
	public int getConnectFailRetries() {
		return connectFailRetries;
	}

	/**
	 * @return the wait between connect attempts, in milliseconds (ConnectLoopWaitMSecs)
	 */
	public int getConnectLoopWaitMSecs() {
		return connectLoopWaitMSecs;
	}

	/**
	 * @return the connect timeout in seconds, 0 for none (ConnectTimeOutSecs)
	 */
	public int getConnectTimeOutSecs() {
		return connectTimeOutSecs;
	}

	/**
	 * @return true when plain connects run one at a time (SynchronizeConnect)
	 */
	public boolean getSynchronizeConnect() {
		return synchronizeConnect;
	}

	/**
	 * @return true when encrypted connects run one at a time (SynchronizeSSLConnect)
	 */
	public boolean getSynchronizeSSLConnect() {
		return synchronizeSSLConnect;
	}

	/**
	 * @return the write timeout in seconds (WriteTimeOutSecs)
	 */
	public int getWriteTimeOutSecs() {
		return writeTimeOutSecs;
	}

	/**
	 * @return the wait between non-blocking writes, in milliseconds (WriteLoopWaitMSecs)
	 */
	public int getWriteLoopWaitMSecs() {
		return writeLoopWaitMSecs;
	}

	/**
	 * @return true for blocking writes, the default (BlockingWrite)
	 */
	public boolean getBlockingWrite() {
		return blockingWrite;
	}

	/**
	 * @return the read timeout in seconds (ReadTimeOutSecs)
	 */
	public int getReadTimeOutSecs() {
		return readTimeOutSecs;
	}

	/**
	 * @return the wait between non-blocking reads, in milliseconds (ReadLoopWaitMSecs)
	 */
	public int getReadLoopWaitMSecs() {
		return readLoopWaitMSecs;
	}

	/**
	 * @return true for blocking reads, the default (BlockingRead)
	 */
	public boolean getBlockingRead() {
		return blockingRead;
	}

	/**
	 * @param blockingRead true for blocking reads
	 */
	public void setBlockingRead(boolean blockingRead) {
		this.blockingRead = blockingRead;
	}

	/**
	 * @return the size of the send cache, in bytes (SendBufferSize)
	 */
	public int getSendBufferSize() {
		return sendBufferSize;
	}

	/**
	 * @return the size of the receive buffer, in bytes (ReceiveBufferSize)
	 */
	public int getReceiveBufferSize() {
		return receiveBufferSize;
	}

	/**
	 * @return the wait before the first record of a file is sent, in seconds (FileSendDelaySecs)
	 */
	public int getFileSendDelaySecs() {
		return fileSendDelaySecs;
	}

	/**
	 * @return the wait before the file trailer is sent, in milliseconds (ResetWaitMSecs)
	 */
	public int getResetWaitMSecs() {
		return resetWaitMSecs;
	}

	/**
	 * @return the TCP_NODELAY socket option (SocketTcpNoDelay)
	 */
	public boolean getSocketTcpNoDelay() {
		return socketTcpNoDelay;
	}

	/**
	 * @return the SO_RCVBUF socket option, 0 for the system default (SocketReceiveBufferSize)
	 */
	public int getSocketReceiveBufferSize() {
		return socketReceiveBufferSize;
	}

	/**
	 * @return the SO_SNDBUF socket option, 0 for the system default (SocketSendBufferSize)
	 */
	public int getSocketSendBufferSize() {
		return socketSendBufferSize;
	}

	/**
	 * @return file reads taking longer are logged, in milliseconds (FileReadDebugTriggerMSecs)
	 */
	public int getFileReadDebugTriggerMSecs() {
		return fileReadDebugTriggerMSecs;
	}

	/**
	 * @return file writes taking longer are logged, in milliseconds (FileWriteDebugTriggerMSecs)
	 */
	public int getFileWriteDebugTriggerMSecs() {
		return fileWriteDebugTriggerMSecs;
	}

	/**
	 * @return socket reads taking longer are logged, in milliseconds (CommReadDebugTriggerMSecs)
	 */
	public int getCommReadDebugTriggerMSecs() {
		return commReadDebugTriggerMSecs;
	}

	/**
	 * @return socket writes taking longer are logged, in milliseconds (CommWriteDebugTriggerMSecs)
	 */
	public int getCommWriteDebugTriggerMSecs() {
		return commWriteDebugTriggerMSecs;
	}
}
