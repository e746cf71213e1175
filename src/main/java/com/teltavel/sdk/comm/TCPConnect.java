package com.teltavel.sdk.comm;

import com.teltavel.sdk.common.Utils;
import com.teltavel.sdk.configurator.ConfiguratorException;
import com.teltavel.sdk.configurator.ConfiguratorIF;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * @class TCPConnect
 * 
 * This class encapsulates the various ways of interacting with the Teltavel
 * online gateway.
 */

public class TCPConnect extends ModuleBase implements OnlineIF {

    // a list of ClientInfo objects per thread of execution
    private static ClientMapIF clientList = new ClientMap();

    // true if persisted connections are to be used
    private static boolean persistentConnections = false;

    // background thread to close idle connections
    private static TCPConnectMonitor monitor = null;
    /**
     * Ensures only one thread at a time checks or starts the monitor shared by all instances.
     */
    private static Object monitorStart = new Object();
    /**
     * Serialises connects across all TCPConnect instances when synchronization is configured for
     * the connection type.
     */
    private static Object syncConnect = new Object();

    /**
     * TCPConnect constructor
     * 
     * @param configurator
     *            the configuration object to use
     * @param logger
     *            the log object to use
     * 
     * @throws CommException
     *             on object creation errors
     */
    public TCPConnect(ConfiguratorIF configurator, Logger logger) throws CommException {

        super(configurator, logger, "TCPConnect");
        try {
            // The field is static, so each new instance overwrites the persistence setting for
            // every instance.
            persistentConnections = configurator.getTCPConnect().isPersistConnection();
        } catch (ConfiguratorException ex) {
            throw new CommException(CommIF.Error.INITIALIZATION_FAILURE, ex.getMessage(), ex);
        }
        logger.debug(Utils.getMethodReturnValues(this, "get"));
    }

    /**
     * Completes this transaction completely
     * <p>
     * 
     * @param args
     *            the arguments for talking to HUB
     * @return the response from HUB
     * @exception CommException
     *                on any errors
     */
    public CommArgs completeTransaction(CommArgs args) throws CommException {
        byte[] outstr = args.getData();
        ClientInfo cInfo = getConnection();

        CommArgs response = new CommArgs();
        String respString = null;

        if (cInfo != null) {
            logger.debug("writing " + outstr.length + " bytes to: " + cInfo.connStr());

            // Now that we have a connection start the monitor thread (the thread that monitors
            // the idle time of our connection) if persistent connections are being used.
            if (persistentConnections && getCloseIdleConnectionSecs() != 0) {
                // A monitor exits once the connection map is empty, so a new one is started
                // whenever the previous thread is no longer alive.
                synchronized (monitorStart) {
                    if (monitor == null || !monitor.isAlive()) {
                        monitor = new TCPConnectMonitor(getCloseIdleConnectionSecs(), clientList, logger);
                        monitor.start();
                    }
                }
            }

            // The entry has been busy since getConnection, so the monitor will not close it during
            // this exchange.
            cInfo.setLastAccessTime(System.currentTimeMillis());

            try {
                // new String uses the platform default charset to turn the request bytes into
                // text.
                CommUtils.sendMessage(cInfo, new String(outstr), getWriteTimeOutSecs(), getWriteLoopWaitMSecs(),
                        getBlockingWrite());
            } catch (CommException ex) {
                // On a send or receive failure, the thread's connection is dropped without the
                // close command, so the next call reconnects.
                close(false);
                throw ex;
            }
            try {
                respString = CommUtils.recvMessage(cInfo, getReadTimeOutSecs(), getReadLoopWaitMSecs(),
                        getBlockingRead());
            } catch (CommException ex) {
                close(false);
                throw ex;
            }
        }

        // Also reached with cInfo null, when no connection could be made.
        if (respString == null || respString.length() == 0) {
            // Close this connection, as with other connection errors, so the next call starts from a fresh connection.
            close(false);
            throw new CommException(CommIF.Error.RESPONSE_FAILURE, "Empty String returned from proxy");
        }

        logger.debug("read " + respString.length() + " bytes from: " + cInfo.connStr());
        response.setData(respString);

        cInfo.setLastAccessTime(System.currentTimeMillis());
        // Only a successful exchange clears busy, which makes the connection eligible for idle
        // closing.
        cInfo.setBusy(false);

        return response;
    }

    /**
     * Connects to the online server using the given configuration
     * 
     * @return the connect information object on success
     */
    private ClientInfo getConnection() throws CommException {

        ClientInfo retval = null;
        Thread thread = Thread.currentThread();

        // Lookup and removal of a dead connection happen under the map lock shared with close,
        // finalize and the monitor.
        synchronized (clientList) {

            // Try to get an existing connection

            retval = clientList.get(thread);
            if (retval != null) {
                retval.setBusy(true);
                // objectPtr records the instance now using the connection; finalize closes only
                // connections pointing at its own instance.
                if (retval.getObjectPtr() != this)  // This is set in case of reuse
                    retval.setObjectPtr(this);
                if (retval.getChannel() == null || !retval.getChannel().isOpen()) {
                    // Something was terribly wrong with this connection...lose it
                    clientList.remove(thread);
                    retval = null;
                }
            }
        }

        // If the current thread does not have a connection, create one
        if (retval == null) {
            // The limit counts connections from all threads and all instances.
            if (clientList.size() >= getMaxConnections()) {
                throw new CommException(CommIF.Error.MAX_THREADS_EXCEEDED,
                        "Maximum allowable threads/connections exceeded");
            }

            boolean doSync = false;

            if (doEncrypt()) {
                if (getSynchronizeSSLConnect()) {
                    doSync = true;
                }
            }
            else {
                if (getSynchronizeConnect()) {
                    doSync = true;
                }
            }

            if (doSync) {
                synchronized (TCPConnect.syncConnect) {
                    retval = doConnect();
                }
            }
            else {
                retval = doConnect();
            }

            if (retval != null) {
                retval.setThread(thread);
                retval.setBusy(true);
                retval.setObjectPtr(this);
                // The connect itself runs outside the map lock, so a slow connect does not block
                // other threads' lookups. The limit is checked again under the lock, as other
                // threads may have added theirs since the check above.
                synchronized (clientList) {
                    if (clientList.size() >= getMaxConnections()) {
                        CommUtils.closeConnection(retval, false);
                        throw new CommException(CommIF.Error.MAX_THREADS_EXCEEDED,
                                "Maximum allowable threads/connections exceeded");
                    }
                    clientList.put(thread, retval);
                }
            }
        }
        return retval;
    }

    /**
     * close the connections and free up resources
     */
    public void close() throws CommException {
        close(true);
    }

    /**
     * close the connections and free up resources
     * <p>
     * That is : if persistent connections is not being used.
     * <p>
     * free the resources for the same thread by removing them
     * <p>
     * from the list.
     * <p>
     * 
     * @param stillValid
     *            if connection is still valid when entering close method
     */
    public void close(boolean stillValid) throws CommException {

        Thread thread = Thread.currentThread();
        ClientInfo cInfo;

        // Removed under the lock before closing, so getConnection cannot hand out a connection
        // that is being closed.
        synchronized (clientList) {
            cInfo = clientList.get(thread);
            clientList.remove(thread);
        }

        if (cInfo != null) {
            cInfo.setBusy(true);   // paranoia
            cInfo.setLastAccessTime(System.currentTimeMillis());

            // The close command is sent only for a connection still valid, not persistent and
            // encrypted.
            if (stillValid && !persistentConnections && getEncrypt()) {
                sendCloseOnNextReadEvent(cInfo);
            }

            // A non-zero getCloseLingerSecs() asks closeConnection to linger.
            if (getCloseLingerSecs() == 0) {
                CommUtils.closeConnection(cInfo, false);
            }
            else {
                CommUtils.closeConnection(cInfo, true);
            }
        }
    }

    /**
     * When using a proxy server, the OnlineClient sends a CloseOnNextReadEvent
     * <p>
     * to indicate that connection may be closed the next time a read is received on
     * <p>
     * the connection. If errors occur in sending or receiving, this method simply
     * <p>
     * logs them, as does an empty or unexpected response. After this command
     * <p>
     * the connection is simply closed.
     * 
     * @param info
     *            ClientInfo
     ***/
    private void sendCloseOnNextReadEvent(ClientInfo info) {
        // The server is expected to echo this same string. A mismatch or a failure is only logged,
        // and the close proceeds.
        String outstr = "!c\r";
        String respString = null;

        try {
            CommUtils.sendMessage(info, outstr, getWriteTimeOutSecs(), getWriteLoopWaitMSecs(), getBlockingWrite());
        } catch (Exception ex) {
            logger.info("Sending of CloseOnNextReadEvent failed");
        }

        try {
            respString = CommUtils.recvMessage(info, getReadTimeOutSecs(), getReadLoopWaitMSecs(), getBlockingRead());
            if (respString == null || respString.length() == 0)
                logger.info("Empty Response Unexpected for: CloseOnNextReadEvent command");
            else if (!respString.equals(outstr))
                logger.info("Response: " + respString + " Unexpected for: " + "CloseOnNextReadEvent command");
        } catch (Exception ex) {
            logger.info("Receiving response for CloseOnNextReadEvent failed");
        }
    }

    protected void finalize() throws Throwable {
        super.finalize();
        // Keys are collected first and removed after the iteration, so the entry set is not
        // modified while being iterated.
        synchronized (clientList) {
            Set iterSet = clientList.entrySet();
            Iterator iter = iterSet.iterator();
            List marked = new ArrayList();

            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                ClientInfo cInfo = (ClientInfo) entry.getValue();
                if (cInfo.getObjectPtr() == this) {
                    CommUtils.closeConnection(cInfo, false);
                    marked.add(entry.getKey());
                }
            }
            ListIterator liter = marked.listIterator();
            while (liter.hasNext()) {
                clientList.remove((Thread) liter.next());
            }
        }
    }
}
