package com.teltavel.sdk.framework;

import com.teltavel.sdk.comm.CommException;
import com.teltavel.sdk.comm.CommIF;
import com.teltavel.sdk.converter.ConverterArgs;
import com.teltavel.sdk.converter.ConverterManagerIF;
import com.teltavel.sdk.filer.FileConverterIF;
import com.teltavel.sdk.filer.FileHeader;
import com.teltavel.sdk.filer.FileReaderIF;
import com.teltavel.sdk.filer.FileWriterIF;
import com.teltavel.sdk.filer.FilerException;
import com.teltavel.sdk.framework.exceptions.DispatcherException;
import com.teltavel.sdk.framework.exceptions.RequestException;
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

import org.apache.log4j.Logger;

/**
 * Batch processor for the TCP batch module: sends batch submissions and
 * receives batch responses.
 */
public class TCPBatchProcessor extends DispatcherBase implements
      BatchProcessorIF {

   public TCPBatchProcessor() throws DispatcherException {
      this(new DispatcherFactory());
   }

   /**
    * The constructor
    * @param factory for the BatchProcessorIF class.
    */
   public TCPBatchProcessor(DispatcherFactoryIF factory) throws
         DispatcherException {
      this.factory = factory;
      engineLogger = factory.getEngineLogger();
      utils = factory.makeUtilsWrapper();

      // Every factory call and every notSupported message in this class uses TCP_BATCH.
      batchModule = CommIF.Module.TCP_BATCH;
   }

   /**
    * Not supported on this platform; always throws a DispatcherException.
    */
   public ResponseIF createNetConnectError(SFTPSecurityManagerIF security,
                                           File pgpFileToDecrypt) throws
         DispatcherException {
      throw notSupported("createErrorResponse", batchModule);
   }

   /**
    * Not supported on this platform; always throws a DispatcherException.
    */
   public ResponseIF createNetConnectError(SFTPSecurityManagerIF security,
                                           File pgpFileToDecrypt,
                                           boolean deleteFileAfter) throws
         DispatcherException {
      throw notSupported("createErrorResponse", batchModule);
   }

   /**
    * Create a response descriptor using the existing response file,
    * conversion file and a SFTP security manager
    * @param responseFile input parameter which stores the merchant's
    * response
    * @param convertedFile input parameter, the converted response file
    * @return the response descriptor
    */
   public ResponseDescriptorIF createResponseDescriptor(File responseFile,
         File convertedFile, SFTPSecurityManagerIF security) throws
         DispatcherException {
      // Works on a copy, so rewriting the key to a resolved path does not change the caller's
      // security object. toManager() must yield a SecurityManager for the copy constructor's cast.
      TCPSecurityManagerIF tcpSecurity = new SecurityManager(security.
            toManager());
      String keyPath = null;
      try {
         keyPath = utils.getKeyPath(tcpSecurity.getPGPMerchantPrivateKey(),
                                    "PGP Merchant Private Key", true);
         tcpSecurity.setPGPMerchantPrivateKey(keyPath);
      }
      catch (DispatcherException de) {
         // The error is logged here and then rethrown unchanged.
         getLogger().error(de.getMessage(), de);
         throw de;
      }

      // The converter is built from the caller's security, not the copy, so the resolved key path
      // reaches it only through the key file argument below.
      FileConverterIF fc = factory.makeFileConverter(security);
      try {
         debug("Decrypting the response file \"", responseFile.getAbsolutePath(),
               "\".");

         // With no key path, null is passed and the converter picks the key itself.
         if (keyPath != null) {
            File newKeyFile = new File(keyPath);
            fc.convertFrom(responseFile, convertedFile, newKeyFile);
         }
         else {
            // let the converter figure it out
            fc.convertFrom(responseFile, convertedFile, null);
         }
      }
      catch (FilerException fe) {
         throw new DispatcherException(fe);
      }

      debug("The encrypted file is \"", convertedFile.getAbsolutePath(), "\".");
      // The copy has the caller's AES password, including one set by receiveResponse just before
      // this call.
      String aesPassword = tcpSecurity.getAESPassword();

      return factory.makeResponseDescriptor(convertedFile, aesPassword,
                                            batchModule);
   }

   /**
    * Not supported on this platform; always throws a DispatcherException.
    */
   public boolean deleteServerFile(String filename,
                                   SFTPSecurityManagerIF security) throws
         DispatcherException {
      throw notSupported("deleteServerFile", batchModule);
   }

   /**
    * Not supported on this platform; always throws a DispatcherException.
    */
   public String getFileToSendManually(SubmissionDescriptorIF submission,
                                       SFTPSecurityManagerIF security) throws
         DispatcherException {
      throw notSupported("getFileToSendManually", batchModule);
   }

   /**
    * Not supported on this platform; always throws a DispatcherException.
    */
   public ResponseIF receiveNetConnectError(SFTPSecurityManagerIF security,
                                            File decryptedFile) throws
         DispatcherException {
      throw notSupported("receiveErrorResponse", batchModule);
   }

   /**
    * Not supported on this platform; always throws a DispatcherException.
    */
   public ResponseDescriptorIF receiveResponse(String batchName,
         SFTPSecurityManagerIF security) throws DispatcherException {
      throw notSupported("receiveErrorResponse", batchModule);
   }

   /**
    * Receives ResponseDescriptor from this platform.
    *
    * <p>Call the <code>Dispatcher.close()</code> after you are done with the
    * returned file.</p>
    * @param secure a valid SFTPSecurityManagerIF instance
    * @return a valid ResponseDescriptor instance
    * @throws DispatcherException if the response cannot be received
    */
   public synchronized ResponseDescriptorIF receiveResponse(SFTPSecurityManagerIF secure) throws
         DispatcherException {

      String template = factory.getConfigurator().getSpecialTemplateNames().getRFR();
      RequestIF rfr = super.createRequestFromHeaderInfo("RFR", template, batchModule);

      // Cast to the TCP interface; a security object that does not implement it fails here.
      return receiveResponse(rfr, secure.getAESPassword(), (TCPSecurityManagerIF)
                             secure);
   }

   /**
    * Not supported on this platform; always throws a DispatcherException.
    */
   public ResponseDescriptorIF receiveResponse(String batchName,
                                               SFTPSecurityManagerIF security,
                                               File encryptedFile,
                                               File decryptedFile) throws
         DispatcherException {
      throw notSupported("receiveResponse", batchModule);
   }

   /**
    * Receives ResponseDescriptor from this platform
    * @param rfr a valid instance of RequestIF containing an RFR request
    * generated from the template RFR.tem
    * @param password the password for encrypting/decrypting the response
    * return a valid ResponseDescriptor instance containing the response
    * @throws DispatcherException if the response cannot be received
    */
   public synchronized ResponseDescriptorIF receiveResponse(RequestIF rfr, String password, TCPSecurityManagerIF security) throws
        DispatcherException {
      ResponseDescriptorIF response = null;
      FileWrapperIF fileWrapper = factory.makeFileWrapper();
      // A temporary file is created up front, so the overload below takes its branch for a file
      // supplied by the caller.
      File file = fileWrapper.createTempFile("rec", ".response", 1);
      logSecurityManager(security);
      response = receiveResponse(rfr, password, file, security);
      // Null means no file was available for download.
      if (response == null) {
         return(null);
      }

      // Now run the special ResponseDescriptor construction which does not
      // reference the original response but instead creates a new temporary
      // ResponseDescriptor which lives on top of the original file.
      String batchName = null;
      try {
         // The name is read before close, and the close happens before the descriptor is rebuilt
         // from the same file name.
         batchName = response.getName();
      }
      catch (SubmissionException se) {
    	 throw new DispatcherException(se);
      }
      response.close();
      response = this.buildResponseDescriptor(response.getFileName(), null,
                                              password, response.getResponseType(),
                                              batchName);

      return(response);
   }

   /**
    * Receives ResponseDescriptor from this platform.
    * If password is not null, the response will be encrypted/decrypted
    * using that password.
    * @param rfr a valid instance of RequestIF containing an RFR request
    * generated from the template RFR.tem
    * return a valid ResponseDescriptor instance containing the response
    * @throws DispatcherException if the response cannot be received
    */
   public synchronized ResponseDescriptorIF receiveResponse(RequestIF rfr, String password,
                                               File file,
                                               TCPSecurityManagerIF security) throws
         DispatcherException {
      String rspFilename = null;
      File aesFile = null;
      ResponseDescriptorIF response = null;
      FileWriterIF fw = null;
      // The security manager is attached before conversion so the converted request is built with
      // it.
      rfr.setSecurityManager(security);
      try {
         ConverterManagerIF converterMgr = factory.makeConverterMgr(batchModule,
               NetMode.INTRANET);
         ConverterArgs converterArgs = converterMgr.convertRequest(rfr, false);

         FileHeader fileHeader = new FileHeader();
         fileHeader.setBatchClosed(false);
         fileHeader.setRecordDelimiter(converterArgs.getRecordDelimiter());
         fileHeader.setFormatName(converterArgs.getFormat());
         fileHeader.setFieldDelimiter(converterArgs.getFieldDelimiter());
         fileHeader.setLineLength(converterMgr.getRecordLength());

         StringBuffer bufferedData = new StringBuffer(converterArgs.getRequest());
         // The bytes sent are the converted request followed by the file terminator.
         bufferedData.append(converterArgs.getFileTerminator());

         fw = factory.makeFileWriter(batchModule, NetMode.INTRANET);
         // Without a file, a generated temporary name is used. That name is what the error paths
         // delete and what buildResponseDescriptor opens.
         if (file == null) {
            FileWrapperIF fileWrapper = factory.makeFileWrapper();
            rspFilename = fileWrapper.createTempFileName("rec", ".response", 1);
            fw.createFile(rspFilename, password, fileHeader);
         }
         else {
            fw.createFile(file, password, fileHeader);
         }

         logSecurityManager(security);
         this.receiveFile(fw, bufferedData.toString().getBytes(), batchModule);
         fw.close();
         if (fw.hasNoData()) {
            // Returns null here, since response has not been assigned yet. The empty download
            // target is deleted.
            engineLogger.info("No file is available for download.");
            deleteFile(file, rspFilename);
            return response;
         }

         // PGP responses are decrypted into a second temporary file. The raw download is deleted
         // in the finally, whether or not decryption succeeds.
         if (fw.getFormatName().equals("TCPPGP")) {
            try {
               FileWrapperIF fileWrapper = factory.makeFileWrapper();
               String tmpFileName = fileWrapper.createTempFileName("rec",
                     ".response", 1);
               aesFile = new File(tmpFileName);
               aesFile.createNewFile();
               if (password != null) {
                  // A non-null password overwrites the AES password on the caller's security
                  // object, and createResponseDescriptor then reads it from its copy.
                  security.setAESPassword(password);
               }
               response = this.createResponseDescriptor(fw.getFile(), aesFile,
                     (SFTPSecurityManagerIF) security);
            }
            finally {
               if (fw != null) {
                  deleteFile(null, fw.getFileName());
               }
            }
         }
         else {
            // For other formats the downloaded file is wrapped directly, with no decryption step.
            if (file != null) {
               response = factory.makeResponseDescriptor(file, password,
                     batchModule);
            }
            else {
               response = this.buildResponseDescriptor(rspFilename, null,
                     password, fw.getResponseType(), null);
            }
         }
      }
      catch (DispatcherException de) {
         // Every failure path passes the download target (the given file or the generated name) to
         // deleteFile before throwing. DispatcherException propagates unchanged, and other
         // exceptions are wrapped.
         deleteFile(file, rspFilename);
         throw de;
      }
      catch (RequestException re) {
         deleteFile(file, rspFilename);
         throw makeError(re);
      }
      catch (Exception e) {
         deleteFile(file, rspFilename);
         throw makeError(DispatcherIF.Error.UNKNOWN_ERROR,
                         e.getMessage(), e);
      }

      return response;
   }

   /**
    * Sends the request file to Teltavel.
    * @param submission a valid SubmissionDescriptorIF
    * @param security a valid instance of SFTPSecurityManagerIF
    * @param newFile not used by this implementation
    * @throws DispatcherException wrapper for CommException
    */
   public synchronized void sendSubmission(SubmissionDescriptorIF submission,
         SFTPSecurityManagerIF security, File newFile) throws DispatcherException {

      // The submission is closed before its file is opened for reading.
      submission.close();

      SubmissionDescriptorExIF subEx = factory.submissionToEx(submission);

      FileReaderIF fr = factory.makeFileReader(subEx.getFile(),
                                               subEx.getPassword(), subEx.getName());
      setVersionForBatch(subEx, batchModule, fr);
      // setVersionForBatch uses the first reader, and a fresh reader is created for the actual
      // send.
      fr = factory.makeFileReader(subEx.getFile(), subEx.getPassword(), subEx.getName());
	  logSecurityManager(security);

	   try {
         String batchName = fr.getFileName();
         info("Sending batch submission \"", batchName, "\".");
         factory.getBatchCommManager().sendFile(fr, batchModule);
         info("Submission sent. Submission = ", batchName);
         info("File sent: "+fr.getFilePath());
	   }
	   catch (CommException ce) {
		   // Communication failures reach callers as DispatcherException, and the reader is closed
		   // on every path.
		   throw makeError(ce);
	   }
	   finally {
         debug("Leaving sendSubmission");
         fr.close();
	   }
   }

	/**
	 * Hides a secret value in log output; null stays null.
	 */
	private static String maskSecret(String value) {
		// Every non-null value becomes the same fixed mask, so its length is not shown; null stays
		// null, so the log still shows whether a value was set.
		return value == null ? null : "********";
	}
   
	/**
	 * This method dumps the security manager settings to the engine debug log
	 * @param security the security manager to log
	 */
	private void logSecurityManager(SFTPSecurityManagerIF security) throws DispatcherException {
		Logger engineLogger = factory.getEngineLogger();

		// Output is written only when the security object opts in and debug logging is enabled.
		if (security.logToDebugFile() && engineLogger.isDebugEnabled()) {
			// Dump the SecurityManager to the debug file
			StringBuffer s = new StringBuffer("SecurityManager data is: ");
			s.append(newline);
			s.append(makeNameValuePairString("\tUserName",
					security.getUserName()));
			s.append(makeNameValuePairString("\tAESPassword",
					maskSecret(security.getAESPassword())));
			s.append(makeNameValuePairString("\tPGPMerchantPrivateKey",
					security.getPGPMerchantPrivateKey()));
			s.append(makeNameValuePairString("\tPGPMerchantPassPhrase",
					maskSecret(security.getPGPMerchantPassPhrase())));
			s.append(makeNameValuePairString("\tPGPTeltavelPublicKey",
					security.getPGPTeltavelPublicKey()));
			s.append(makeNameValuePairString("\tPID", security.getPID()));
			s.append(makeNameValuePairString("\tPrimaryFingerPrint",
					security.getPrimaryFingerPrint()));
			s.append(makeNameValuePairString("\tSecondaryFingerPrint",
					security.getSecondaryFingerPrint()));
			s.append(makeNameValuePairString("\tProxyUserName",
					security.getProxyUserName()));
			s.append(makeNameValuePairString("\tProxyPassword",
					maskSecret(security.getProxyPassword())));
			s.append(makeNameValuePairString("\tRSAMerchantPrivateKey",
					security.getRSAMerchantPrivateKey()));
			s.append(makeNameValuePairString("\tRSAMerchantPassPhrase",
					maskSecret(security.getRSAMerchantPassPhrase())));
			engineLogger.debug(s.toString());
		}
	}
    
	/**
	 * This method dumps the TCP security manager settings to the engine debug log
	 * @param security the security manager to log
	 */
	private void logSecurityManager(TCPSecurityManagerIF security) throws DispatcherException {
		// This overload logs only the AES and PGP fields. Overloads are chosen by the argument's
		// static type, so a variable typed as SecurityManager, which implements both interfaces,
		// would need a cast to pick one.
		Logger engineLogger = factory.getEngineLogger();

		if (security.logToDebugFile() && engineLogger.isDebugEnabled()) {
			// Dump the SecurityManager to the debug file
			StringBuffer s = new StringBuffer("SecurityManager data is: ");
			s.append(newline);
			s.append(makeNameValuePairString("\tAESPassword",
					maskSecret(security.getAESPassword())));
			s.append(makeNameValuePairString("\tPGPMerchantPrivateKey",
					security.getPGPMerchantPrivateKey()));
			s.append(makeNameValuePairString("\tPGPMerchantPassPhrase",
					maskSecret(security.getPGPMerchantPassPhrase())));
			s.append(makeNameValuePairString("\tPGPTeltavelPublicKey",
					security.getPGPTeltavelPublicKey()));
			engineLogger.debug(s.toString());
		}
	}
}
