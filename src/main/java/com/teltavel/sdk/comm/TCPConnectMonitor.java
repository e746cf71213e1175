package com.teltavel.sdk.comm;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * This background thread routinely grabs the clientList monitor. It checks the
 * contents of the clientList for any connection that has been idle for at least
 * closeIdleConnectionSecs seconds and kills it.
 * 
 */
public class TCPConnectMonitor extends Thread {

    /**
     * These fields are static, so each new monitor overwrites the values used by any monitor still
     * running.
     */
    private static int closeIdleConnectionSecs;
    private static ClientMapIF clientList;
    private static Logger logger;

    /**
     * Constructor of the TCPConnectMonitor object
     * 
     * @param closeIdleConnectionSecsVal
     *            the number of seconds a connection will stay idle
     * @param clientListVal
     *            the maps of connections
     * @param loggerVal
     *            the logger object to use for logging errors
     */
    TCPConnectMonitor(int closeIdleConnectionSecsVal, ClientMapIF clientListVal, Logger loggerVal) {
        closeIdleConnectionSecs = closeIdleConnectionSecsVal;
        clientList = clientListVal;
        logger = loggerVal;
        // Daemon thread, so it never keeps the JVM alive.
        setDaemon(true);
    }

    /**
     * Removes ClientInfo objects that have been idle for a specified length of
     * time. Returns the largest amount of time that a ClientInfo object has been
     * idle
     * <p>
     * 
     * @param closeIdleMSecs
     *            the idle time in milliseconds
     * @return the largest amount of time that a ClientInfo object has been idle
     *         (in milliseconds)
     */
    private long removeIdle(long closeIdleMSecs) {
        synchronized (clientList) {

            Set iterSet = clientList.entrySet();
            Iterator iter = iterSet.iterator();

            // marked collects the keys of all the ClientInfo objects that have been idle
            // (nearly) longer than closeIdleMSecs so they can be removed after the iteration

            List marked = new ArrayList();
            long largestElapsedMSecs = 0;

            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                ClientInfo cInfo = (ClientInfo) entry.getValue();

                // Busy connections are never closed, so an exchange in progress is not cut off.
                if (cInfo.isBusy())
                    continue;

                long itemAccessMSecs = cInfo.getLastAccessTime();  // in milliseconds
                long elapsedMSecs = System.currentTimeMillis() - itemAccessMSecs;
                long remaining = closeIdleMSecs - elapsedMSecs;

                // Connections within one second of the limit are closed now instead of sleeping
                // for less than a second. Example: a 30000 ms limit and 29500 ms idle leave 500,
                // so the connection is closed.
                if (remaining < 1000) {
                    // Too little time to do anything but kill this one
                    marked.add(entry.getKey());
                }
                else if (elapsedMSecs > largestElapsedMSecs)
                    largestElapsedMSecs = elapsedMSecs;
            }

            //
            // Drop closeIdle connections
            //

            ListIterator liter = marked.listIterator();

            while (liter.hasNext()) {
                try {
                    //
                    // Remove the connection from the map first so getConnection() can no longer hand it out, then close it.
                    //
                    Thread key = (Thread) liter.next();
                    // Removed and closed while still holding the map lock. A failure on one
                    // connection is logged and does not stop the others.
                    ClientInfo entry = clientList.get(key);
                    clientList.remove(key);
                    logger.debug("TCPConnectMonitor closing connection with " + entry.getHost());
                    CommUtils.closeConnection(entry);
                } catch (Exception e) {
                    logger.warn("While closing an idle socket got exception: " + e.getClass().getName() + " with message: " + e.getMessage());
                }
            }
            return largestElapsedMSecs;
        }
    }

    /**
     * Main background thread that continuously checks for idle ClientInfo objects,
     * then sleeps "enough" for timeouts to occur before looking again.
     * 
     */
    public void run() {

        // The long literal makes the multiplication use long arithmetic.
        long closeIdleMSecs = closeIdleConnectionSecs * 1000L; // convert to milliseconds
        logger.debug("TCPConnectMonitor() starting");

        // Is there anything for this thread to monitor ? If not, simply exit

        while (clientList.size() > 0) {
            // The loop ends once the map is empty. TCPConnect starts a new monitor when it finds
            // this one is no longer alive.
            long largestElapsedMSecs = removeIdle(closeIdleMSecs);
            try {
                // This case, where shortestWait <= 0,shouldn't ever occur, but just in case sleep for a while rather than do an infinite loop
                long shortestWait = closeIdleMSecs - largestElapsedMSecs;
                if (shortestWait <= 0)
                    shortestWait = closeIdleMSecs;
                // Sleeps until the most idle connection could reach the limit. Example: a 30000 ms
                // limit with 12000 ms largest idle sleeps 18000 ms. With no idle connections it
                // sleeps the full limit.
                Thread.sleep(shortestWait);
            } catch (InterruptedException e) {
                logger.warn("While sleeping got exception: " + e.getClass().getName() + " with message: " + e.getMessage());
            }
        }
        logger.debug("TCPConnectMonitor thread is ending");
    }
}
