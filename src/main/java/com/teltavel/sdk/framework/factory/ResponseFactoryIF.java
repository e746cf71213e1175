package com.teltavel.sdk.framework.factory;

import com.teltavel.sdk.configurator.ConfiguratorException;

import org.apache.log4j.Logger;

/**
 * Contract for what a Response needs while it is built.
 */
public abstract interface ResponseFactoryIF {

    /**
     * Configuration failures surface as the configurator's own exception; Response turns them into
     * an INITIALIZATION_ERROR.
     */
    public abstract Logger getEngineLogger() throws ConfiguratorException;
}
