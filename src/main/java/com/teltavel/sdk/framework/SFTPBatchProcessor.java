/*
 * Sends batch submission files to the SFTP batch server and fetches response and error files back
 * from it, working on PGP-encrypted copies of the clear files. An outgoing submission is
 * PGP-encrypted into a .pgp file, uploaded through the factory's batch comm manager, and the
 * temporary copy is removed afterwards. An incoming response is downloaded into a temporary
 * encrypted file, decrypted into a clear file and wrapped in a response descriptor; an incoming
 * net-connect error file is decrypted and parsed into a key/value map that is converted to XML and
 * then to a response. Most operations first copy the security manager through
 * setRSAMerchantPrivateKey, which resolves the RSA key to a path and may write a temporary key
 * file, and a finally block hands the copy's modified flag to deleteTempKeyFile. The logReceive
 * field is shared between the two String-taking receiveResponse overloads, and those overloads are
 * synchronized.
 */
package com.teltavel.sdk.framework;

import com.teltavel.sdk.comm.CommException;
import com.teltavel.sdk.comm.CommIF;
import com.teltavel.sdk.common.FileName;
import com.teltavel.sdk.common.StringMap;
import com.teltavel.sdk.common.StringMapIF;
import com.teltavel.sdk.common.Utils;
import com.teltavel.sdk.configurator.ConfiguratorException;
import com.teltavel.sdk.converter.ConverterException;
import com.teltavel.sdk.converter.ConverterManagerIF;
import com.teltavel.sdk.filer.FileConverterIF;
import com.teltavel.sdk.filer.FileReaderIF;
import com.teltavel.sdk.filer.FileWriterIF;
import com.teltavel.sdk.filer.FilerException;
import com.teltavel.sdk.framework.exceptions.DispatcherException;
import com.teltavel.sdk.framework.exceptions.ResponseException;
import com.teltavel.sdk.framework.exceptions.SubmissionException;
import com.teltavel.sdk.framework.factory.DispatcherFactory;
import com.teltavel.sdk.framework.factory.DispatcherFactoryIF;
import com.teltavel.sdk.framework.interfaces.DispatcherIF;
import com.teltavel.sdk.framework.interfaces.NetMode;
import com.teltavel.sdk.framework.interfaces.RequestIF;
import com.teltavel.sdk.framework.interfaces.ResponseDescriptorIF;
import com.teltavel.sdk.framework.interfaces.ResponseIF;
import com.teltavel.sdk.framework.interfaces.SFTPSecurityManagerIF;
import com.teltavel.sdk.framework.interfaces.SubmissionDescriptorExIF;
import com.teltavel.sdk.framework.interfaces.SubmissionDescriptorIF;
import com.teltavel.sdk.framework.interfaces.TCPSecurityManagerIF;

import java.io.File;
import java.io.IOException;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

public class SFTPBatchProcessor extends DispatcherBase implements BatchProcessorIF {

	/**
	 * Every factory, comm and converter call in this class passes this constant, so all of it runs
	 * under the SFTP batch module's settings.
	 */
	private static final CommIF.Module MODULE = CommIF.Module.SFTP_BATCH;

    /**
     * The two-argument receiveResponse clears this before delegating, so the four-argument
     * overload skips its own "received" message and only the rebuilt descriptor is logged.
     */
    private boolean logReceive = true;

	public SFTPBatchProcessor() throws DispatcherException
	{
        // Uses a freshly built DispatcherFactory for all collaborators.
        this(new DispatcherFactory());
	}

    public SFTPBatchProcessor(DispatcherFactoryIF factory) throws DispatcherException
    {
        // Every collaborator used later (security managers, readers, writers, converters, comm
        // manager) comes from this factory, so it must be set before any other method runs.
        this.factory = factory;
        // Tells the inherited DispatcherBase code which batch module this dispatcher serves.
        super.batchModule = CommIF.Module.SFTP_BATCH;
        this.engineLogger = factory.getEngineLogger();
        this.utils = factory.makeUtilsWrapper();
    }

	
    public ResponseDescriptorIF receiveResponse(RequestIF request, String dbName, TCPSecurityManagerIF securityManager) throws DispatcherException
	{
		// The TCP-style receive overloads do not apply to SFTP batch; each one throws the error
		// built by notSupported.
		throw notSupported("receiveResponse", MODULE);
	}	

    public ResponseDescriptorIF receiveResponse(RequestIF request, String dbName, File targetDirectory) throws DispatcherException
	{
		throw notSupported("receiveResponse", MODULE);
	}

    public ResponseDescriptorIF receiveResponse(RequestIF request, String dbName, File targetDirectory, TCPSecurityManagerIF securityManager) throws DispatcherException
	{
		throw notSupported("receiveResponse", MODULE);
	}

    /**
     * Has three paths: with no descriptor and a ready PGP file, that file is uploaded as is; with
     * a descriptor and no PGP file, a temporary .pgp file is made and deleted after sending; with
     * both, the caller's file receives the encrypted output and is kept. When both arguments are
     * null, the call fails at the first use of subDescIn.
     */
    synchronized public void sendSubmission(SubmissionDescriptorIF subDescIn, SFTPSecurityManagerIF inManager, File PGPSubmissionFile) throws DispatcherException {
        if ((subDescIn == null) && (PGPSubmissionFile != null)) {
            sendPGPSubmissionFile(PGPSubmissionFile, inManager);
            return;
        }

        SFTPSecurityManagerIF manager;
        info("Sending submission file: \"", subDescIn.getFileName(), "\".");
        boolean deleteTmpFile = false;


        // The descriptor is closed before its file is reopened below by the readers made from its
        // path.
        subDescIn.close();
        if (inManager == null) {
            manager = factory.makeSFTPSecurityManager(MODULE);
        } else {
            manager = inManager;
            manager.setSecurityManagerProtocol(MODULE);
        }

        // This check runs before any encryption or upload, so a conflicting response file stops
        // the send with nothing written.
        verifyResponseFileDoesNotExist(subDescIn);

        if (PGPSubmissionFile == null) {
            // Create an outgoing filename.
            FileName fn = new FileName(subDescIn.getFileName());
            fn.setExtension("pgp");
            String PGPPath = fn.toString();
            PGPSubmissionFile = new File(PGPPath);
            deleteTmpFile = true;
        }

        // From here on, only the copy is changed; its modified flag and key path drive the key
        // cleanup in the outer finally.
        SFTPSecurityManagerIF newSecMngr = setRSAMerchantPrivateKey(manager);

        try {
            FileReaderIF fileReader;
            // The AES password comes from the submission and is set on the copy before encryption
            // uses it.
            newSecMngr.setAESPassword(subDescIn.getPassword());

            SubmissionDescriptorExIF subDesc = factory.submissionToEx(subDescIn);

            fileReader = factory.makeFileReader(subDesc.getFile(), subDesc.getPassword(), subDesc.getName());
            setVersionForBatch(subDesc, MODULE, fileReader);

            // The first reader was handed to setVersionForBatch, so encryption gets a new reader
            // of its own over the same file.
            fileReader = factory.makeFileReader(subDesc.getFile(), subDesc.getPassword(), subDesc.getName());
            // Encrypts the clear file into PGPSubmissionFile, closes fileReader, and returns a
            // reader over the encrypted file that carries the security manager.
            FileReaderIF pgpFileReader = this.prepForSendingSFTPBatch(fileReader, newSecMngr, subDesc, PGPSubmissionFile);

            this.logSecurityManager(newSecMngr);

            try {

                // fileReader was closed by prepForSendingSFTPBatch; its name is read here only for
                // the log message.
                String subName = fileReader.getFileName();


                //-- send the submission
                factory.getBatchCommManager().sendFile(pgpFileReader, MODULE);


                //log the success.
                info("Submission sent without error. Submission = ", subName);
                info("File sent: " + fileReader.getFilePath() + ", SFTP Filename: " + pgpFileReader.getSFTPFilename());


            } catch (CommException ce) {
                // Comm failures are turned into a DispatcherException by makeError; the finally
                // blocks still record the SFTP name and clean up.
                throw makeError(ce);
            } finally {
                //-- store the name of the file that was sent for use later
                subDesc.setSFTPFileName(pgpFileReader.getSFTPFilename());

                //-- close the encrypted input file
                pgpFileReader.close();

                // Only the file made by this method is removed; a PGP file passed in by the caller
                // is left in place.
                if (deleteTmpFile) {
                    FileWrapperIF fileMgr = factory.makeFileWrapper(PGPSubmissionFile);
                    fileMgr.delete();
                }
            }
        } finally {
            // The temporary RSA key file, when one was written, is removed whether encryption,
            // upload or setup failed.
            this.deleteTempKeyFile(newSecMngr.isModified(), newSecMngr.getRSAMerchantPrivateKey());
        }
    }

    /**
     * Uploads a file that is already PGP-encrypted, with no encryption step; only the security
     * manager copy and its key paths are prepared.
     */
    private void sendPGPSubmissionFile(File PGPSubmissionFile, SFTPSecurityManagerIF secMgr) throws DispatcherException {

        SFTPSecurityManagerIF manager;

        info("Sending submission file: \"", PGPSubmissionFile.getAbsolutePath(), "\".");

        if (secMgr == null) {
            manager = factory.makeSFTPSecurityManager(MODULE);
        } else {
            manager = secMgr;
            manager.setSecurityManagerProtocol(MODULE);
        }

        SFTPSecurityManagerIF newSecMngr = setRSAMerchantPrivateKey(manager);

        try {

            // The PGP merchant private key is resolved to a file path and written back to the
            // copy, so the reader carries a path rather than the raw setting.
            String pgpKeyAsFile = this.utils.getKeyPath(newSecMngr.getPGPMerchantPrivateKey(), "PGP Merchant Private Key", false);

            newSecMngr.setPGPMerchantPrivateKey(pgpKeyAsFile);

            // The upload name is the file's own name with its extension, as returned by
            // FileName.getNameAndExtension.
            FileReaderIF pgpFileReader = factory.makeTextFileReader(PGPSubmissionFile, FileName.getNameAndExtension(PGPSubmissionFile.getName()));
            pgpFileReader.setSecurityManager(newSecMngr);
            pgpFileReader.isSFTPFileNameSet(true);

            this.logSecurityManager(newSecMngr);

            try {

                //send the submission
                factory.getBatchCommManager().sendFile(pgpFileReader, MODULE);

                //log the success.
                info("Submission sent without error.");
                info("File sent: ", PGPSubmissionFile.getAbsolutePath());

            } catch (CommException ce) {
                throw makeError(ce);
            } finally {
                //close the input file
                pgpFileReader.close();
            }
        } finally {
            // Removes the temporary RSA key file when setRSAMerchantPrivateKey wrote one for the
            // copy.
            this.deleteTempKeyFile(newSecMngr.isModified(), newSecMngr.getRSAMerchantPrivateKey());
        }

    }

    public ResponseDescriptorIF receiveResponse(SFTPSecurityManagerIF securityMgr) throws DispatcherException
	{
        // Uses "Response" as the response type.
        return receiveResponse("Response", securityMgr);
	}


    /**
     * Checks that the PGP key and AES password are set, downloads into temporary files and
     * delegates to the four-argument overload, then closes the descriptor it gets back and
     * rebuilds it with the AES password and batch name. It returns null when the server had no
     * file.
     */
    synchronized public ResponseDescriptorIF receiveResponse(String responseType, SFTPSecurityManagerIF securityManager) throws DispatcherException
	{

        // Both checks run before any temporary file is created, so a missing field fails with
        // INVALID_FIELD and leaves nothing on disk.
        if (securityManager.getPGPMerchantPrivateKey() == null) {
            String message = Utils.concat("The following field is null and ",
                    "must be filled in: PGPMerchantPrivateKey for " + securityManager.getProtocol().toString());
            throw this.makeError(DispatcherIF.Error.INVALID_FIELD, message);
        }

        if (securityManager.getAESPassword() == null) {
            String message = Utils.concat("The following field is null and ",
                    "must be filled in: getAESPassword for " + securityManager.getProtocol().toString());
            throw this.makeError(DispatcherIF.Error.INVALID_FIELD, message);
        }

        ResponseDescriptorIF res = null;
        FileWrapperIF fileMgr = factory.makeFileWrapper();
        // Example: if this name were /tmp/rec1.response, the download goes to
        // /tmp/rec1.response.pgp and the decrypted text to /tmp/rec1.response.
        String tmpFileName = fileMgr.createTempFileName("rec", ".response", 1);

        File encFile = null;
        File clearFile = null;
        try {
            encFile = new File(tmpFileName + ".pgp");
            // Clears any leftover file under the encrypted name before the download writes to it.
            encFile.delete();

            clearFile = new File(tmpFileName);
            clearFile.createNewFile();// create an empty clear file that will get filled when receiving the response file
            logReceive = false;
            res = receiveResponse(responseType, securityManager, encFile, clearFile);
        }
        catch (java.io.IOException e){
            // Only the clear file needs removing here; the encrypted file is removed by the
            // finally block.
            clearFile.delete();
            throw this.makeError(DispatcherIF.Error.UNKNOWN_ERROR, "Failed to create file.", e);
        } catch (DispatcherException e) {
            clearFile.delete();
            encFile.delete();
            throw e;
        } finally {
            // The encrypted download is always removed, so only the decrypted clear file is left
            // for the caller.
            if (encFile != null) encFile.delete();
            // Cleans up a key file only when the caller's manager is marked modified; the
            // delegated call cleans up its own copy.
            this.deleteTempKeyFile(securityManager.isModified(), securityManager.getRSAMerchantPrivateKey());
        }

        // delete empty clear file since no response was received
        if(res == null && clearFile !=null){
            clearFile.delete();
        }

        // nothing to process
        if (res == null) {
            return null;
        }


		//-- close the response.
		String batchName = null;
        try
        {
			// The batch name is read before close, and a SubmissionException from it is wrapped in
			// a DispatcherException.
			batchName = res.getName();
        }
        catch (SubmissionException e)
        {
            throw new DispatcherException(e);
        }
        res.close();

        // The returned descriptor replaces the one from createResponseDescriptor and is built from
        // its file name, SFTP name and response type, plus the caller's AES password and the batch
        // name read above.
        res = this.buildResponseDescriptor(res.getFileName(), res.getSFTPFilename(),
                securityManager.getAESPassword(), res.getResponseType(), batchName);

        info("The response file has been received. Filename = ", res.getFileName(),
            " [SFTP Name=", res.getSFTPFilename() + "]");

        logReceive = true;
		return res;
    }

    /**
     * Downloads one server file into encFile, decrypts it into clearFile and returns a descriptor
     * over the clear file, or null when no file was received. INVALID_RESPONSE_TYPE errors are
     * logged and rethrown with the response type added to the message, other DispatcherExceptions
     * pass through unchanged, and any other exception becomes UNKNOWN_ERROR.
     */
    synchronized public ResponseDescriptorIF receiveResponse(String responseType, SFTPSecurityManagerIF secMgr, File encFile,
                                                             File clearFile) throws DispatcherException {

        SFTPSecurityManagerIF newSecMngr = setRSAMerchantPrivateKey(secMgr);
        newSecMngr.setSecurityManagerProtocol(MODULE);

        // The writer is bound to encFile and tagged with the response type, and the download goes
        // through it.
        FileWriterIF fileWriter = factory.makeTextFileWriter(encFile, responseType);

        fileWriter.setSecurityManager(newSecMngr);

        this.logSecurityManager(newSecMngr);

        try {
            try {

                debug("Receiving response to \"", fileWriter.getFileName(), "\".");


                //-- get the List of files to get and receive each one
                if (receiveFile(fileWriter, null,MODULE) == 0) {

                    // Handle no file found to process
                    return null;
                }

                ResponseDescriptorIF response = createResponseDescriptor(encFile, clearFile, newSecMngr);

                // The SFTP name recorded by the writer during the download is stored on the
                // descriptor through the factory.
                factory.setSFTPFileName(response, fileWriter.getSFTPFilename());

                // Skipped when called from the two-argument overload, which logs its own message
                // after rebuilding the descriptor.
                if (logReceive) {
                    info("The response file has been received. Filename = ", response.getFileName(),
                            " [SFTP Name=", response.getSFTPFilename() + "]");
                }

                return response;
            } catch (DispatcherException e) {
                if (e.getError().equals(DispatcherIF.Error.INVALID_RESPONSE_TYPE)) {
                    String error = Utils.concat(e.getMessage(), ", Response Type: ", responseType);
                    this.getLogger().error(error, e);
                    throw new DispatcherException(e.getError(), error, e);
                } else {
                    throw e;
                }
            } catch (Exception e) {
                // Non-dispatcher failures, such as runtime errors from the filer layer, are
                // wrapped so callers only see DispatcherException.
                throw this.makeError(DispatcherIF.Error.UNKNOWN_ERROR, e.getMessage(), e);
            }
        } finally {
            this.deleteTempKeyFile(newSecMngr.isModified(), newSecMngr.getRSAMerchantPrivateKey());
        }

    }

    /**
     * Downloads a net-connect error file and parses it into a response, returning null when the
     * server had no file. A null encFile makes a temporary target that is deleted in finally; a
     * caller-supplied file is kept.
     */
    synchronized public ResponseIF receiveNetConnectError(SFTPSecurityManagerIF secMgr, File encFile) throws DispatcherException
	{
        ResponseIF response = null;
        boolean deleteFileWhenDone = false;

        // A null manager is rejected up front with INVALID_PARAMETER, before any file or key is
        // touched.
        if (secMgr == null) {
			String error = "The supplied SecurityManager is null.";
			throw this.makeError(
				DispatcherIF.Error.INVALID_PARAMETER,
				error);
		}

        FileWriterIF fileWriter = null;
        if (encFile == null) {
            FileWrapperIF fileMgr = factory.makeFileWrapper();
            String tmpFileName = fileMgr.createTempFileName("rec", ".response", 1);
            encFile = new File(tmpFileName);
            deleteFileWhenDone = true;
        }

		//-- file writer to receive the Net Connect Error response
        fileWriter = factory.makeTextFileWriter(encFile, "Error");
        SFTPSecurityManagerIF newSecMngr = setRSAMerchantPrivateKey(secMgr);
        newSecMngr.setSecurityManagerProtocol(MODULE);
        fileWriter.setSecurityManager(newSecMngr);


		//-- receive the error file.
        try {
			debug("Receiving NetConnect Error to \"",
				   encFile.getAbsolutePath(), "\".");

            this.logSecurityManager(newSecMngr);

            //-- get the List of files to get and receive each one
            if (receiveFile(fileWriter, null,MODULE) == 0) {
				return response;
			}


			info("The error response file has been received. Filename = ",
				   fileWriter.getFileName());

            // Passes false because this method does its own closing and deleting in the finally
            // block below.
            response = createNetConnectError(newSecMngr, fileWriter, false);
	    } finally {
            // A close failure is ignored so the key file and temporary file cleanup that follows
            // still runs.
            try { fileWriter.close(); }
            catch (FilerException fex) { /*noop*/ }
            this.deleteTempKeyFile(newSecMngr.isModified(), newSecMngr.getRSAMerchantPrivateKey());
            if (deleteFileWhenDone && encFile != null) encFile.delete();
        }

		//-- return the response.
		return response;
	}

    /**
     * Decrypts encFile into clearFile with the PGP merchant key and builds a descriptor over the
     * clear file that carries the AES password.
     */
    public ResponseDescriptorIF createResponseDescriptor(File encFile, File clearFile,
                                                         SFTPSecurityManagerIF secMgr) throws DispatcherException {

        // The key path change below happens on this copy only, so the caller's manager keeps its
        // original key setting.
        SFTPSecurityManagerIF newSecMngr = new SecurityManager(secMgr.toManager()); // have to new this up to not modify the original secMgr.

        String pgpKeyAsFile = this.utils.getKeyPath(newSecMngr.getPGPMerchantPrivateKey(), "PGP Merchant Private Key", false);
        newSecMngr.setPGPMerchantPrivateKey(pgpKeyAsFile);

        //-- setup the FileConverterIF to process the response
        FileConverterIF fileProcessor = factory.makeFileConverter(secMgr);

        try {
            debug("Decrypting the response file \"", encFile.getAbsolutePath(), "\".");
            File pgpKeyFile = new File(pgpKeyAsFile);
            // The converter is made from the original manager, and the key is passed separately as
            // a file built from the resolved path.
            fileProcessor.convertFrom(encFile, clearFile, pgpKeyFile);
        }
        catch (FilerException e)
        {
            // Decryption failures are wrapped in a DispatcherException, and no descriptor is
            // built.
            throw new DispatcherException(e);
        }

        debug("The encrypted file is \"", clearFile.getAbsolutePath(), "\".");
        String password = newSecMngr.getAESPassword();


        //-- pass the clear file into the normal response descriptor logic.
        ResponseDescriptorIF response = factory.makeResponseDescriptor(clearFile, password,
                MODULE);


        //-- return the response
        return (response);
    }

    public ResponseIF createNetConnectError(SFTPSecurityManagerIF secMgr, File encFile) throws DispatcherException {
        // Deletes encFile after parsing.
        return createNetConnectError(secMgr, encFile, true);
    }
    /**
     * Opens encFile through a text writer and hands it to the private parser, which expects an
     * already open writer. encFile is deleted afterwards only when deleteFileWhenDone is true.
     */
    public ResponseIF createNetConnectError(SFTPSecurityManagerIF secMgr, File encFile, boolean deleteFileWhenDone) throws DispatcherException {

        FileWriterIF writer = factory.makeTextFileWriter(encFile, "Error");
        // An open failure is ignored here.
        try { writer.openFile(encFile, null, false); }
        catch(FilerException fex) { /*noop*/}

        try {
            return createNetConnectError(secMgr, writer, deleteFileWhenDone);
        } finally {
            // A close failure is ignored so the file is still deleted when that was asked for.
            try { writer.close(); }
            catch (FilerException fex) { /*noop*/ }
            if (deleteFileWhenDone) encFile.delete();
        }
    }


    /**
     * Deletes one file from the SFTP server and returns the comm manager's status; a comm failure
     * is logged as a warning and reported as false instead of thrown. The protocol is set on the
     * caller's manager itself, before the copy is made.
     */
    public boolean deleteServerFile(String filename, SFTPSecurityManagerIF secMgr) throws DispatcherException {
        secMgr.setSecurityManagerProtocol(MODULE);

        if (filename == null) {
            // The null check runs before the manager copy is made, so no temporary key file can be
            // left behind by this error.
            throw this.makeError(DispatcherIF.Error.INVALID_FILE_NAME, "The file name is null.", false);
        }

        SFTPSecurityManagerIF newSecMngr = setRSAMerchantPrivateKey(secMgr);
        try {

            String pgpKeyAsFile = this.utils.getKeyPath(newSecMngr.getPGPMerchantPrivateKey(), "PGP Merchant Private Key", false);
            newSecMngr.setPGPMerchantPrivateKey(pgpKeyAsFile);

            this.logSecurityManager(newSecMngr);

            boolean deleteStatus = false;
            try {
                deleteStatus = factory.getBatchCommManager().deleteFromServer(newSecMngr, filename, MODULE);
            } catch (CommException ce) {
                this.warn("Failed to delete file from server (", ce.getMessage(), ")");
                deleteStatus = false;
            }

            return deleteStatus;
        } finally {
            this.deleteTempKeyFile(newSecMngr.isModified(), newSecMngr.getRSAMerchantPrivateKey());
        }
    }

    /**
     * Encrypts a submission under a unique server file name and returns that path, so the caller
     * can upload it by other means. The caller's manager gets the SFTP protocol set on it
     * directly, and only the second reader is closed in the finally block.
     */
    public String getFileToSendManually(SubmissionDescriptorIF submissionIn, SFTPSecurityManagerIF secMgr) throws DispatcherException {
        String INFilename = submissionIn.getFileName();
        String name = submissionIn.getName();

        FileReaderIF fileReader;
        fileReader = factory.makeFileReader(INFilename, submissionIn.getPassword(), name);
        secMgr.setSecurityManagerProtocol(MODULE);
        fileReader.setSecurityManager(secMgr);

        FileConverterIF fileConverter;
        String outFilename;


        try
        {
            SubmissionDescriptorExIF submission = factory.submissionToEx(submissionIn);
            // The first reader is consumed by the version check; a new reader is made for the
            // encryption.
            setVersionForBatch(submission, MODULE, fileReader);

            fileReader = factory.makeFileReader(INFilename, submissionIn.getPassword(), name);

            // The name comes from the configuration, the PID and the submission name; null means
            // no unique name could be made, which is reported as FILE_CREATION_FAILURE along with
            // the PID used.
            outFilename = Utils.getUniqueFileName(this.getConfig(), secMgr.getPID(), name);
            if(outFilename == null)
            {
                StringBuffer sb = new StringBuffer();
                sb.append("getFileToSendManually failed to create a unique server filename. ");
                sb.append("Verify that your PID is correctly configured in SFTPBatchConfig.xml or your SecurityManager (PID=");
                sb.append( secMgr.getPID());
                sb.append(").");

                throw this.makeError(DispatcherIF.Error.FILE_CREATION_FAILURE, sb.toString());
            }
            String path = FileName.getPath(INFilename);
            // When the input name has a directory part, the output is placed in that directory,
            // joined with a slash; with no directory part the bare unique name is used.
            if(path != null && path.length() > 0)
                outFilename = Utils.concat(path, "/", outFilename);

            try
            {
                //-- encrypt the clear file using PGP
                fileConverter = factory.makeFileConverter(secMgr);
                // The encrypted output is written to outFilename, which is then returned.
                fileConverter.convertTo(fileReader, outFilename);
            }
            catch (FilerException ex)
            {
                String message = "File conversion failed. Make sure that your passwords and keys are correct in your SecurityManager";
                // Conversion failures are wrapped with a hint to check the passwords and keys.
                throw new DispatcherException(ex, message);
            }
            return outFilename;
        } finally {

            //-- clean up
            fileReader.close();
        }
    }
    /**
     * Decrypts the opened error file to text and reads the error delimiter from the SFTP batch
     * configuration. Each usable line becomes a map entry, and the map is converted to an XML
     * Document and then to a response. The map always holds SFTPFile_ID, and deleteFileWhenDone is
     * not read here.
     */
    private ResponseIF createNetConnectError(SFTPSecurityManagerIF secMgr, FileWriterIF fileWriter,
                                             boolean deleteFileWhenDone) throws DispatcherException {

        //-- get an error response
        ResponseIF response = null;


        this.debug("Processing CreateNetConnectError");
        // The PGP key path is resolved on this copy, so the caller's manager is left unchanged.
        SFTPSecurityManagerIF newSecMngr = factory.makeSFTPSecurityManager(secMgr);

        String pgpKeyAsFile = this.utils.getKeyPath(newSecMngr.getPGPMerchantPrivateKey(), "PGP Merchant Private Key", false);
        newSecMngr.setPGPMerchantPrivateKey(pgpKeyAsFile);

        fileWriter.setSecurityManager(newSecMngr);

        ConverterManagerIF converter = factory.makeConverterMgr(MODULE, NetMode.INTERNET);

        //File is already open
        this.debug("Received PGP error file \"", fileWriter.getFileName(), "\".");
        //-- setup the FileConverterIF to process the response
        String clearFilename = null;
        String clearText = null;
        FileConverterIF fileProcessor = factory.makeFileConverter(secMgr);
        //-- decrypt the PGP file
        try
        {
              // The decrypted content comes back as a single string.
              clearText = fileProcessor.convertErrorFrom(fileWriter.getFile(), new File(pgpKeyAsFile));
        }
        catch (FilerException fe)
        {
            // Any decryption failure is reported as DECRYPTION_FAILURE, before the configuration
            // is read.
            throw this.makeError(DispatcherIF.Error.DECRYPTION_FAILURE,
                                  fe.getMessage(), fe);
        }

        this.debug("Decrypted file: \"", clearFilename, "\".");


		//-- get the field delimiter
		String delimiter = null;

        try
        {
			// A ConfiguratorException becomes INITIALIZATION_ERROR, and a missing delimiter
			// becomes INVALID_DELIMITER, so parsing never runs without one.
			delimiter = factory.getConfigurator().getSFTPBatch().getErrorDelimiter();
		}
        catch (ConfiguratorException fe)
        {
            throw new DispatcherException(DispatcherIF.Error.INITIALIZATION_ERROR, fe.getMessage(), fe);
		}
        if (delimiter == null)
		{
			String error = "The field delimiter could not be found in SFTPBatchConfig.xml.";
			throw this.makeError(
				DispatcherIF.Error.INVALID_DELIMITER,
				error);
		}


		//-- build the map

        String sftpFileName = fileWriter.getSFTPFilename();
        if (sftpFileName == null)
		{
			sftpFileName = clearFilename;
		}


		StringMapIF map = new StringMap();
        map.put("SFTPFile_ID", sftpFileName);

        // Lines are split on newline only; a trailing carriage return is removed by the trim on
        // each line.
        String[] errorStrings = clearText.split("\n");
		String[] keyValue = null;
		String kvs = null;
		for(int z=0; z<errorStrings.length; z++)
		{
            kvs = errorStrings[z].trim();

            // Blank lines and lines without the delimiter are skipped.
            if (kvs.indexOf(delimiter) == -1)
			{
				continue;
			}

            // The delimiter is quoted, so split treats it as plain text like indexOf above. Only
            // the first two parts are used, so text after a second delimiter is dropped.
            keyValue = kvs.split(Pattern.quote(delimiter));
			if (keyValue.length < 2)
			{
				continue;
			}
			// Example with delimiter ":": the line "Batch Status: [Rejected]" becomes key
			// "Batch_Status" and value "Rejected", since spaces in the key turn into underscores
			// and the brackets around the value are blanked and trimmed.
			keyValue[0] = keyValue[0].trim();
			keyValue[0] = keyValue[0].replaceAll(" ", "_");
			keyValue[1] = keyValue[1].replace('[', ' ');
			keyValue[1] = keyValue[1].replace(']', ' ');
			keyValue[1] = keyValue[1].trim();
            // Numbered lines such as "301: [Invalid PID]" go under the fixed keys Error_Code and
            // Error_Description, so when there are several numbered lines the last one is what the
            // map holds.
            if (Utils.isInteger(keyValue[0]))
			{
				map.put("Error_Code", keyValue[0]);
				map.put("Error_Description", keyValue[1]);
			}
			else
			{
				map.put(keyValue[0], keyValue[1]);
			}
		}


		//-- get the XML
		Document doc = null;
		try
		{
			// The converter was made for the SFTP batch module in INTERNET net mode, and its XML
			// output is the body of the response.
			doc = converter.convertResponse(map);
		}
		catch (ConverterException fe)
		{
            throw this.makeError(fe);
        }

		//-- build the Response
		try
		{
			// The response is built from the Document, two empty strings, and the duplicate-field
			// list taken from the same converter's arguments.
			response = factory.makeResponse(doc, "", "",
					converter.getConverterArgs().getDuplicateFields());
		}
		catch (ResponseException fe)
		{
        	throw this.makeError(
				DispatcherIF.Error.RESPONSE_FAILURE,
                "Failed to create the response.", fe);
		}

		return (response);
    }


    /**
     * Sets up the FileReaderIF for sending a file to an SFTPBatch server.
     *
     * @param fileReader the input FileReaderIF
     * @param manager the "request" SecurityManagerIF
     * @param submission the SubmissionDescriptorIF for this file
     * @param newSFTPFileName the file the PGP encrypted output is written to
     * @return the FileReaderIF after any processing
     */
    private FileReaderIF prepForSendingSFTPBatch(FileReaderIF fileReader,
                                                 SFTPSecurityManagerIF manager, SubmissionDescriptorExIF submission,
                                                 File newSFTPFileName) throws DispatcherException
    {
        //-- encrypt the clear file using PGP
        try
        {
            // The converter is built from the manager passed in, and the encrypted output goes to
            // newSFTPFileName; the clear reader is closed in finally whether or not encryption
            // succeeds.
            FileConverterIF fileProcessor = factory.makeFileConverter(manager);
            fileProcessor.convertTo(fileReader, newSFTPFileName, null);
        }
        catch (FilerException e)
        {
            throw new DispatcherException(e);
        } finally {
            //-- clean up
            fileReader.close();
        }

        // The PGP key is resolved only after encryption and written back to the manager passed in,
        // so the returned reader carries the resolved path.
        String keyPath = this.utils.getKeyPath(manager.getPGPMerchantPrivateKey(), "PGP Merchant Private Key", false);
        manager.setPGPMerchantPrivateKey(keyPath);
        //-- open the newly created PGPFile
        FileReaderIF newFileReader =
                factory.makeTextFileReader(newSFTPFileName,
                        submission.getName());
        newFileReader.setSecurityManager(manager);


        return newFileReader;

    }

    // Returns a copy with all RSAMerchantKeys set from in stream
    private SFTPSecurityManagerIF setRSAMerchantPrivateKey(SFTPSecurityManagerIF secMgr) throws DispatcherException {
        // Later changes apply only to this factory-made copy, so the caller's manager keeps its
        // original RSA key value.
        SFTPSecurityManagerIF newSecMngr = factory.makeSFTPSecurityManager(secMgr);

        FileWrapperIF fileMgr = this.factory.makeFileWrapper();
        // Element 0 is the key path the copy uses, and element 1 set to "true" marks it as a
        // temporary file; deleteTempKeyFile later reads that flag to decide whether to delete the
        // path.
        String[] path = fileMgr.getPathFromInputStream(newSecMngr.getRSAMerchantPrivateKey(), this);
        newSecMngr.setModified(path[1].equals("true"));
        newSecMngr.setRSAMerchantPrivateKey(path[0]);

        return newSecMngr;
    }

    /**
     * Returns at once for an unmodified manager, so a caller's own key file is never deleted.
     */
    private void deleteTempKeyFile(boolean isModified, String tmpKeyFile) {
        if (!isModified) {
            return;
        }

        try {
            FileWrapperIF fw =
                    this.factory.makeFileWrapper(tmpKeyFile);

            fw.delete();
        } catch (Exception e) {
            this.warn("Failed to delete temp file \"", tmpKeyFile, "\".");
        }
    }


    private void logSecurityManager(SFTPSecurityManagerIF secMgr) throws DispatcherException {

        Logger logger = this.factory.getEngineLogger();
        // Writes nothing unless the manager asks for debug-file logging and the engine logger has
        // debug enabled; building the text is skipped otherwise.
        if (!secMgr.logToDebugFile() || !logger.isDebugEnabled()) {
            return;
        }

        StringBuffer sb = new StringBuffer();
        sb.append("SecurityManager data is: ").append(this.newline);

        sb.append(this.makeNameValuePairString("\tUserName", secMgr.getUserName()));
        // Passwords and pass phrases go through maskSecret, while key paths, user names, the PID
        // and fingerprints are logged as they are stored.
        sb.append(this.makeNameValuePairString("\tAESPassword", maskSecret(secMgr.getAESPassword())));
        sb.append(this.makeNameValuePairString("\tPGPMerchantPrivateKey", secMgr.getPGPMerchantPrivateKey()));
        sb.append(this.makeNameValuePairString("\tPGPMerchantPassPhrase", maskSecret(secMgr.getPGPMerchantPassPhrase())));
        sb.append(this.makeNameValuePairString("\tPGPTeltavelPublicKey", secMgr.getPGPTeltavelPublicKey()));
        sb.append(this.makeNameValuePairString("\tPID", secMgr.getPID()));
        sb.append(this.makeNameValuePairString("\tPrimaryFingerPrint", secMgr.getPrimaryFingerPrint()));
        sb.append(this.makeNameValuePairString("\tSecondaryFingerPrint", secMgr.getSecondaryFingerPrint()));
        sb.append(this.makeNameValuePairString("\tProxyUserName", secMgr.getProxyUserName()));
        sb.append(this.makeNameValuePairString("\tProxyPassword", maskSecret(secMgr.getProxyPassword())));
        sb.append(this.makeNameValuePairString("\tRSAMerchantPrivateKey", secMgr.getRSAMerchantPrivateKey()));
        sb.append(this.makeNameValuePairString("\tRSAMerchantPassPhrase", maskSecret(secMgr.getRSAMerchantPassPhrase())));


        // Debug is enabled if we reach here.
        logger.debug(sb.toString());
    }

    // Keeps passwords and pass phrases out of the log while still showing whether they are set.
    private static String maskSecret(String value) {
        // Every non-null secret shows as the same eight asterisks, so the log reveals neither its
        // content nor its length.
        return value == null ? null : "********";
    }

}
