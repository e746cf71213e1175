/*
 * Declares the request-side factory. It covers creating document loaders, templates, document
 * utilities and utility wrappers, and looking up file paths, the configurator and the engine
 * logger. It also converts between TemplateIF and RequestIF and loads DOM documents from a stream
 * or by template name. The only checked exception it declares is RequestException.
 */
package com.teltavel.sdk.framework.factory;

import com.teltavel.sdk.common.UtilsWrapperIF;
import com.teltavel.sdk.configurator.ConfiguratorIF;
import com.teltavel.sdk.framework.DocumentUtilsIF;
import com.teltavel.sdk.framework.TemplateIF;
import com.teltavel.sdk.framework.TemplateInfo;
import com.teltavel.sdk.framework.exceptions.RequestException;
import com.teltavel.sdk.framework.interfaces.DocumentLoaderIF;
import com.teltavel.sdk.framework.interfaces.RequestIF;

import java.io.InputStream;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

public abstract interface RequestFactoryIF {

    public abstract DocumentLoaderIF makeDocumentLoader();

    public abstract TemplateIF makeTemplate() throws RequestException;

    /**
     * The caller passes in the factory the new template should use, so it need not be the factory
     * being called; RequestFactory hands it straight to the Request constructor.
     */
    public abstract TemplateIF makeTemplate(String transactionType,
                                            boolean isInclude,
                                            RequestFactoryIF factory)
            throws RequestException;

    public abstract DocumentUtilsIF makeDocumentUtils();

    public abstract UtilsWrapperIF makeUtilsWrapper();

    public abstract String getFilePath(String filename,
                                       String subDirectory);

    public abstract String getIncludeFilePath(String filename);

    public abstract Logger getEngineLogger() throws RequestException;

    public abstract ConfiguratorIF getConfigurator()
            throws RequestException;

    public abstract RequestIF toRequest(TemplateIF template);

    public abstract TemplateIF toTemplate(RequestIF request);

    public abstract Document getDocumentFromStream(InputStream inputStream)
            throws RequestException;

    /**
     * Takes a template name and include flag instead of a stream; RequestFactory passes both to
     * DocumentLoader.loadFromStream.
     */
    public abstract Document getDocumentFromStream(String templateName, boolean isInclude)
            throws RequestException;

    public abstract TemplateInfo getTemplateInfo() throws RequestException;
}
