package com.teltavel.sdk.framework.interfaces;

import java.io.InputStream;

import org.w3c.dom.Document;

/**
 * Defines the interface used to loading an xml document from a file, a string or a stream.
 * 
 */
public interface DocumentLoaderIF
{

    /**
     * This method load the xml document from the content of a file specified.
     * 
     * @param filepath the file path to load the xml document from ; it cannot be null
     * @return the xml document loaded
     * @throws Exception if any error occurs
     */
	Document loadFromFile( String filepath ) throws Exception;
	
	/**
	 * This method load the xml document from the content of a string specified.
	 * 
	 * @param strValue the string to load the xml document from ; it cannot be null.
	 * @return the xml document loaded
	 * @throws Exception if any error occurs
	 */
	Document loadFromString( String strValue ) throws Exception;

	/**
	 * This method load the xml document from the content of a stream specified. 
	 *  
	 * @param stream the stream to load the xml document from ; it cannot be null or closed.
	 * @return the xml document loaded
	 * @throws Exception if any error occurs
	 */
	Document loadFromStream( InputStream stream ) throws Exception;

	/**
	 * This method load the xml document from an xml loaded from the classpath using the name specified. 
	 *  
	 * @param name name to load the xml document from ; it cannot be null
	 * @param isInclude <b>true</b> to look the name up in the include location ; <b>false</b> otherwise
	 * @return the xml document loaded
	 * @throws Exception if any error occurs
	 */
	Document loadFromStream( String name, boolean isInclude ) throws Exception;
	
}
