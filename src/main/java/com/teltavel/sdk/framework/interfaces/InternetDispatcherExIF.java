package com.teltavel.sdk.framework.interfaces;

import com.teltavel.sdk.comm.CommIF;
import com.teltavel.sdk.configurator.ConfiguratorIF;
import com.teltavel.sdk.framework.ProtocolManager;
import com.teltavel.sdk.framework.exceptions.DispatcherException;

import java.io.File;

/**
 * File- and session-oriented dispatcher contract. Submissions and responses move as local files
 * through an SFTP security manager, and single call requests go over HTTPS. It does not extend
 * DispatcherIF. Methods with matching names, such as createSubmissionHeader, createRequest and
 * processRequest, are declared again here and take File arguments where DispatcherIF takes
 * strings. Overloads without a security manager argument leave the choice of session to the
 * implementation. Overloads with one use the manager passed by the caller. The two sendSubmission
 * overloads take their File and manager arguments in different orders, so callers must match the
 * order of the overload they call. deleteServerFile reports success as a boolean and signals
 * failure through DispatcherException. processRequest accepts exactly one call request per
 * invocation and yields one response for it.
 */
public interface InternetDispatcherExIF 
{

//	 File handling Interface Methods
	/**
	 * Creates an XmlSubmission Object for the specified format
	 * @param filePath		file to open
	 * @param typeCode		format type code
	 * @throws DispatcherException
	 */
	SubmissionDescriptorExIF getSubmission(File filePath, String typeCode) throws DispatcherException;

	/**
	 * Creates an XmlSubmission Object for the specified format
	 */
	SubmissionDescriptorIF getSubmission() ;

	/**
	 *  This method will send an RFR request to the TMS and  receive the response back into responseFile.
	 *  @param dispSecurityMgr
	 *  @param requestFileToSend
	 *  @param responseFileFromServer
	 *  @return ResponseDescriptor
	 */
	ResponseDescriptorIF receiveResponse(SFTPSecurityManagerIF dispSecurityMgr,
			                             File requestFileToSend,
			                             File responseFileFromServer) throws DispatcherException;

	/**
	 *  This method will send an RFR request to the TMS and  receive the response back into responseFile.
	 *  @param responseTypeCode
	 *  @param dispSecurityMgr
	 *  @param requestFileToSend
	 *  @param responseFileFromServer
	 *  @return ResponseDescriptor
	 */	
	ResponseDescriptorIF receiveResponse(String          responseTypeCode,
			                             SFTPSecurityManagerIF dispSecurityMgr,
			                             File            requestFileToSend,
			                             File            responseFileFromServer) throws DispatcherException;

	/**
	 * This method returns an instance of the appropriate response class for the type of errors received.
	 * @param securityMgr
	 * @param responseFileFromServer
	 * @throws DispatcherException
	 */
	ResponseIF receiveNetConnectError(SFTPSecurityManagerIF securityMgr,
                   File responseFileFromServer) throws DispatcherException;

	/**
	 * This method creates an instance of the appropriate response class and fills it with data as well as the error type
	 *  @param requestFile
	 *  @param responseFile
	 *  @param dispSecurityMgr
	 *  @return ResponseDescriptor
	 */
	ResponseDescriptorIF createResponseDescriptor(File requestFile,
			                                      File responseFile,
			                                      SFTPSecurityManagerIF dispSecurityMgr) throws DispatcherException;

	/**
	 * This method creates an instance of the appropriate response class and fills it with data as well as the error type
	 * @param submissionFile input file provided to dispatcher
	 * @param dispSecurityMgr contains the errorCode and error message
	 * @return Response instance of the response type
	 * @throws DispatcherException
	 */
	ResponseIF createNetConnectError(File submissionFile, SFTPSecurityManagerIF dispSecurityMgr) throws DispatcherException;

	/**
	 * This method creates an instance of the appropriate response class and fills it with data as well as the error type
	 * @param file input file provided to dispatcher
	 * @param protocolManager contains the errorCode and error message
	 * @return Response instance of the response type
	 * @throws DispatcherException
	 */
	ResponseIF createNetConnectError(File file, ProtocolManager protocolManager) throws DispatcherException;
	/**
	 * This method is designed to place a Submission into the secure buffer to be sent to the server.
	 * @param submissionDescriptor
	 * @param dispSecurityMgr
	 * @param localBackupCopy
	 */
	void sendSubmission(SubmissionDescriptorIF submissionDescriptor,
			            SFTPSecurityManagerIF      dispSecurityMgr ,
			            File localBackupCopy) throws DispatcherException;

	/**
	 * This method is designed to place files into the secure buffer to be sent to the ANET TMS
	 */
	void sendSubmission(File requestFileToSend,
			            File localBackupCopy,
			            SFTPSecurityManagerIF dispSecurityMgr) throws DispatcherException;
	/**
	 * This method will delete files that have been placed in the outbound region... this is necessary if the file needs to be replaced with an
	 * update just before sending it to ANET.<br><br><b>Note:</b>  Archived files are NOT deleted by this method, they will need to be removed manually by another process or the operations personnel.
	 */
	boolean deleteServerFile(String fileNameToDelete,
			                 SFTPSecurityManagerIF dispSecurityMgr) throws DispatcherException;

	/**
	 * This method will delete files that have been placed in the outbound region... this is necessary if the file needs to be replaced with an
	 * update just before sending it to ANET: <br>
	 *
	 * @param fileNameToDelete
	 * @return True if successful
	 */
	public boolean deleteServerFile(String fileNameToDelete) throws DispatcherException;

	/**
	 * This method will return the location of the file in the local file system.
	 *
	 * @param submissionDescriptor
	 * @param dispSecurityMgr
	 * @return The location of the file in the local file system
	 */
	String getFileToSendManually(SubmissionDescriptorIF submissionDescriptor,
			                     SFTPSecurityManagerIF dispSecurityMgr) throws DispatcherException;

	/**
	 * This method will return the location of the file in the local file system.
	 *
	 * @param submissionDescriptor the submission that needs to be processed
	 * @return The location of the file containing the SecureBuffer files in the local file system
	 */
	String getFileToSendManually(SubmissionDescriptorIF submissionDescriptor) throws DispatcherException;

	/**
	 * This method can be called to send a call request to the transaction management service.
	 * Note:  This method can only accept one call request at a time and will return a response from TMS for each one.<br>
	 * @param callRequest containing the complete call request to be sent to the transaction management service
	 * @param dispSecurityMgr used for opening a session to the transaction management service
	 * @return Response object for that call containing a collection of call response of one element.  
	 */
	public ResponseIF processRequest(RequestIF callRequest, HTTPSSecurityManagerIF dispSecurityMgr)throws DispatcherException;



	// File handling Interface Methods
	/**
	 * Creates an XmlSubmission Object for the specified format
	 * @param filePath		file to open
	 * @param typeCode		format type code
	 * @throws DispatcherException
	 */
	SubmissionDescriptorExIF openSubmission(File              filePath, 
							                String          typeCode) throws DispatcherException;

	/**
	 * Construct a Request Header
	 * @see com.teltavel.sdk.framework.interfaces.DispatcherIF#createSubmissionHeader(java.lang.String type)
	 * @param typeCode type of the Request Format expected 
	 * @return the desired Request Header 
	 * @exception DispatcherException
	 */
	RequestIF createSubmissionHeader(String typeCode) throws DispatcherException;


	/**
	 * This method will open an XML File for reading.   The file needs to be a proper XML document that matches the 
	 * structure for the format described in format registry.
	 * 
	 * Returns a response descriptor for the given filename. The file must have a valid proper xml structure
	 * @param filePath		file to open
	 * @param typeCode		format type code
	 * @throws DispatcherException
	 */
	ResponseDescriptorIF openDescriptor(File filePath,
	                                    String typeCode)  throws DispatcherException;

	/**
	 * This method should be used when communicating with the TMS or any other transport device.<br><br>
	 * **Note:  the requestType parameter should correspond to a request format contained in format registry
	 * @param typeCode requestType to be sent
	 * @return a new Request Object loaded with the all the necessary attributes in format registry
	 * @throws DispatcherException should there be a configuration missmatch this exception will be thrown giving a description of the error 
	 */
	RequestIF createRequest(String typeCode) throws DispatcherException;

	/**
	 * This method can be called to send a call request to the transaction management service.
	 * Note:  This method can only accept one call request at a time and will return a response from TMS for each one.<br>
	 * @param callRequest containing the complete call request to be sent to the transaction management service
	 * @return Response Object for that call containing a collection of call response of one element.  
	 * @throws DispatcherException - When problems occur while executing the call request, this exception is thrown
	 */	
	ResponseIF processRequest(RequestIF callRequest)throws DispatcherException;
	
	
	 /**
	 * This method removes the dispatcher instance from the internal instance list
	 * and frees up all the resources held by the dispatcher.
	 * Calling this method will invalidate the current instance
	 * 
	 */
    void dispose();

    /**
     * Builds the concrete framework SecurityManager for the given communication module. The caller
     * then passes it to the overloads above that take a security manager. Failures are reported as
     * DispatcherException.
     */
    public com.teltavel.sdk.framework.SecurityManager createSecurityManager(CommIF.Module module)
            throws DispatcherException ;

    /**
     * Exposes the configuration this dispatcher was built with. It can throw when no configuration
     * is available.
     */
    public ConfiguratorIF getConfig() throws DispatcherException;


}
