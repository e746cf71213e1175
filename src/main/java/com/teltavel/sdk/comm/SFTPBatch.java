package com.teltavel.sdk.comm;

import com.teltavel.sdk.common.FileHandler;
import com.teltavel.sdk.common.StringMap;
import com.teltavel.sdk.common.Utils;
import com.teltavel.sdk.configurator.ConfiguratorException;
import com.teltavel.sdk.configurator.ConfiguratorIF;
import com.teltavel.sdk.configurator.SFTPBatchConfig;
import com.teltavel.sdk.filer.FileReaderIF;
import com.teltavel.sdk.filer.FileWriterIF;
import com.teltavel.sdk.filer.FilerException;
import com.teltavel.sdk.framework.interfaces.SFTPSecurityManagerIF;
import com.teltavel.sdk.framework.interfaces.SecurityManagerIF;

import java.io.FileDescriptor;

import org.apache.log4j.Logger;

/**
 * Sends and receives batch files over SFTP. It connects to the host from getHost() first and moves
 * to failoverHost when those connection attempts run out.
 */
public class SFTPBatch extends ModuleBase implements BatchIF {

    /**
     * Configurator object.
     */
    private ConfiguratorIF config          = null;

    private String         failoverHost     = null;
    private int            failoverPort     = 22;
    private String         remoteDirectory  = null;
    private String         responsePattern  = null;
    private String         errorPattern     = null;

    private String         userName         = null;

    private String         sftpPid          = null;
    private String         fileextension    = null;
    private String         delFromAll       = null;

    private StringMap       patterns = new StringMap();
    
    public SFTPBatch(ConfiguratorIF config, Logger engineLogger) throws CommException
    {
    	
        super(config, engineLogger, "SFTPBatch");
        this.config = config;

        SFTPBatchConfig batch = null;
        try
        {
            batch = this.config.getSFTPBatch();
        }
        catch (ConfiguratorException e)
        {
            // A config read failure becomes INITIALIZATION_FAILURE, and the original exception is
            // kept as the cause.
            throw new CommException(CommIF.Error.INITIALIZATION_FAILURE,
            e.getMessage(), e);
        }


        failoverHost = batch.getFailOverHost();
        // A missing failover port falls back to 22. A non-numeric value throws
        // NumberFormatException out of the constructor.
        failoverPort = batch.getFailOverPort() == null ? 22 : Integer.parseInt(batch.getFailOverPort());
        remoteDirectory = batch.getRemoteDirectory();
        responsePattern = batch.getResponsePattern();
        errorPattern = batch.getErrorPattern();
        fileextension = batch.getFileExtension();
        // Defaults to "asc". It is only used to validate file names that callers set themselves in
        // sendFile.
        fileextension = fileextension == null ? "asc" : fileextension;
        // Kept as a string and compared case-insensitively with "TRUE" and "FALSE" in
        // deleteFromServer. Any other value counts as neither.
        delFromAll = batch.isDeleteFromAll() == null ? "true": batch.isDeleteFromAll();

        // Keys are the values returned by getResponseType() that receiveFile looks up. A response
        // type with no pattern makes receiveFile throw SFTP_MISSING_ATTR before connecting.
        patterns.put("Response", batch.getResponsePattern());
        patterns.put("Error", batch.getErrorPattern());
        patterns.put("HBCBIN", batch.getHBCBINPattern());
        patterns.put("USMCAccountUpdater", batch.getUSMCAccountUpdaterPattern());
        patterns.put("USVIAccountUpdater", batch.getUSVIAccountUpdaterPattern());
        patterns.put("EUMCAccountUpdater", batch.getEUMCAccountUpdaterPattern());
        patterns.put("EUVIAccountUpdater", batch.getEUVIAccountUpdaterPattern());
        patterns.put("DelimitedFileReport", batch.getDelimitedFileReportPattern());
        patterns.put("PinlessDebitBIN", batch.getPinlessDebitBINPattern());
        patterns.put("PinDebitBIN", batch.getPinDebitBINPattern());
    }

    /**
     * Sends the file to SFTP server
     * @param ofile  FileReaderIF instance
     * @throws CommException on failure
     */
    public void sendFile(FileReaderIF ofile) throws CommException {

        // The PID read here is stored in the sftpPid field, so it is overwritten on every send.
        // Nothing connects until the PID and the local file name are both present.
        String remoteFileName = null;

	     // Get the PID
        sftpPid = ofile.getSecurityManager().getPID();

        // Get the filename to send
	     // Submission file name will be get during Submission. If not it will be null
        if ((sftpPid == null) || (ofile.getFileName() == null))
        {
            throw new CommException(CommIF.Error.INITIALIZATION_FAILURE, "Exception while sending file "
                                    + " to SFTP server - Missing SFTP PID or Submission file name is null");
        }


        // If the file name is not set. Set the file name to generated unique file name 
        if (!ofile.isSFTPFileNameSet() )
        {
            // Without a caller-set name, the remote name is generated from the PID and the
            // submission name.
            remoteFileName = Utils.getUniqueFileName(config, sftpPid, ofile.getSubmissionName());
        }
        else     // If sftp filename is set with setter method. Check it is in the valid format or not
        {
            remoteFileName = ofile.getFileName();
            // A caller-set name must start with "<pid>.", end with ".<ext>" and be at most 31
            // characters. With PID "123456" and ext "asc", "123456.B1.asc" (13 chars) passes. So
            // does "123456.asc", because the two checks may share the dot.
            if ( !remoteFileName.startsWith(sftpPid + ".") || !remoteFileName.endsWith("." + fileextension) 
                 || remoteFileName.length() > 31 )
            {
                throw new CommException(CommIF.Error.INITIALIZATION_FAILURE, "Exception while sending file "
                                        + "to SFTP server - The given SFTP file name is not a valid file name ["
                                        + remoteFileName + "]");
            }
        }

        // Only the generated branch can leave the name null here.
        if (remoteFileName == null)
        {
            throw new CommException(CommIF.Error.INITIALIZATION_FAILURE, "Exception while sending file "
                          + "to SFTP server - Error while getting a unique SFTP file name for PID["
                          + sftpPid + "] SubmissionName[" + ofile.getSubmissionName() + "]");
        }

        // Set the file and connect
        ofile.setSFTPFilename(remoteFileName);

        FileDescriptor fd = null;
        try
        {
            // The descriptor is fetched before connecting, so a filer failure never opens a
            // session.
            fd = ofile.getFD();
        }
        catch (FilerException e)
        {
            throw new CommException(CommIF.Error.INITIALIZATION_FAILURE,
                                    "Exception while getting File descriptor for " + "sending ["
                                    + remoteFileName + "]" + e.toString());
        }

        // Passing null and 0 means the primary host is used, with failover allowed.
        SFTPClient sftpClient = establishConnection(ofile.getSecurityManager(), null, 0);
        // Send the file
        sftpClient.putFile(fd, remoteFileName);

        // Not reached when putFile throws. putFile disconnects before rethrowing.
        sftpClient.disconnect();
    }

    /**
     * Receive the file from SFTP server
     * @param ifile   FileWriterIF instance
     * @param reqMessage is a byte array of MessageGateway
     * @return fileSize
     * @throws CommException on failure
     */   
    public int receiveFile(FileWriterIF ifile,byte[] reqMessage) throws CommException {

        String fileName = null;

        // Get the folderPattern from config
        String filePattern = patterns.get(ifile.getResponseType());
        // Checking if file pattern is null
        if (filePattern == null)
        {
            throw new CommException(CommIF.Error.SFTP_MISSING_ATTR, "Exception while getting the "
                                    + " file pattern for ["
                                    + ifile.getResponseType()
                                    + "] from SFTPBatchConfig.xml");
        }

        FileDescriptor fd = null;
        try
        {
            fd = ifile.getFD();
        }
        catch (FilerException e)
        {
            throw new CommException(CommIF.Error.INITIALIZATION_FAILURE,
                                    "Exception while getting File descriptor for "
				    + "receiving SFTP file " + e.toString());
        }

        // Connection failures propagate as CommException, while the descriptor is already open.
        SFTPClient sftpClient = establishConnection(ifile.getSecurityManager(), null, 0);

        //  Get the filename to download
        fileName = sftpClient.getFileName(filePattern);
        if (fileName == null)
        {
            sftpClient.disconnect();
	    return 0;   
        }

        // getFile disconnects on its own failure, so the disconnect below is only for the success
        // path.
        sftpClient.getFile(fileName, fd);
        ifile.setSFTPFilename(fileName);
        sftpClient.disconnect();

	// The file size is narrowed to int. Files over 2147483647 bytes would wrap around.
	return (int) ifile.size();
    }

    /**
     * Delete the specified file from the SFTP server
     * @param sec       SFTPSecurityManagerIF instance
     * @param fileName  file name to deleted
     * @return boolean true on success, false otherwise
     */
    public boolean deleteFromServer(SecurityManagerIF sec, String fileName)
    {
	    // Deletion file name may be 'default' or 'null'
        String priFileName = "default";
        // Both names start as non-null placeholders. A server that cannot be reached or listed
        // therefore counts as still holding the file.
        String secFileName = "default";

        // SFTP Client
        SFTPClient sftpClient = null;

        // Exception flag
        boolean excep = false;

        // The primary is tried with an explicit host, so establishConnection does not fail over.
        // The result of deleteFile is ignored; presence is rechecked afterwards with getFileName.
        try
        {
            sftpClient = establishConnection((SFTPSecurityManagerIF)sec,
                                             getHost(), getPort());
            sftpClient.deleteFile(fileName);
	        // getFileName treats fileName as a regex fragment matched against the file names.
	        // null means nothing matched.
	        priFileName = sftpClient.getFileName(fileName);
        }
        catch (CommException e) 
	{
            excep = true;
        }
        
	if (sftpClient != null) 
           sftpClient.disconnect();

        //Checking in secondary server
        try
        {
            // The failover server is always contacted. It deletes only when the primary step threw
            // or delFromAll is "TRUE". Otherwise it just checks whether the file is present.
            sftpClient = establishConnection((SFTPSecurityManagerIF)sec,
                                              failoverHost, failoverPort);
	        // Check if exception occured during operation in Primary Server
	    if (excep || delFromAll.toUpperCase().equals("TRUE")) {
                excep = false;
	        sftpClient.deleteFile(fileName);
	    }
           secFileName = sftpClient.getFileName(fileName);
        }
        catch (CommException e)
        {
	    excep = true;
        }

        if (sftpClient != null) 
           sftpClient.disconnect();

	// Check if file name not found in both servers
	if (priFileName == null && secFileName == null) {
          return true;
        }
	else if (delFromAll.toUpperCase().equals("FALSE") && (priFileName == null || secFileName == null)) {
          return true;
        }
	return false;
    }

    /**
     * Establishes the connection to SFTP server
     * @param secManager SFTPSecurityManagerIF instance
     * @param serverName Name of the SFTP server
     * @param port       Port number of the SFTP server
     * @return SFTPClient instance
     * @throws CommException on failure
     */
    private SFTPClient establishConnection(SFTPSecurityManagerIF secManager,
                                           String serverName, int port)
            throws CommException
    {
        // Validates credentials and config, builds a client, then connects with retries. An
        // explicit serverName disables failover.
        SFTPClient sftpClient = null;
        boolean noFailover = false;

        // Get the userid, required
        userName = secManager.getUserName();

        // Get the finger print, required
        String priFingerPrint = secManager.getPrimaryFingerPrint();
        String secFingerPrint = secManager.getSecondaryFingerPrint();

        // Get the private key, required
        String rsaPrivateKey = secManager.getRSAMerchantPrivateKey();
        if (rsaPrivateKey == null)
        {
            throw new CommException(CommIF.Error.INITIALIZATION_FAILURE,
            "Exception while connecting to SFTP server - "
            + "Missing RSAMerchantPrivateKey");
        }
        // Replaces the configured key value with a path resolved through FileHandler under
        // "config".
        rsaPrivateKey = FileHandler.getFilePath(this, rsaPrivateKey, "config");

        // Get the passPrhase for private key, optional
        String rsaPassphrase = secManager.getRSAMerchantPassPhrase();

        boolean connected = false;

        if (userName == null)
        {
            throw new CommException(CommIF.Error.INITIALIZATION_FAILURE,
            "Exception while connecting to SFTP server - "
            + "Missing SFTPUserID");
        }
        if (priFingerPrint == null)
        {
            throw new CommException(CommIF.Error.INITIALIZATION_FAILURE,
            "Exception while connecting to SFTP server - "
            + "Missing PrimaryFingerprint");
        }
        // Fingerprints shorter than 47 characters are rejected. The rejected value is written to
        // the debug log first.
        if (priFingerPrint.length() < 47)
        {
            config.getCommonEngineLogger().debug("Invalid Primary finger print provided["
                    + priFingerPrint + "]");
            throw new CommException(CommIF.Error.INITIALIZATION_FAILURE,
            "Exception while connecting to SFTP server - "
            + "Invalid PrimaryFingerprint length ["
            + priFingerPrint.length() + "]");
        }

        if (secFingerPrint == null) {
          throw new CommException(CommIF.Error.INITIALIZATION_FAILURE,
            "Exception while connecting to SFTP server - "
            + "Missing SecondaryFingerprint");
        }
        if (secFingerPrint.length() < 47) {
            config.getCommonEngineLogger().debug("Invalid Secondary finger print provided["
                    + secFingerPrint + "]");
            throw new CommException(CommIF.Error.INITIALIZATION_FAILURE,
            "Exception while connecting to SFTP server - "
            + "Invalid SecondaryFingerprint length ["
            + secFingerPrint.length() + "]");
        }
        if (rsaPrivateKey == null)
        {
            throw new CommException(CommIF.Error.INITIALIZATION_FAILURE,
            "Exception while connecting to SFTP server - "
            + "Missing RSAMerchantPrivateKey");
        }
        // failoverHost, the remote directory and both patterns are required for every connection,
        // including sends and explicit-host deletes.
        if (failoverHost == null)
        {
            throw new CommException(CommIF.Error.INITIALIZATION_FAILURE,
            "Exception while connecting to SFTP server - "
            + "Missing failoverhost");
        }
        if (remoteDirectory == null)
        {
            throw new CommException(CommIF.Error.INITIALIZATION_FAILURE,
            "Exception while connecting to SFTP server - "
            + "Missing remotedirectory");
        }
        if (responsePattern == null)
        {
            throw new CommException(CommIF.Error.INITIALIZATION_FAILURE,
            "Exception while connecting to SFTP server - "
            + "Missing responsepattern");
        }
        if (errorPattern == null)
        {
            throw new CommException(CommIF.Error.INITIALIZATION_FAILURE,
            "Exception while connecting to SFTP server - "
            + "Missing errorpattern");
        }

        int attempts = 0;
	boolean isInFailOverMode = false;

        // Every call builds a fresh client, and callers are responsible for disconnecting it.
        sftpClient = new SFTPClient(config);
        // Setting the keys & passphrase
        sftpClient.setPrivateKey(rsaPrivateKey, rsaPassphrase);

        // Both fingerprints are registered on every client, so the host-key prompt can accept
        // the key of whichever host it connects to, each under its own host name.
        sftpClient.addFingerPrint(getHost(), priFingerPrint);
        sftpClient.addFingerPrint(failoverHost, secFingerPrint);

        sftpClient.setRemoteDirName(remoteDirectory);

        // Checking serverName is null or not
        if (serverName == null)
           sftpClient.setServerNamePort(getHost(), getPort());
        else {
           // SFTPClient keeps port 22 when port is 0 or negative.
           sftpClient.setServerNamePort(serverName, port);
           noFailover = true;
	}

        // Each failure increments attempts. Once attempts exceeds getConnectFailRetries() on the
        // primary, it switches to the failover once and resets the count. After the same number of
        // failures there, it throws. With retries 2, that is 3 primary and 3 failover attempts,
        // with a wait after each of the first 5 failures.
        while (!connected)
        {
            // Try to connect to SFTP server
            try
            {
                // The timeout is in seconds, and SFTPClient multiplies it by 1000.
                sftpClient.setTimeout(getConnectTimeOutSecs());
                sftpClient.connect(userName);
                connected = true;
            }
            catch (CommException ce)
            {
			    //if error is UNKNOWN_SFTP_DIRECTROY throw the exception
                if (ce.getError().equals(CommIF.Error.UNKNOWN_SFTP_DIRECTROY)){
                    // A wrong remote directory is thrown at once, with no retries and no failover.
                    // The original exception is not attached as the cause.
                    throw new CommException(CommIF.Error.UNKNOWN_SFTP_DIRECTROY, ce.toString());
				}

                /*
                 ** not connected yet, examine if we should continue
                 */
                attempts++;
                // Connection made to Primary Server failed. Connection with Alternate Server should go on.
                if (attempts > getConnectFailRetries() && !noFailover && !isInFailOverMode)
                {
                    sftpClient.setServerNamePort(failoverHost, failoverPort);
                    attempts = 0;
		            isInFailOverMode = true;  // On flag when Fail Over Server is selected.
                    config.getCommonEngineLogger().warn("Failed to connect to the "
                        + "SFTP host [" + getHost() + "], try connecting to ["
                        + failoverHost + "]");
                }

		        // Failed with both side
                if ( (isInFailOverMode && attempts > getConnectFailRetries()) || (noFailover && attempts > getConnectFailRetries()) )
                {
                    if (noFailover)
                       config.getCommonEngineLogger().warn("Failed to connect to the "
                                                            + "SFTP host [" + serverName + "]");
                    else
                       config.getCommonEngineLogger().warn("Failed to connect to the "
			                                              + "SFTP host [" + getHost() + "] & failover host  [" + failoverHost + "]");
                    throw new CommException(CommIF.Error.CONNECT_FAILURE, "Exception while "
                                            + "connecting to SFTP server "
                                            + ce.toString(), ce);
                }

                try
                {
                    // An interrupt ends the retries, with the interrupt status kept.
                    Thread.sleep(getConnectLoopWaitMSecs());
                }
                catch (InterruptedException ie)
                {
                    Thread.currentThread().interrupt();
                    throw new CommException(CommIF.Error.CONNECT_FAILURE, "Interrupted while "
                                            + "connecting to SFTP server "
                                            + ce.toString(), ie);
                }
            }
        }

        return sftpClient;
    }
}
