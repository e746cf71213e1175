/*
 * Gives Response the common engine logger from the Configurator singleton, letting any
 * ConfiguratorException reach the caller.
 */
package com.teltavel.sdk.framework.factory;

import com.teltavel.sdk.configurator.Configurator;
import com.teltavel.sdk.configurator.ConfiguratorException;

import org.apache.log4j.Logger;

/**
 * Factory used by Response.
 */
public class ResponseFactory implements ResponseFactoryIF {

    @Override
    public Logger getEngineLogger() throws ConfiguratorException {
        // Each call asks the singleton afresh, since this factory caches nothing.
        return Configurator.getInstance().getCommonEngineLogger();
    }
}
