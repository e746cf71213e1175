package com.teltavel.sdk.framework.interfaces;

import com.teltavel.sdk.comm.CommIF;
import com.teltavel.sdk.framework.exceptions.DispatcherException;

/**
 * Interface of the intranet dispatcher.
 */
public interface IntranetDispatcherIF extends DispatcherBaseIF
{

	/**
     * @see com.teltavel.sdk.framework.interfaces.DispatcherIF#createRFR(java.lang.String type)
     *
     * @param type
     * @return RequestIF
     * @exception DispatcherException
     */
	public RequestIF createRFR(
		String type)
		throws DispatcherException;





	/**
	 * This method generates a complete RFS request for MNS commands as well as for other modules that may require it
	 * @param tmsCommand
	 * @return requestFile
	 * @throws DispatcherException
	 */
	RequestIF createRFS(String tmsCommand) throws DispatcherException;

    /**
     * @see com.teltavel.sdk.framework.interfaces.DispatcherIF#sendHeartbeat(com.teltavel.sdk.framework.interfaces.RequestIF, com.teltavel.sdk.comm.CommIF.Module)
     *
     * @param request
     * @return ResponseIF
     * @exception DispatcherException
     */
	public ResponseIF sendHeartbeat(
		RequestIF request)
		throws DispatcherException;

	/**
     * @see com.teltavel.sdk.framework.interfaces.DispatcherIF#receiveResponse(com.teltavel.sdk.framework.interfaces.RequestIF, java.lang.String)
     *
     * @param request
     * @param command
     * @exception DispatcherException
     */
	public ResponseDescriptorIF receiveResponse(
		RequestIF request,
		String command)
		throws DispatcherException;

	/**
	 * @param request
	 * @exception DispatcherException
	 */
	public ResponseDescriptorIF receiveResponse(
		RequestIF request)
		throws DispatcherException;

    /** 
     * This method will receive the RFS response with the private
     * ServerSocket object. Only use this method when doing RFS and RFR
     * together, NOT when using 2 TCPSecurityManager objects or when
     * accessing multiple threads.
     * 
     * @param request
     * @param securityManager
     * @throws DispatcherException
     */
	public ResponseDescriptorIF receiveResponse(RequestIF request, TCPSecurityManagerIF securityManager)
         throws DispatcherException;
         
    /**
     * Builds a security manager for the given module, with the same signature as in
     * InternetDispatcherExIF. A TCPSecurityManagerIF obtained this way is what the receiveResponse
     * overload taking a security manager expects. That overload shares one server socket between
     * an RFS and its RFR.
     */
    public com.teltavel.sdk.framework.SecurityManager createSecurityManager(CommIF.Module module)
            throws DispatcherException;
}
