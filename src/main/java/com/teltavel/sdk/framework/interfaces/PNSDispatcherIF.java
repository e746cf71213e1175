package com.teltavel.sdk.framework.interfaces;

import com.teltavel.sdk.configurator.ConfiguratorIF;
import com.teltavel.sdk.framework.exceptions.DispatcherException;

/**
 * Minimal request/response contract. It has no submission or file operations. getConfig can throw
 * DispatcherException.
 */
public interface PNSDispatcherIF {

// Request/Response Interface Methods
    /**
     * @param requestType type of the Request Format expected
     * @return the desired request
     */

    RequestIF createRequest(String requestType) throws DispatcherException;

    /**
     * @param callRequestToProcess the request to process
     */
    ResponseIF processRequest(RequestIF callRequestToProcess) throws DispatcherException;


    /**
     * This method removes the dispatcher instance from the internal instance list
     * and frees up all the resources held by the dispatcher.
     * Calling this method will invalidate the current instance
     *
     */
    void dispose();

    public ConfiguratorIF getConfig() throws DispatcherException;
}
