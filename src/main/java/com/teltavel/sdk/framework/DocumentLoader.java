package com.teltavel.sdk.framework;

import com.teltavel.sdk.common.FileHandler;
import com.teltavel.sdk.common.Utils;
import com.teltavel.sdk.framework.interfaces.DocumentLoaderIF;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * The default implementation of the DocumentLoaderIF interface.
 */
public class DocumentLoader implements DocumentLoaderIF
{
/**
 * Formats an error message as "[errorCode] message", using the
 * message of the given exception.
 * 
 * @param  errorCode The error code to put in brackets.
 * @param  ex        An exception.
 * @return           Formatted error message.
 */
private String getMsg(String errorCode, Exception ex)
{
	// A null exception message ends up as the text "null" in the formatted message.
	return getMsg(errorCode, ex.getMessage());
}

/**
 * Formats an error message as "[errorCode] message".
 * 
 * @param  errorCode The error code to put in brackets.
 * @param  message   Error message.
 * @return           Formatted error message.
 */
private String getMsg(String errorCode, String message)
{
	// For example, ("XML_LoadError", "bad") gives "[XML_LoadError] bad", and a null message gives
	// "[XML_LoadError] null".
	StringBuffer strbufMsg = new StringBuffer();

	strbufMsg.append("[");
	strbufMsg.append(errorCode);
	strbufMsg.append("] ");
	strbufMsg.append(message);

	return strbufMsg.toString();
}
	
/**
 * Loads a template from the provided filename.
 * 
 * @param   filename The filename to open.
 * @return           The template as a Document.
 * @throws  Exception 
 */
public Document loadFromFile(String filename) throws Exception
{
	Document         doc         = null;
	InputStream      stream      = null;
	DocumentBuilder  domBuilder  = null;
	DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
	
	try
	{
		// Resolution of external general and parameter entities is turned off. This must happen
		// before newDocumentBuilder, because factory settings apply only to builders created
		// afterwards.
		domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		domBuilder = domFactory.newDocumentBuilder();
		// If FileHandler yields no stream, the name goes straight to the parser, which treats it
		// as a URI.
		stream      = FileHandler.getFileAsInputStream(this, filename);
		
		if (stream != null)
		{
		  doc = domBuilder.parse(stream);
		}
		else
		{
		  doc = domBuilder.parse(filename);
		}			
	}
	catch (SAXException ex)
	{
		// Each checked failure is rethrown as a plain Exception prefixed "[XML_LoadError] ", with
		// the cause kept.
		throw new Exception(getMsg("XML_LoadError", ex), ex);
	}
	catch (ParserConfigurationException ex)
	{
		throw new Exception(getMsg("XML_LoadError", ex), ex);
	}
	catch (IOException ex)
	{
		throw new Exception(getMsg("XML_LoadError", ex), ex);
	}
	finally
	{
		if (stream != null)
		{
			stream.close();
		}
	}
		
	return doc;
}

/**
 * Loads a template from the provided string.
 * 
 * @param   xml The XML to load into a DocumentIF.
 * @return      The template as a Document.
 * @throws      Exception 
 */
public Document loadFromString(String xml) throws Exception
{
	Document          doc          = null;
	DocumentBuilder   builder      = null;
	StringReader      stream       = null;
	DocumentBuilderFactory factoryBuilder = DocumentBuilderFactory.newInstance();
		
	try
	{
		// These are the same entity settings as loadFromFile, applied before the builder is
		// created.
		factoryBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factoryBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		builder = factoryBuilder.newDocumentBuilder();
		// A null string gives an empty Document instead of an error. An empty string is still
		// parsed.
		if (xml == null)
		{
			doc = builder.newDocument();
		}
		else
		{
			// The parser reads the characters as they are, so neither the platform default charset
			// nor an encoding named in the XML declaration can change them.
			stream = new StringReader(xml);
			doc    = builder.parse(new InputSource(stream));
		}
	}
	catch (SAXException ex)
	{
		throw new Exception(getMsg("XML_LoadError", ex), ex);
	}
	catch (ParserConfigurationException ex)
	{
		throw new Exception(getMsg("XML_LoadError", ex), ex);
	}
	catch (IOException ex)
	{
		throw new Exception(getMsg("XML_LoadError", ex), ex);
	}
		
	return doc;
}

/**
 * Loads a template from the provided stream.
 * 
 * @param   stream The stream to load into the DocumentIF.
 * @return         The template as a Document.
 * @throws         Exception 
 */
public Document loadFromStream(InputStream stream) throws Exception
{
	Document          doc          = null;
	DocumentBuilder   builder      = null;
	DocumentBuilderFactory factoryBuilder = DocumentBuilderFactory.newInstance();
		
	try
	{
		factoryBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factoryBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		builder = factoryBuilder.newDocumentBuilder();
		// A null stream gives an empty Document instead of an error.
		if (stream == null)
		{
			doc = builder.newDocument();
		}
		else
		{
			doc = builder.parse(stream);
		}
	}
	catch (SAXException ex)
	{
		// Unlike the other loaders, this message is only the cause's message, with no error code
		// in brackets.
		throw new Exception(ex.getMessage(), ex);
	}
	catch (ParserConfigurationException ex)
	{
		throw new Exception(ex.getMessage(), ex);
	}
	catch (IOException ex)
	{
		throw new Exception(ex.getMessage(), ex);
	}
		
	return doc;
}

/**
 * Loads a XML document from the file system with the provide name plus
 * the XML extension.
 * 
 * @param  name      The name to append the .XML to and load.
 * @param  isInclude This indicates whether the template should be looked up in the include location.
 * @return           THe DocumentIF loaded.
 * @throws Exception
 */
public Document loadFromStream(String name, boolean isInclude) throws Exception
{
	Document    doc          = null;
	InputStream inputStream  = null;

	try
	{
		// If getTemplateStream throws, inputStream is still null. The NullPointerException from
		// close below is then swallowed, so the original exception propagates.
		inputStream = getTemplateStream(name, isInclude);
		doc         = loadFromStream(inputStream);
	}
	finally 
	{
		try
		{
			inputStream.close();
		}
		catch(Exception ex)
		{
			//do nothing, we are just making sure that the input stream is closed.
		}
	}	
			
	return doc;
}

	/**
	 * Opens a stream to the template with the provided name plus
	 * the XML extension.
	 * 
	 * @param  name      The name to append the .XML to and open.
	 * @param  isInclude This indicates whether the template should be looked up in the include location.
	 * @return InputStream The InputStream object.
	 * @throws Exception
	 */
	private InputStream getTemplateStream(String name, boolean isInclude) throws Exception
	{
		InputStream   inputStream    = null;
		String        path           = null; //path including filename to template
		String  extension      = ".xml";

		// For example, "Sale" becomes "Sale.xml". The extension is always lowercase.
		name = name + extension;

		//first check to see if we should get it from the include location
		if(!isInclude)
		{
			//get the template from the template directory
			path = FileHandler.getFilePath(this, name, "templates");
		}
		else
		{
			//this means that the templates are to be found in the
			//include location.
			path = FileHandler.getFileFromInclude(this, name);
		}

		// This message is built once and shared by both failure paths below.
		String msg = Utils.concat("The template \"", name, "\" could not be loaded.");

		//if the path is null, throw an exception that says so
		if(path == null)
		{
			// For example, "[TemplateNotFound] The template "Sale.xml" could not be loaded."
			throw new Exception(getMsg("TemplateNotFound", msg));
		}
		else
		{
			//else get the file from the disk
			inputStream = FileHandler.getFileAsInputStream(this, path);
			// When FileHandler yields no stream, the resolved path is opened directly. A missing
			// file becomes TemplateNotFound with the cause attached.
			if(inputStream == null)
			{
				try
				{
					inputStream = new FileInputStream(path);
				}
				catch(FileNotFoundException ex)
				{
					throw new Exception(getMsg("TemplateNotFound", ex), ex);
				}
			}
		}

		if(inputStream == null)
		{
			throw new Exception(getMsg("TemplateNotLoaded", msg));
		}
		return inputStream;
	}

} //DocumentLoader
