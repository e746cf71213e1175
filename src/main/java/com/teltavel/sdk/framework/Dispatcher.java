package com.teltavel.sdk.framework;

import com.teltavel.sdk.comm.CommException;
import com.teltavel.sdk.comm.CommIF;
import com.teltavel.sdk.framework.exceptions.DispatcherException;
import com.teltavel.sdk.framework.exceptions.RequestException;
import com.teltavel.sdk.framework.factory.DispatcherFactory;
import com.teltavel.sdk.framework.factory.RequestFactory;
import com.teltavel.sdk.framework.interfaces.DispatcherIF;
import com.teltavel.sdk.framework.interfaces.HTTPSSecurityManagerIF;
import com.teltavel.sdk.framework.interfaces.InternetDispatcherIF;
import com.teltavel.sdk.framework.interfaces.IntranetDispatcherIF;
import com.teltavel.sdk.framework.interfaces.NetMode;
import com.teltavel.sdk.framework.interfaces.PNSDispatcherIF;
import com.teltavel.sdk.framework.interfaces.RequestIF;
import com.teltavel.sdk.framework.interfaces.ResponseDescriptorIF;
import com.teltavel.sdk.framework.interfaces.ResponseIF;
import com.teltavel.sdk.framework.interfaces.SFTPSecurityManagerIF;
import com.teltavel.sdk.framework.interfaces.SubmissionDescriptorExIF;
import com.teltavel.sdk.framework.interfaces.SubmissionDescriptorIF;
import com.teltavel.sdk.framework.interfaces.TCPSecurityManagerIF;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The dispatcher of the SDK. One class serves the three network modes; the caller picks the view
 * that fits the mode, for example <code>IntranetDispatcherIF d = new Dispatcher(NetMode.INTRANET)</code>,
 * <code>InternetDispatcherIF d = new Dispatcher(NetMode.INTERNET)</code> or
 * <code>PNSDispatcherIF d = new Dispatcher(NetMode.PNS_INTERNET)</code>, or DispatcherIF for the
 * methods that name the communication module.
 * <p>
 * Each method hands its work to the online processor, the batch processors or the factory, and
 * only bridges the argument orders. The online module is HTTPS_CONNECT for the internet modes and
 * the configured OnlineCommunicationMode for the intranet. The batch module is SFTP_BATCH for the
 * internet and the configured BatchCommunicationMode for the intranet; PNS has no batch.
 * <p>
 * Where a security manager argument is taken, the settings passed travel with the request or the
 * transfer; where none is taken, the configured settings of the module are used. Note that
 * <code>import com.teltavel.sdk.framework.*</code> makes the simple name SecurityManager
 * ambiguous with java.lang.SecurityManager in user code; import the class by its full name or use
 * the *SecurityManagerIF types.
 */
public class Dispatcher extends DispatcherBase
    implements DispatcherIF, IntranetDispatcherIF, InternetDispatcherIF, PNSDispatcherIF
{
    /**
     * The internal instance list that dispose() removes a dispatcher from. The comm connections are
     * closed when the last dispatcher is disposed.
     */
    private static final List instances = new ArrayList();

    /**
     * Builds a dispatcher for the given network mode. The mode is also set on the factory, which
     * builds requests, submission headers and trailers for it.
     * @param mode the network mode
     * @throws DispatcherException if the configuration cannot be loaded
     */
    public Dispatcher(NetMode mode) throws DispatcherException
    {
        this.netMode = mode;
        this.factory = new DispatcherFactory();
        factory.setNetMode(mode);
        engineLogger = factory.getEngineLogger();
        utils = factory.makeUtilsWrapper();
        synchronized (instances)
        {
            instances.add(this);
        }
    }

    /**
     * Gets the online module of this dispatcher's network mode.
     */
    private CommIF.Module getOnlineModule() throws DispatcherException
    {
        if (netMode.equals(NetMode.INTRANET))
        {
            return getOnlineMode();
        }
        // PNS requests go over HTTPS whatever the configuration says.
        return CommIF.Module.HTTPS_CONNECT;
    }

    /**
     * Gets the batch module of this dispatcher's network mode and keeps it in batchModule, which
     * the response descriptors are opened with.
     */
    private CommIF.Module getBatchModule() throws DispatcherException
    {
        if (netMode.equals(NetMode.INTRANET))
        {
            return getBatchMode();
        }
        if (netMode.equals(NetMode.INTERNET))
        {
            batchModule = CommIF.Module.SFTP_BATCH;
            return batchModule;
        }
        throw notSupported("batch processing", CommIF.Module.HTTPS_CONNECT);
    }

    /**
     * Makes the online processor for the module. The shared online CommManager is loaded here,
     * before the first transaction, as the processor sends through DispatcherBase.comm.
     */
    private OnlineProcessorIF makeOnlineProcessor(CommIF.Module module) throws DispatcherException
    {
        OnlineProcessorIF processor = factory.makeOnlineProcessor(module, netMode);
        comm = factory.getCommManager();
        return processor;
    }

    /**
     * Throws the given error when a security manager passed in is null.
     */
    private void checkManager(Object manager, DispatcherIF.Error error) throws DispatcherException
    {
        if (manager == null)
        {
            throw makeError(error, "The security manager is null.");
        }
    }

    /**
     * Builds an RFR request from the special RFR template for the header info of that name.
     */
    private RequestIF createRFR(String type, CommIF.Module module) throws DispatcherException
    {
        String template = getConfig().getSpecialTemplateNames().getRFR();
        return createRequestFromHeaderInfo(type, template, module);
    }

    /**
     * Creates a submission file and registers it, so getSubmission() finds it.
     * @param batchID the submission file name
     * @param type the password of the submission file
     * @throws DispatcherException
     */
    public SubmissionDescriptorIF createSubmission(String batchID, String type) throws DispatcherException
    {
        SubmissionDescriptorIF submission = factory.makeSubmission(getBatchModule(), batchID, type);
        factory.addSubmission(submission.getName(), submission);
        return submission;
    }

    /**
     * Opens an existing submission file to add to it.
     * @param batchID the submission file name
     * @param type the password of the submission file
     * @throws DispatcherException
     */
    public SubmissionDescriptorIF openSubmission(String batchID, String type) throws DispatcherException
    {
        return factory.openSubmission(getBatchModule(), batchID, type);
    }

    /**
     * Opens an existing submission file to add to it.
     * @param filePath the submission file
     * @param typeCode the password of the submission file
     * @throws DispatcherException
     */
    public SubmissionDescriptorExIF openSubmission(File filePath, String typeCode) throws DispatcherException
    {
        return factory.submissionToEx(factory.openSubmission(getBatchModule(), filePath, typeCode));
    }

    /**
     * Creates a submission file and registers it, so getSubmission() finds it.
     * @param filePath the submission file
     * @param typeCode the password of the submission file
     * @throws DispatcherException
     */
    public SubmissionDescriptorExIF getSubmission(File filePath, String typeCode) throws DispatcherException
    {
        SubmissionDescriptorExIF submission = factory.makeSubmission(getBatchModule(), filePath, typeCode);
        factory.addSubmission(submission.getName(), submission);
        return submission;
    }

    /**
     * @return the first registered submission, or null when there is none
     */
    public SubmissionDescriptorIF getSubmission()
    {
        return factory.getFirstSubmission();
    }

    /**
     * @param type the header info name of the submission header
     * @throws DispatcherException
     */
    public RequestIF createSubmissionHeader(String type) throws DispatcherException
    {
        try
        {
            // The factory's net mode is shared by all dispatchers, so it is set again for this one.
            factory.setNetMode(netMode);
            return factory.makeSubmissionHeader(type);
        }
        catch (RequestException e)
        {
            throw makeError(e);
        }
    }

    /**
     * @param type the header info name of the submission trailer
     * @throws DispatcherException
     */
    public RequestIF createSubmissionTrailer(String type) throws DispatcherException
    {
        try
        {
            factory.setNetMode(netMode);
            return factory.makeSubmissionTrailer(type);
        }
        catch (RequestException e)
        {
            throw makeError(e);
        }
    }

    /**
     * @param type the header info name of the RFR
     * @throws DispatcherException
     */
    public RequestIF createRFR(String type) throws DispatcherException
    {
        return createRFR(type, getBatchModule());
    }

    /**
     * Builds the RFS request for a TMS command from the "RFS" template, with the header info of
     * that command. The configuration names no RFS template, so the name is fixed here.
     * @param tmsCommand the header info name of the command
     * @throws DispatcherException
     */
    public RequestIF createRFS(String tmsCommand) throws DispatcherException
    {
        return createRequestFromHeaderInfo(tmsCommand, "RFS", CommIF.Module.TCP_BATCH);
    }

    /**
     * Closes and sends the submission with the configured security settings of the module.
     * @param submission the submission
     * @param mode the batch module
     * @throws DispatcherException
     */
    public void sendSubmission(SubmissionDescriptorIF submission, CommIF.Module mode) throws DispatcherException
    {
        BatchProcessorIF processor = factory.makeBatchProcessor(mode);
        processor.sendSubmission(submission, factory.makeSFTPSecurityManager(mode), null);
    }

    /**
     * @param submission the submission
     * @throws DispatcherException
     */
    public void sendSubmission(SubmissionDescriptorIF submission) throws DispatcherException
    {
        sendSubmission(submission, getBatchModule());
    }

    /**
     * Encrypts and sends the submission over SFTP.
     * @param submissionDescriptor the submission
     * @param dispSecurityMgr the SFTP security settings
     * @param localBackupCopy where the PGP encrypted copy is kept, or null for a temporary copy
     * @throws DispatcherException
     */
    public void sendSubmission(SubmissionDescriptorIF submissionDescriptor, SFTPSecurityManagerIF dispSecurityMgr,
                               File localBackupCopy) throws DispatcherException
    {
        checkManager(dispSecurityMgr, DispatcherIF.Error.SFTP_SECURITY_MGR_MISSING);
        factory.makeBatchProcessor(CommIF.Module.SFTP_BATCH).sendSubmission(submissionDescriptor, dispSecurityMgr,
                                                                            localBackupCopy);
    }

    /**
     * Sends a file that is already PGP encrypted over SFTP. The file is sent as it is, so
     * localBackupCopy is not used.
     * @param requestFileToSend the PGP encrypted file
     * @param localBackupCopy not used
     * @param dispSecurityMgr the SFTP security settings
     * @throws DispatcherException
     */
    public void sendSubmission(File requestFileToSend, File localBackupCopy, SFTPSecurityManagerIF dispSecurityMgr)
        throws DispatcherException
    {
        checkManager(dispSecurityMgr, DispatcherIF.Error.SFTP_SECURITY_MGR_MISSING);
        factory.makeBatchProcessor(CommIF.Module.SFTP_BATCH).sendSubmission(null, dispSecurityMgr, requestFileToSend);
    }

    /**
     * Receives a response with the configured security settings of the module. For TCP_BATCH the
     * request is the RFR and the configured AES password protects the stored response; for
     * SFTP_BATCH the type names the response type to download.
     * @param request the RFR, for TCP_BATCH
     * @param type the response type, for SFTP_BATCH
     * @param mode the batch module
     * @throws DispatcherException
     */
    public ResponseDescriptorIF receiveResponse(RequestIF request, String type, CommIF.Module mode)
        throws DispatcherException
    {
        BatchProcessorIF processor = factory.makeBatchProcessor(mode);
        if (mode.equals(CommIF.Module.TCP_BATCH))
        {
            TCPSecurityManagerIF manager = factory.makeTCPSecurityManager(mode);
            return processor.receiveResponse(request, manager.getAESPassword(), manager);
        }
        return processor.receiveResponse(type, factory.makeSFTPSecurityManager(mode));
    }

    /**
     * @param request the RFR, for TCP_BATCH
     * @param type the response type, for SFTP_BATCH
     * @throws DispatcherException
     */
    public ResponseDescriptorIF receiveResponse(RequestIF request, String type) throws DispatcherException
    {
        return receiveResponse(request, type, getBatchModule());
    }

    /**
     * @param request the RFR
     * @throws DispatcherException
     */
    public ResponseDescriptorIF receiveResponse(RequestIF request) throws DispatcherException
    {
        return receiveResponse(request, "Response", getBatchModule());
    }

    /**
     * For TCP_BATCH the string is the header info name the RFR is built for; for SFTP_BATCH it is
     * the response type.
     * @param submission the header info name or response type
     * @param mode the batch module
     * @throws DispatcherException
     */
    public ResponseDescriptorIF receiveResponse(String submission, CommIF.Module mode) throws DispatcherException
    {
        if (mode.equals(CommIF.Module.TCP_BATCH))
        {
            return receiveResponse(createRFR(submission, mode), null, mode);
        }
        return receiveResponse(null, submission, mode);
    }

    /**
     * @param submission the header info name or response type
     * @throws DispatcherException
     */
    public ResponseDescriptorIF receiveResponse(String submission) throws DispatcherException
    {
        return receiveResponse(submission, getBatchModule());
    }

    /**
     * Receives a TCP batch response with the given security settings, whose AES password protects
     * the stored response.
     * @param request the RFR or RFS
     * @param securityManager the TCP security settings
     * @throws DispatcherException
     */
    public ResponseDescriptorIF receiveResponse(RequestIF request, TCPSecurityManagerIF securityManager)
        throws DispatcherException
    {
        checkManager(securityManager, DispatcherIF.Error.TCP_SECURITY_MGR_MISSING);
        return factory.makeBatchProcessor(CommIF.Module.TCP_BATCH).receiveResponse(request,
            securityManager.getAESPassword(), securityManager);
    }

    /**
     * Downloads the next "Response" over SFTP.
     * @param dispSecurityMgr the SFTP security settings
     * @param requestFileToSend the file the encrypted response is downloaded to
     * @param responseFileFromServer the file the decrypted response is written to
     * @throws DispatcherException
     */
    public ResponseDescriptorIF receiveResponse(SFTPSecurityManagerIF dispSecurityMgr, File requestFileToSend,
                                                File responseFileFromServer) throws DispatcherException
    {
        return receiveResponse("Response", dispSecurityMgr, requestFileToSend, responseFileFromServer);
    }

    /**
     * Downloads the next response of the type over SFTP.
     * @param responseTypeCode the response type
     * @param dispSecurityMgr the SFTP security settings
     * @param requestFileToSend the file the encrypted response is downloaded to
     * @param responseFileFromServer the file the decrypted response is written to
     * @throws DispatcherException
     */
    public ResponseDescriptorIF receiveResponse(String responseTypeCode, SFTPSecurityManagerIF dispSecurityMgr,
                                                File requestFileToSend, File responseFileFromServer)
        throws DispatcherException
    {
        checkManager(dispSecurityMgr, DispatcherIF.Error.SFTP_SECURITY_MGR_MISSING);
        return factory.makeBatchProcessor(CommIF.Module.SFTP_BATCH).receiveResponse(responseTypeCode,
            dispSecurityMgr, requestFileToSend, responseFileFromServer);
    }

    /**
     * @param securityMgr the SFTP security settings
     * @param responseFileFromServer the file the error response is downloaded to
     * @throws DispatcherException
     */
    public ResponseIF receiveNetConnectError(SFTPSecurityManagerIF securityMgr, File responseFileFromServer)
        throws DispatcherException
    {
        checkManager(securityMgr, DispatcherIF.Error.SFTP_SECURITY_MGR_MISSING);
        return factory.makeBatchProcessor(CommIF.Module.SFTP_BATCH).receiveNetConnectError(securityMgr,
            responseFileFromServer);
    }

    /**
     * Decrypts a response that was already downloaded.
     * @param requestFile the encrypted response
     * @param responseFile the file the decrypted response is written to
     * @param dispSecurityMgr the SFTP security settings
     * @throws DispatcherException
     */
    public ResponseDescriptorIF createResponseDescriptor(File requestFile, File responseFile,
                                                         SFTPSecurityManagerIF dispSecurityMgr)
        throws DispatcherException
    {
        checkManager(dispSecurityMgr, DispatcherIF.Error.SFTP_SECURITY_MGR_MISSING);
        return factory.makeBatchProcessor(CommIF.Module.SFTP_BATCH).createResponseDescriptor(requestFile,
            responseFile, dispSecurityMgr);
    }

    /**
     * @param submissionFile the encrypted error response
     * @param dispSecurityMgr the SFTP security settings
     * @throws DispatcherException
     */
    public ResponseIF createNetConnectError(File submissionFile, SFTPSecurityManagerIF dispSecurityMgr)
        throws DispatcherException
    {
        checkManager(dispSecurityMgr, DispatcherIF.Error.SFTP_SECURITY_MGR_MISSING);
        return factory.makeBatchProcessor(CommIF.Module.SFTP_BATCH).createNetConnectError(dispSecurityMgr,
            submissionFile);
    }

    /**
     * @param file the encrypted error response
     * @param protocolManager the SFTP security settings
     * @throws DispatcherException
     */
    public ResponseIF createNetConnectError(File file, ProtocolManager protocolManager) throws DispatcherException
    {
        return createNetConnectError(file, new SecurityManager(protocolManager, getConfig()));
    }

    /**
     * @param fileNameToDelete the name of the file on the SFTP server
     * @param dispSecurityMgr the SFTP security settings
     * @throws DispatcherException
     */
    public boolean deleteServerFile(String fileNameToDelete, SFTPSecurityManagerIF dispSecurityMgr)
        throws DispatcherException
    {
        checkManager(dispSecurityMgr, DispatcherIF.Error.SFTP_SECURITY_MGR_MISSING);
        return factory.makeBatchProcessor(CommIF.Module.SFTP_BATCH).deleteServerFile(fileNameToDelete,
            dispSecurityMgr);
    }

    /**
     * @param fileNameToDelete the name of the file on the SFTP server
     * @throws DispatcherException
     */
    public boolean deleteServerFile(String fileNameToDelete) throws DispatcherException
    {
        return deleteServerFile(fileNameToDelete, factory.makeSFTPSecurityManager(CommIF.Module.SFTP_BATCH));
    }

    /**
     * @param submissionDescriptor the submission
     * @param dispSecurityMgr the SFTP security settings
     * @throws DispatcherException
     */
    public String getFileToSendManually(SubmissionDescriptorIF submissionDescriptor,
                                        SFTPSecurityManagerIF dispSecurityMgr) throws DispatcherException
    {
        checkManager(dispSecurityMgr, DispatcherIF.Error.SFTP_SECURITY_MGR_MISSING);
        return factory.makeBatchProcessor(CommIF.Module.SFTP_BATCH).getFileToSendManually(submissionDescriptor,
            dispSecurityMgr);
    }

    /**
     * @param submissionDescriptor the submission
     * @throws DispatcherException
     */
    public String getFileToSendManually(SubmissionDescriptorIF submissionDescriptor) throws DispatcherException
    {
        return getFileToSendManually(submissionDescriptor,
                                     factory.makeSFTPSecurityManager(CommIF.Module.SFTP_BATCH));
    }

    /**
     * Opens a response file.
     * @param file the response file, relative to SpectrumHome or absolute
     * @param password the password of the response file; the response type is read from the file
     * @throws DispatcherException
     */
    public ResponseDescriptorIF openDescriptor(String file, String password) throws DispatcherException
    {
        getBatchModule();
        return super.openDescriptor(file, password);
    }

    /**
     * Opens a response file.
     * @param filePath the response file
     * @param typeCode the password of the response file
     * @throws DispatcherException
     */
    public ResponseDescriptorIF openDescriptor(File filePath, String typeCode) throws DispatcherException
    {
        return openDescriptor(filePath.getPath(), typeCode);
    }

    /**
     * @param requestType the template name of the request
     * @throws DispatcherException
     */
    public RequestIF createRequest(String requestType) throws DispatcherException
    {
        try
        {
            return factory.makeRequest(requestType, netMode);
        }
        catch (RequestException e)
        {
            throw makeError(e);
        }
    }

    /**
     * @param request the request
     * @param module the online module
     * @throws DispatcherException
     */
    public ResponseIF processRequest(RequestIF request, CommIF.Module module) throws DispatcherException
    {
        return makeOnlineProcessor(module).processRequest(request);
    }

    /**
     * @param request the request
     * @throws DispatcherException
     */
    public ResponseIF processRequest(RequestIF request) throws DispatcherException
    {
        return processRequest(request, getOnlineModule());
    }

    /**
     * Sends the request over HTTPS with the given security settings, which travel with the
     * request.
     * @param callRequest the request
     * @param dispSecurityMgr the HTTPS security settings
     * @throws DispatcherException
     */
    public ResponseIF processRequest(RequestIF callRequest, HTTPSSecurityManagerIF dispSecurityMgr)
        throws DispatcherException
    {
        checkManager(dispSecurityMgr, DispatcherIF.Error.HTTPS_SECURITY_MGR_MISSING);
        callRequest.setSecurityManager(dispSecurityMgr);
        return processRequest(callRequest, CommIF.Module.HTTPS_CONNECT);
    }

    /**
     * A heartbeat is an ordinary online transaction built from its template.
     * @param request the heartbeat request
     * @param mode the online module
     * @throws DispatcherException
     */
    public ResponseIF sendHeartbeat(RequestIF request, CommIF.Module mode) throws DispatcherException
    {
        return processRequest(request, mode);
    }

    /**
     * @param request the heartbeat request
     * @throws DispatcherException
     */
    public ResponseIF sendHeartbeat(RequestIF request) throws DispatcherException
    {
        return processRequest(request, getOnlineModule());
    }

    /**
     * Builds a security manager with the configured settings of the module.
     * @param module the communication module
     * @throws DispatcherException
     */
    public SecurityManager createSecurityManager(CommIF.Module module) throws DispatcherException
    {
        return (SecurityManager) factory.makeSecurityManager(module);
    }

    /**
     * Removes this dispatcher from the instance list. When it was the last one, the online
     * connections are closed and the registered submissions are forgotten.
     */
    public void dispose()
    {
        synchronized (instances)
        {
            instances.remove(this);
            if (instances.isEmpty())
            {
                if (comm != null)
                {
                    comm.close();
                }
                factory.clearSubmissions();
            }
        }
    }

    /**
     * Reloads the default configuration, $SPECTRUM_HOME/config/SpectrumConfig.xml.
     * @throws DispatcherException
     */
    public void reloadConfiguration() throws DispatcherException
    {
        reloadConfiguration(factory.getSpectrumHome() + "/config/SpectrumConfig.xml");
    }

    /**
     * Reloads the configuration from the given file, or the shared one for null. The comm
     * managers, the request templates and the converters are reloaded with it, and the modules
     * are read again from the new configuration.
     * @param configLoc the path of the configuration file
     * @throws DispatcherException
     */
    public void reloadConfiguration(String configLoc) throws DispatcherException
    {
        factory.getConfigurator(configLoc);
        try
        {
            comm = factory.getCommManager();
            comm.reloadConfiguration();
            factory.getBatchCommManager().reloadConfiguration();
        }
        catch (CommException e)
        {
            throw makeError(e);
        }
        factory.resetTemplates();
        RequestFactory.reset();
        factory.makeConverter(CommIF.Module.TCP_CONNECT).reset();
        engineLogger = factory.getEngineLogger();
        onlineModule = CommIF.Module.UNKNOWN;
        batchModule = CommIF.Module.UNKNOWN;
        info("The configuration was reloaded.");
    }
}
