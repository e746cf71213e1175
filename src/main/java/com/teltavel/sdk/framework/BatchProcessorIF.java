package com.teltavel.sdk.framework;

import com.teltavel.sdk.framework.exceptions.DispatcherException;
import com.teltavel.sdk.framework.interfaces.RequestIF;
import com.teltavel.sdk.framework.interfaces.ResponseDescriptorIF;
import com.teltavel.sdk.framework.interfaces.ResponseIF;
import com.teltavel.sdk.framework.interfaces.SFTPSecurityManagerIF;
import com.teltavel.sdk.framework.interfaces.SubmissionDescriptorIF;
import com.teltavel.sdk.framework.interfaces.TCPSecurityManagerIF;

import java.io.File;

/**
 * <code>BatchProcessorIF</code> provides all of the necessary methods to process the various actions needed when 
 * using a batch communication mode.
 */
public interface BatchProcessorIF
{

    /**
     * Sends a {@link SubmissionDescriptorIF} to the Orbital gateway.
     * @param desc A SubmissionDescriptorIF representing a file to submit to Orbital Gateway.
     * @param sfm An SFTPSecurityManagerIF containing the connection information.
     * @param response The File where the response from the gateway will be placed.
     * @throws DispatcherException
     */
    public void sendSubmission( SubmissionDescriptorIF desc, SFTPSecurityManagerIF sfm, File response ) throws DispatcherException;
    /**
     * Receives a response file using only the SFTP connection information. Unlike the overloads
     * below, it takes no RFR name and no target file. Every method in this interface reports
     * failures as a DispatcherException.
     */
    public ResponseDescriptorIF receiveResponse( SFTPSecurityManagerIF sfm )    throws DispatcherException;

    /**
     * Receives a response file.
     * @param rfr A String representing the RFR name.
     * @param m An SFTPSecurityManagerIF containing the connection information.
     * @return A ResponseDescriptorIF representing the file that was received.
     * @throws DispatcherException
     */
    public ResponseDescriptorIF receiveResponse( String rfr, SFTPSecurityManagerIF m ) throws DispatcherException;

    /**
     * Receives a response file.
     * @param rfr A String representing the RFR name.
     * @param m An SFTPSecurityManagerIF containing the connection information.
     * @param response A File where the response will be saved
     * @param nameFile A File to record the file name.
     * @return A ResponseDescriptorIF representing the file that was received.
     * @throws DispatcherException
     */
    public ResponseDescriptorIF receiveResponse( String rfr, SFTPSecurityManagerIF m, File response, File nameFile ) throws DispatcherException;

    /**
     * Sends a RequestIF and returns the response data.
     * @param req RequestIF class
     * @param rfr String RFR Name
     * @param m A TCPSecurityManagerIF containing the security credentials.
     * @return A ResponseDescriptorIF containing the response
     * @throws DispatcherException
     */
    public ResponseDescriptorIF receiveResponse( RequestIF req, String rfr, TCPSecurityManagerIF m ) throws DispatcherException;

    /**
     * Sends a RequestIF and returns the response data in the result file.
     * @param req RequestIF class
     * @param rfr String RFR Name
     * @param name File object containing the result.
     * @param m A TCPSecurityManagerIF containing the security credentials.
     * @return A ResponseDescriptorIF containing the response
     * @throws DispatcherException
     */
    public ResponseDescriptorIF receiveResponse( RequestIF req, String rfr, File name, TCPSecurityManagerIF m ) throws DispatcherException;

    /**
     * Deletes a file on the host.
     * @param name String file name to delete.
     * @param m An SFTPSecurityManagerIF containing the connection information.
     * @return True if the file was deleted, false otherwise.
     * @throws DispatcherException
     */
    public boolean deleteServerFile( String name, SFTPSecurityManagerIF m ) throws DispatcherException;

    /**
     * Gets a file to send. Used for manually built requests.
     * @param desc A SubmissionDescriptorIF representing a file to submit to Orbital Gateway.
     * @param m An SFTPSecurityManagerIF containing the connection information.
     * @return A String containing the file name.
     * @throws DispatcherException
     */
    public String getFileToSendManually( SubmissionDescriptorIF desc, SFTPSecurityManagerIF m ) throws DispatcherException;

    /**
     * Creates an emulated response to a net connect error.
     * @param m An SFTPSecurityManagerIF
     * @param netError A File containing a copy of the request input to the sftp send.
     * @return A ResponseIF representing the emulated response.
     * @throws DispatcherException
     */
    public ResponseIF createNetConnectError( SFTPSecurityManagerIF m, File netError ) throws DispatcherException;

    /**
     * Same as the two-argument createNetConnectError, with a flag named unencrypted added. The
     * netError file holds a copy of the request input given to the SFTP send. The result is an
     * emulated response, not one received from the gateway.
     */
    public ResponseIF createNetConnectError( SFTPSecurityManagerIF m, File netError, boolean unencrypted ) throws DispatcherException;

    /**
     * Receives the response to a net connect error.
     * @param m An SFTPSecurityManagerIF
     * @param netError A File
     * @return A ResponseIF representing the response.
     * @throws DispatcherException
     */
    public ResponseIF receiveNetConnectError( SFTPSecurityManagerIF m, File netError ) throws DispatcherException;

    /**
     * Creates a ResponseDescriptorIF object for use by the send method.
     * @param description A File.
     * @param response A File.
     * @param m An SFTPSecurityManagerIF
     * @return A ResponseDescriptorIF.
     * @throws DispatcherException
     */
    public ResponseDescriptorIF createResponseDescriptor( File description, File response, SFTPSecurityManagerIF m ) throws DispatcherException;
}
