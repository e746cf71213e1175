package com.teltavel.sdk.comm;

import com.teltavel.sdk.common.Utils;
import com.teltavel.sdk.configurator.ConfiguratorIF;
import com.teltavel.sdk.filer.FileReaderIF;
import com.teltavel.sdk.filer.FileWriterIF;
import com.teltavel.sdk.filer.FilerException;
import com.teltavel.sdk.framework.interfaces.SecurityManagerIF;

import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import org.apache.log4j.Logger;

/**
 * This class encapsulates the various ways of interacting with the Teltavel
 * Orbital Gateway Batch server. This class is implemented in a way that is NOT
 * thread safe (e.g this is meant to be used per invocation and by the batch
 * implementation of Orbital Gateway)
 */
public class TCPBatch extends ModuleBase implements BatchIF {
    /**
     * Trailer sent after the last record: the nine ASCII bytes "EOFEOFEOF" followed by two
     * carriage returns (0x0d). sendFile wraps this shared static array rather than copying it, so
     * any write into it would change every later send.
     */
    private static byte[] trailerRec = { 'E', 'O', 'F', 'E', 'O', 'F', 'E', 'O', 'F', (byte) 0x0d, (byte) 0x0d };
    /**
     * Lower bound on the send cache. A configured send buffer size of 121 or less is replaced by
     * 121.
     */
    private static final int MINIMUM_CACHE_SIZE = 121;
    /**
     * Static lock shared by every TCPBatch instance. When connect synchronization is configured,
     * batch connects across the JVM run one at a time.
     */
    private static Object syncConnect = new Object();

    /**
     * Constructor of the TCPBatch instance
     * 
     * @param configurator
     *            links to the configuration file
     * @param logger
     *            link to the logger object
     * @throws CommException
     *             on error
     */
    public TCPBatch(ConfiguratorIF configurator, Logger logger) throws CommException {
        super(configurator, logger, "TCPBatch");
        // Unless isSetBlockingRead is already true, reads are forced to non-blocking mode.
        if (!isSetBlockingRead) {
            setBlockingRead(false);
        }
        logger.debug(Utils.getMethodReturnValues(this, "get"));
    }

    /**
     * Has no implementation because no files are stored on server.
     * 
     * @param sec
     *            the securityManager object
     * @param fileName
     *            the file to delete
     * @return true always
     */
    public boolean deleteFromServer(SecurityManagerIF sec, String fileName) {
        return true;
    }

    /**
     * Throws a fine-detail CommException if the read/write fails the first
     * attempt (which is probably caused by failing to registered IP address).
     * 
     * @param numbytes
     *            the number of bytes we couldn't read or write
     * @param isWrite
     *            indicates if the operation was a write or read
     * @throws CommException
     *             with appropriate error code and message
     */
    private void firstTimeFailure(int numbytes, boolean isWrite) throws CommException {
        // Never returns normally. Callers that follow it with "throw ex" reach that throw only
        // when their first-failure test was false.
        String msg = "There was a failure while " + ((isWrite) ? "writing " : "reading ") + numbytes +
            " bytes.  The Teltavel server may have rejected the " + "connection,\n make sure IP address: " +
            ClientInfo.getLocalHost() + " is registered with the server and all identity data is correct.";
        throw new CommException(isWrite ? CommIF.Error.WRITE_FAILURE : CommIF.Error.READ_FAILURE, msg);
    }

    /**
     * {@inheritDoc}
     */
    public void sendFile(FileReaderIF ofile) throws CommException {
        // cInfo stays null if batchConnect throws. The finally block still closes the file and
        // passes the null to closeConnection.
        ClientInfo cInfo = null;
        try {
            cInfo = batchConnect(getBlockingWrite());

            // Use a memory cache ...
            byte[] inbuf = null;
            byte[] extraBytes = null;
            // Example: a send buffer size of 4096 gives a 4096-byte cache; a size of 100 gives a
            // 121-byte cache.
            int cacheSize = (getSendBufferSize() > MINIMUM_CACHE_SIZE) ? getSendBufferSize() : MINIMUM_CACHE_SIZE;
            ByteBuffer byteCache = ByteBuffer.allocate(cacheSize);
            // An input with no records skips the loop and sends only the trailer.
            boolean isEOF = !ofile.hasNextRecord();
            long startFileReadTime = 0;
            long startCommWriteTime = 0;
            long duration = 0;
            int writeCount = 0;
            int sendBufSize = 0;

            // The socket's own send buffer size is the threshold for treating a write failure as a
            // first failure. It stays 0 if it cannot be read.
            if (cInfo != null && cInfo.getChannel() != null && cInfo.getChannel().socket() != null) {
                try {
                    sendBufSize = cInfo.getChannel().socket().getSendBufferSize();
                }
                catch (Exception ex) {
                }
            }

            if (getFileSendDelaySecs() > 0) {
                logger.debug("Waiting " + getFileSendDelaySecs() +
                    " seconds for server to recognize the connection . . .");
                // An interrupt only shortens the wait; the send still goes ahead.
                try {
                    Thread.sleep(getFileSendDelaySecs() * 1000);
                }
                catch (InterruptedException e) {
                    e.printStackTrace();
                }
                logger.debug("Now sending the file.");
            }

            while (!isEOF) {
                // Timings are taken only when debug logging is on, so no clock calls are made
                // otherwise.
                if (logger.isDebugEnabled()) {
                    startFileReadTime = System.currentTimeMillis();
                }

                try {
                    inbuf = ofile.getNextRecord();
                }
                catch (FilerException e) {
                    // File read errors surface as a comm READ_FAILURE, with the filer exception
                    // kept as the cause.
                    throw new CommException(CommIF.Error.READ_FAILURE, e.getMessage(), e);
                }

                if (logger.isDebugEnabled()) {
                    duration = System.currentTimeMillis() - startFileReadTime;
                    if (duration > getFileReadDebugTriggerMSecs()) {
                        logger.debug("Unusually long file record access of " + duration + " milliseconds");
                    }
                }

                // is end of file reached
                isEOF = !ofile.hasNextRecord();

                // create a bytebuffer from the character array and then write as many bytes
                // from the bytebuffer to SocketChannel as available in one shot.
                if (inbuf != null) {
                    // isEOF was updated before this call, so the last record triggers the final
                    // flush in the same iteration. If a record does not fit, the cache is filled
                    // to capacity and the rest is returned. Example: 30 bytes remaining and a
                    // 50-byte record leave 20 extra bytes.
                    extraBytes = appendBytes(byteCache, inbuf); // function returns extra bytes
                }

                // If we filled our cache or the file is at EOF, send the request
                if (byteCache.remaining() == 0 || isEOF) {
                    // flip sets the limit to the bytes put so far and rewinds to 0, so only
                    // buffered data is written.
                    byteCache.flip();
                    if (logger.isDebugEnabled()) {
                        startCommWriteTime = System.currentTimeMillis();
                    }

                    // start is 0 after flip. writeCount grows by however far writeMinimum advanced
                    // the position, including on failure.
                    int start = byteCache.position();
                    try {
                        CommUtils.writeMinimum(cInfo, byteCache, getWriteTimeOutSecs(), getWriteLoopWaitMSecs());
                        writeCount += (byteCache.position() - start);  // How many were written ??
                    }
                    catch (CommException ex) {
                        writeCount += (byteCache.position() - start);  // How many were written ??

                        // A failure with no more than one socket send buffer written in total, or
                        // after exactly one full cache with TCP no-delay, is reported as the
                        // server refusing the connection.
                        if (writeCount <= sendBufSize ||  // First time send failed
                            (writeCount == cacheSize && getSocketTcpNoDelay())) {
                            firstTimeFailure(byteCache.capacity(), true);
                        }
                        throw ex;
                    }
                    if (logger.isDebugEnabled()) {
                        duration = System.currentTimeMillis() - startCommWriteTime;
                        if (duration > getCommWriteDebugTriggerMSecs()) {
                            logger.debug("Unusually long TCP write of " + duration + " milliseconds on " +
                                cInfo.connStr());
                        }
                    }

                    // clear buf make room for new data

                    byteCache.clear();

                    // Handle any spill over
                    if (extraBytes != null) {
                        // The spill-over leads the next cache. put throws BufferOverflowException
                        // if the spill-over is longer than cacheSize.
                        byteCache.put(extraBytes);
                        // At EOF no further iteration will flush the spill-over, so it is written
                        // here directly.
                        if (isEOF) {
                            byteCache.flip();
                            CommUtils.writeMinimum(cInfo, byteCache, getWriteTimeOutSecs(), getWriteLoopWaitMSecs());
                            byteCache.clear();
                        }
                    }
                }
            }

            // Send EOF record
            ByteBuffer outbuf = ByteBuffer.wrap(trailerRec);
            
            // Wait to allow proxy to recognize that we're done
            try {
                // Pause of getResetWaitMSecs() before the trailer. An interrupt only shortens it.
                Thread.sleep(getResetWaitMSecs());
            } catch (InterruptedException e) {}

            try {
                // A trailer write failure goes through the same first-failure test as the record
                // writes.
                CommUtils.writeMinimum(cInfo, outbuf, getWriteTimeOutSecs(), getWriteLoopWaitMSecs());
            }
            catch (CommException ex) {
                writeCount += byteCache.position();  // How many were written ??
                if (writeCount <= sendBufSize ||  // All writes were < buf size
                    (writeCount == cacheSize && getSocketTcpNoDelay())) {
                    // First Time and failed
                    firstTimeFailure(writeCount, true);
                }
                throw ex;
            }
        }
        finally {
            // Runs on every outcome, including a failed connect, so the input file and the
            // connection are always released.
            ofile.close();
            CommUtils.closeConnection(cInfo);
        }
    }

    /**
     * {@inheritDoc}
     */
    public int receiveFile(FileWriterIF ifile, byte[] reqMessage) throws CommException, FilerException {
        // Counts only reads that returned data. A count of zero fails the call after cleanup.
        int readCount = 0;
        ClientInfo cInfo = null;
        ByteBuffer inbuf = null;
        int numBytes = 0;
        long totalBytes = 0;
        SocketChannel channel = null;

        try {
            // This connection is required within the try block so if connection
            // can't establish it will throw an exception and the finally block
            // will still run.

            cInfo = sendRFR(reqMessage);

            // Memory for pulling in data from server.
            inbuf = ByteBuffer.allocate(ifile.getMinBytesToRead());
            // A null or unconnected channel ends the receive with CONNECT_FAILURE. The finally
            // block still closes the file and the connection.
            channel = cInfo.getChannel();
            if (channel == null || !channel.isConnected()) {
                throw new CommException(CommIF.Error.CONNECT_FAILURE, "Faile to connect");
            }
            try {
                // The connection was opened in write mode by sendRFR, so the configured read mode
                // is applied here before reading.
                channel.configureBlocking(getBlockingRead());
            }
            catch (Exception ex) {
                throw new CommException(CommIF.Error.READ_FAILURE, "Could not set non-blocking I/O mode", ex);
            }

            // Reset whenever data arrives, so the timeout check in the zero-byte branch measures
            // time since the last data, not since the start.
            long startTime = System.currentTimeMillis();
            // Written to the file on every empty read, as a keep-alive record.
            byte[] nullArray = new byte[0];  // non-blocking keep alive message
            boolean isBlockingTimeOut = false;
            int readTimeOutSecs = getReadTimeOutSecs();
            long startFileWriteTime = 0;
            long startCommReadTime = 0;
            long duration = 0;
            // Stays true until one read returns without an exception. Any read failure before that
            // becomes a firstTimeFailure.
            boolean firstTime = true;

            while (!ifile.isEOF()) {
                if (logger.isDebugEnabled()) {
                    startCommReadTime = System.currentTimeMillis();
                }

                try {
                    // start receiving response.  We can't use the simplified
                    // 'CommUtils.recvMessage' because of possible non-blocking
                    // operation IF enabled

                    numBytes = CommUtils.readBuffer(cInfo, inbuf, readTimeOutSecs);
                    firstTime = false;
                }
                catch (CommException ex) {
                    // Errors other than a timeout are always rethrown. A timeout is rethrown only
                    // in non-blocking mode.
                    if (ex.error != CommIF.Error.READ_TIMEOUT) {
                        if (firstTime) {
                            firstTimeFailure(inbuf.limit(), false);
                        }
                        throw ex;
                    }

                    if (!getBlockingRead()) {
                        if (firstTime) {
                            firstTimeFailure(inbuf.limit(), false);
                        }
                        throw ex;
                    }

                    // Blocking is set and we got a read timeout

                    isBlockingTimeOut = true;
                    // In blocking mode, bytes that arrived before the timeout are still written.
                    // The loop then ends with READ_TIMEOUT unless the file has reached EOF.
                    numBytes = inbuf.position();  // read anything ?
                }

                if (logger.isDebugEnabled()) {
                    duration = System.currentTimeMillis() - startCommReadTime;
                    if (duration > getCommReadDebugTriggerMSecs()) {
                        logger.debug("Unusually long network read of " + duration + " milliseconds on " +
                            cInfo.connStr());
                    }
                }

                // A negative count means the server closed the stream. The checks after the
                // finally block then report the missing data or the missing EOF.
                if (numBytes < 0) {    // unexpected EOF
                    break;
                }

                if (numBytes > 0) {    // Actual data to be written to the file
                    totalBytes += numBytes;
                    startTime = System.currentTimeMillis();
                    readCount++;
                    if (logger.isDebugEnabled()) {
                        startFileWriteTime = System.currentTimeMillis();
                    }

                    // Persist data to disk, this call will block as a result
                    // of disk I/O (if the disk is really busy), if a
                    // non-blocking approach is desired then the passed array
                    // should implement a cache and then the errant thread
                    // should send buffers out to the disk in a seperate
                    // thread.

                    ifile.writeRecord(extractBytes(inbuf));

                    if (logger.isDebugEnabled()) {
                        duration = System.currentTimeMillis() - startFileWriteTime;
                        if (duration > getFileWriteDebugTriggerMSecs()) {
                            logger.debug("Unusually long write to file of " + duration + " milliseconds");
                        }
                    }
                }
                else {   // numBytes == 0, Okay but nothing to do
                    // Since the read blocked, if we're timeing out, context switch
                    if (!isBlockingTimeOut) {
                        // Skipped after a blocking timeout, which is handled by the throw below.
                        CommUtils.checkTimeout(startTime, getReadTimeOutSecs() * 1000L, true);
                    }

                    // A zero length buffer will be sent to provide
                    // keep-alive facility, some reader
                    // may want to log that the data sink stalled
                    ifile.writeRecord(nullArray);

                    // No sleep once the file reports EOF, so the loop exits at once.
                    if (!ifile.isEOF()) {
                        try {
                            Thread.sleep(getReadLoopWaitMSecs());
                        }
                        catch (Exception ex) {
                        }
                    }
                } // end else (numBytes == 0)

                // A blocking-mode timeout is fatal only while the file is still incomplete.
                if (isBlockingTimeOut && !ifile.isEOF()) {
                    throw new CommException(CommIF.Error.READ_TIMEOUT, "Read timed out");
                }

                // Adjust read buffer size based on how much we actually get!
                int len = (int) (ifile.getMinBytesToRead() - totalBytes);
                // The next buffer asks only for what is still short of getMinBytesToRead().
                // Example: a minimum of 1000 with 600 received gives a 400-byte buffer. Once the
                // minimum is met, the configured receive buffer size is used.
                if (len > 0) {
                    inbuf = ByteBuffer.allocate(len);
                }
                else {   // Presumably we have our max
                    inbuf = ByteBuffer.allocate(getReceiveBufferSize());
                }
            } // end while
        }
        finally {
            ifile.close();
            CommUtils.closeConnection(cInfo);
        }
        // Throw an exception for certain error conditions

        if (readCount == 0) {
            // Checked after the connection is closed. No data at all gets the address-registration
            // hint; data without the file reaching EOF gets RESPONSE_FAILURE.
            String msg = "Failed to read any data from server. The Teltavel server may have rejected the connection,\n " +
                "make sure IP address: " + ClientInfo.getLocalHost() +
                " is registered with the server and all identity data is correct.";
            throw new CommException(CommIF.Error.READ_FAILURE, msg);
        }
        if (!ifile.isEOF()) {
            throw new CommException(CommIF.Error.RESPONSE_FAILURE, "End of File not reached");
        }
        return readCount;
    }

    /**
     * When reading data from the server, this method extracts whats there.
     * <p>
     * 
     * @param buf
     *            the ByteBuffer to be converted
     * @return the array of the valid bytes just read
     */
    private byte[] extractBytes(ByteBuffer buf) {
        // Copies bytes 0 to position-1 from the backing array, so the buffer must be
        // heap-allocated and not yet flipped. Returns null when nothing was read.
        byte[] retval = null;
        int pos = buf.position();  // How much is there
        if (pos > 0) {             // Anything to do?
            byte[] src = buf.array();
            retval = new byte[pos];
            for (int i = 0; i < pos; i++) {
                retval[i] = src[i];
            }
        }
        return retval;
    }

    /**
     * Sends request for file: RFR
     * <p>
     * 
     * @param reqMessage
     *            the request text message to the batch server
     * @return the ClientInfo object valid until the connection is made.
     * @exception CommException
     *                on connection errors
     */
    private ClientInfo sendRFR(byte[] reqMessage) throws CommException {
        // Opened in write mode; receiveFile switches the channel to the read mode afterwards.
        ClientInfo cInfo = batchConnect(getBlockingWrite());

        // Create and fill outbuf buffer with message

        ByteBuffer outbuf = ByteBuffer.allocate(reqMessage.length);
        // The buffer is sized exactly to the message, so after flip the whole message is written.
        outbuf.put(reqMessage);

        // get the pointer back to the beginning of the buffer.

        outbuf.flip();

        try {
            CommUtils.writeMinimum(cInfo, outbuf, getWriteTimeOutSecs(), getWriteLoopWaitMSecs());
        }
        catch (CommException ex) {   // In this context all writes are first time writes
            // firstTimeFailure always throws, so cInfo is returned only after a successful write;
            // the connection is closed here, as the caller never gets it.
            CommUtils.closeConnection(cInfo);
            firstTimeFailure(reqMessage.length, true);
        }
        return cInfo;
    }

    /**
     * append bytes read into the ByteBuffer cache. This method also takes care of
     * special condition when data read is more than available space in
     * cache(ByteBuffer).
     */
    private static byte[] appendBytes(ByteBuffer dest, byte[] src) {
        // Returns null when src fits. Otherwise dest is filled to its limit and the remainder is
        // returned. Example: 10 bytes remaining and a 25-byte src put 10 bytes and return 15. An
        // empty src puts nothing and returns null.
        byte[] extra = null;

        if (dest.remaining() >= src.length) {
            dest.put(src);
        }
        else {
            int numExtras = src.length - dest.remaining();
            extra = new byte[numExtras];

            int numThatFit = dest.remaining();  // number that actually fit
            dest.put(src, 0, numThatFit);  // fill cache

            for (int i = 0, j = numThatFit; i < numExtras; i++, j++) {
                extra[i] = src[j];
            }
        }

        // if src > dest then return extra bytes.
        return extra;
    }

    /**
     * Connects to the batch server, synchronizing the connect request if the
     * configuration asks for it (separately for SSL and plain connections).
     * 
     * @param blocking
     *            determines if the I/O should be blocking or not
     * @return the ClientInfo object (link to the socket)
     */
    private ClientInfo batchConnect(boolean blocking) throws CommException {
        ClientInfo retval = null;
        boolean doSync = false;

        // SSL and plain connections are each governed by their own synchronization setting, but
        // both use the same lock.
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
            // This lock is separate from the one in TCPConnect, so batch and online connects never
            // wait on each other.
            synchronized (TCPBatch.syncConnect) {
                retval = doConnect();
            }
        }
        else {
            retval = doConnect();
        }

        // A null from doConnect is returned as is, without setting the I/O mode.
        if (retval != null) {
            try {
                retval.getChannel().configureBlocking(blocking);
            }
            catch (Exception ex) {
                throw new CommException(CommIF.Error.INITIALIZATION_FAILURE, "Could not set blocking I/O mode", ex);
            }

            logger.debug("SocketTcpNoDelay: " + getSocketTcpNoDelay());
            logger.debug("SocketReceiveBufferSize: " + getSocketReceiveBufferSize());
            logger.debug("SocketSendBufferSize: " + getSocketSendBufferSize());
            logger.debug("ReceiveBufferSize: " + getReceiveBufferSize());
            logger.debug("SendBufferSize: " + getSendBufferSize());
        }

        return retval;
    }
}
