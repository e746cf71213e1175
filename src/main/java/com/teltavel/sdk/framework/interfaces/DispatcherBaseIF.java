package com.teltavel.sdk.framework.interfaces;

import com.teltavel.sdk.configurator.ConfiguratorIF;
import com.teltavel.sdk.framework.exceptions.DispatcherException;

/**
 * The part of the dispatcher contract every network mode shares: submissions, requests, response
 * files, configuration and dispose. The signatures are those of DispatcherIF, where the methods
 * are described.
 */
public interface DispatcherBaseIF
{
    /**
     * @see com.teltavel.sdk.framework.interfaces.DispatcherIF#createSubmission(java.lang.String, java.lang.String)
     */
    public SubmissionDescriptorIF createSubmission(String batchID, String type) throws DispatcherException;

    /**
     * @see com.teltavel.sdk.framework.interfaces.DispatcherIF#openSubmission(java.lang.String, java.lang.String)
     */
    public SubmissionDescriptorIF openSubmission(String batchID, String type) throws DispatcherException;

    /**
     * @see com.teltavel.sdk.framework.interfaces.DispatcherIF#createSubmissionHeader(java.lang.String)
     */
    public RequestIF createSubmissionHeader(String type) throws DispatcherException;

    /**
     * @see com.teltavel.sdk.framework.interfaces.DispatcherIF#createSubmissionTrailer(java.lang.String)
     */
    public RequestIF createSubmissionTrailer(String type) throws DispatcherException;

    /**
     * @see com.teltavel.sdk.framework.interfaces.DispatcherIF#sendSubmission(SubmissionDescriptorIF)
     */
    public void sendSubmission(SubmissionDescriptorIF submission) throws DispatcherException;

    /**
     * @see com.teltavel.sdk.framework.interfaces.DispatcherIF#openDescriptor(java.lang.String, java.lang.String)
     */
    public ResponseDescriptorIF openDescriptor(String file, String password) throws DispatcherException;

    /**
     * @see com.teltavel.sdk.framework.interfaces.DispatcherIF#createRequest(java.lang.String)
     */
    public RequestIF createRequest(String requestType) throws DispatcherException;

    /**
     * @see com.teltavel.sdk.framework.interfaces.DispatcherIF#processRequest(RequestIF)
     */
    public ResponseIF processRequest(RequestIF request) throws DispatcherException;

    /**
     * @see com.teltavel.sdk.framework.interfaces.DispatcherIF#dispose()
     */
    public void dispose();

    /**
     * @see com.teltavel.sdk.framework.interfaces.DispatcherIF#reloadConfiguration()
     */
    public void reloadConfiguration() throws DispatcherException;

    /**
     * @see com.teltavel.sdk.framework.interfaces.DispatcherIF#reloadConfiguration(java.lang.String)
     */
    public void reloadConfiguration(String configLoc) throws DispatcherException;

    /**
     * @return the configuration this dispatcher uses
     * @throws DispatcherException when no configuration can be loaded
     */
    public ConfiguratorIF getConfig() throws DispatcherException;
}
