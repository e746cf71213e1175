/*
 * Creates the request-side building blocks (document loaders, templates, document utilities and
 * utility wrappers) and hands out one Configurator shared by every instance through a static
 * field. getConfigurator fills that field lazily under configLock, and reset empties it. Both
 * logger methods read through getConfigurator. Template creation and document loading report
 * failures as RequestException.
 */
package com.teltavel.sdk.framework.factory;

import com.teltavel.sdk.common.FileHandler;
import com.teltavel.sdk.common.UtilsWrapper;
import com.teltavel.sdk.common.UtilsWrapperIF;
import com.teltavel.sdk.configurator.Configurator;
import com.teltavel.sdk.configurator.ConfiguratorException;
import com.teltavel.sdk.configurator.ConfiguratorIF;
import com.teltavel.sdk.framework.DocumentLoader;
import com.teltavel.sdk.framework.DocumentUtils;
import com.teltavel.sdk.framework.DocumentUtilsIF;
import com.teltavel.sdk.framework.Request;
import com.teltavel.sdk.framework.TemplateIF;
import com.teltavel.sdk.framework.TemplateInfo;
import com.teltavel.sdk.framework.exceptions.RequestException;
import com.teltavel.sdk.framework.interfaces.DocumentLoaderIF;
import com.teltavel.sdk.framework.interfaces.NetMode;
import com.teltavel.sdk.framework.interfaces.RequestIF;

import java.io.InputStream;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

public class RequestFactory implements RequestFactoryIF {

    /**
     * Both fields are static, so every RequestFactory and thread shares one configurator, and
     * configLock serialises assigning it.
     */
    private static Object configLock = new Object();
    private static ConfiguratorIF config = null;

    @Override
    public DocumentLoaderIF makeDocumentLoader() {
        return new DocumentLoader();
    }

    @Override
    public TemplateIF makeTemplate() throws RequestException {
        return new Request();
    }

    @Override
    public DocumentUtilsIF makeDocumentUtils() {
        return new DocumentUtils();
    }

    @Override
    public UtilsWrapperIF makeUtilsWrapper() {
        return new UtilsWrapper();
    }

    @Override
    public ConfiguratorIF getConfigurator() throws RequestException {
        // The unlocked null check skips locking once the configurator is loaded. The second check
        // inside the lock stops two threads that both saw null from each calling
        // Configurator.getInstance.
        if (config == null) {
            synchronized (configLock) {
                if (config != null) {
                    // another thread got here first
                    return config;
                } else {
                    try {
                        config = Configurator.getInstance();
                        return config;
                    } catch (ConfiguratorException e) {
                        throw new RequestException(RequestIF.Error.INITIALIZATION_ERROR,
                                "Failed to get the Configurator.", e);
                    }
                }
            }
        } else {
            return config;
        }
    }

    /**
     * Drops the shared configurator, so the next getConfigurator call takes the configuration
     * loaded last. The Dispatcher calls it when it reloads the configuration.
     */
    public static void reset() {
        synchronized (configLock) {
            config = null;
        }
    }

    @Override
    public TemplateIF makeTemplate(String type, boolean isFile,
                                   RequestFactoryIF requestFactory) throws RequestException {
        // Every template made here gets NetMode.INTRANET whatever the caller wants, and isFile
        // fills the slot the interface names isInclude.
        return new Request(type, isFile, NetMode.INTRANET, requestFactory);
    }

    @Override
    public String getFilePath(String path, String macro) {
        // Passes this factory to FileHandler together with the path and macro; getIncludeFilePath
        // below passes it the same way.
        return FileHandler.getFilePath(this, path, macro);
    }

    @Override
    public String getIncludeFilePath(String fileName) {
        return FileHandler.getFileFromInclude(this, fileName);
    }

    @Override
    public Logger getEngineLogger() throws RequestException {
        // Goes through getConfigurator, so the first call can load the shared configurator and
        // throw its RequestException; getEngineLoggerNew below does exactly the same.
        return getConfigurator().getCommonEngineLogger();
    }

    public Logger getEngineLoggerNew() throws RequestException {
        return getConfigurator().getCommonEngineLogger();
    }

    @Override
    public TemplateInfo getTemplateInfo() throws RequestException {
        return TemplateInfo.getInstance();
    }

    @Override
    public RequestIF toRequest(TemplateIF template) {
        // No conversion is needed; returning a TemplateIF as RequestIF compiles only because
        // TemplateIF is a subtype of RequestIF.
        return template;
    }

    @Override
    public TemplateIF toTemplate(RequestIF request) {
        // Unchecked cast: a RequestIF that does not implement TemplateIF throws ClassCastException
        // here.
        return (TemplateIF) request;
    }

    @Override
    public Document getDocumentFromStream(InputStream templateDoc) throws RequestException {
        try {
            // Each call builds a fresh DocumentLoader. Any exception, checked or not, becomes a
            // RequestException with INITIALIZATION_ERROR carrying the cause's message, which may
            // be null.
            return makeDocumentLoader().loadFromStream(templateDoc);
        } catch (Exception e) {
            throw new RequestException(RequestIF.Error.INITIALIZATION_ERROR,
                    e.getMessage(), e);
        }
    }

    @Override
    public Document getDocumentFromStream(String type, boolean template) throws RequestException {
        try {
            // Same wrapping as the stream overload, but the loader looks up the document by type
            // name and template flag.
            return makeDocumentLoader().loadFromStream(type, template);
        } catch (Exception e) {
            throw new RequestException(RequestIF.Error.INITIALIZATION_ERROR,
                    e.getMessage(), e);
        }
    }

}
