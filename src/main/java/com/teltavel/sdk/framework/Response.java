package com.teltavel.sdk.framework;

import com.teltavel.sdk.common.BooleanMap;
import com.teltavel.sdk.common.ElementPath;
import com.teltavel.sdk.common.Utils;
import com.teltavel.sdk.configurator.ConfiguratorException;
import com.teltavel.sdk.framework.exceptions.ResponseException;
import com.teltavel.sdk.framework.factory.ResponseFactory;
import com.teltavel.sdk.framework.factory.ResponseFactoryIF;
import com.teltavel.sdk.framework.interfaces.ResponseIF;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Wraps one parsed gateway reply and reads field values from it by simple element name or by
 * element path.
 */
public class Response extends DispatcherBase implements ResponseIF, ResponseImplIF
{
    private Document document;
	private String host;
	private String port;
	private String rawData;
    private String sdkVersion;
    private BooleanMap duplicateFields;

    public Response()
        throws ResponseException
    {
        this(null, null, null, null, new ResponseFactory());
    }

    public Response(Document doc, String rawData)
        throws ResponseException
    {
        this(doc, rawData, null, null, new ResponseFactory());
    }

    public Response(Document doc, String rawData, String version, BooleanMap duplicateFields)
        throws ResponseException
    {
        this(doc, rawData, version, duplicateFields, new ResponseFactory());
    }

    public Response(Document doc, String rawData, String version, BooleanMap duplicateFields, ResponseFactoryIF factory)
        throws ResponseException
    {
		host = null;
		port = null;
        // Starts with an empty map so getField can always consult it, even when the caller passes
        // null.
        this.duplicateFields = new BooleanMap();
		document = doc;
		this.rawData = rawData;
        sdkVersion = version;
        if(duplicateFields != null)
        {
            this.duplicateFields = duplicateFields;
        }
        try
        {
            // A configuration failure becomes INITIALIZATION_ERROR; only the message is kept, not
            // the original exception.
            engineLogger = factory.getEngineLogger();
        }
        catch(ConfiguratorException pe)
        {
            throw new ResponseException(ResponseIF.Error.INITIALIZATION_ERROR, pe.getMessage());
        }
    }
    
    /**
     * Set the host, which must be a hostname or IP address.<br/>
     *
     * NOTE: This should only be called by classes within the SDK framework.
     */
    @Override
    public void setHost(String host)
    {
    	this.host = host;
    }
    
    /**
     * Set the port to be used.<br/>
     * 
     * NOTE: This should only be called by classes within the SDK framework. 
     */
    @Override
    public void setPort(String port)
    {
    	this.port = port;
    }
    
    /**
     * Return the host which has been set.
     */
    @Override
    public String getHost()
    {
    	return this.host;
    }
    
    /**
     * Return the port which has been set.
     */
    @Override
    public String getPort()
    {
    	return this.port;
    }
    
    /**
     * Obtain the response as an XML formatted String.
     * 
     * @return Response as an XML
     */
    @Override
    public String getXML()
    {
        return Utils.documentToXML(this.document);
    }
    
    /**
     * Obtain the response as the Gateway delivered it, as a String.
     * 
     * @return String
     */    
    @Override
    public String getRawData()
    {
    	return this.rawData;
    }
    
    /**
     * Obtains the gateway response, based on the field specified, as an int.<br/>
     *
     * @param xmlElementName
     *            The field to return as an int.
     * @return The int value of the field.
     *
     * @throws ResponseException
     */
    @Override
    public int getIntField(String xmlElementName)
        throws ResponseException
    {
        // A missing field throws from getField; an empty or whitespace-only one gives null and is
        // reported here as NULL_VALUE.
        String value = getField(xmlElementName);
        if (value == null)
        {
            throw makeException(ResponseIF.Error.NULL_VALUE, "The value is null.");
        }

        try
        {
            // Values are already trimmed; out-of-range text such as "2147483648" fails parsing and
            // is reported as INVALID_FIELD.
            return Integer.parseInt(value);
        }
        catch (Exception ex)
        {
            StringBuffer msg = new StringBuffer("The field value \"");
            msg.append(xmlElementName);
            msg.append("\" is not a valid integer.");
            throw makeException(ResponseIF.Error.INVALID_FIELD, msg.toString());
        }
    }

    /**
     * Obtains the gateway response, based on the field specified, as a long.<br/>
     * 
     * @param xmlElementName
     *            The field to return as a long.
     * @return The long value of the field.
     * @throws ResponseException 
     */
    @Override
    public long getLongField(String xmlElementName)
        throws ResponseException
    {
        String value = getField(xmlElementName);
        if (value == null)
        {
            throw makeException(ResponseIF.Error.NULL_VALUE, "The value is null.");
        }

        try
        {
            // Out-of-range text such as "9223372036854775808" fails parsing and is reported as
            // INVALID_FIELD.
            return Long.parseLong(value);
        }
        catch (Exception ex)
        {
            StringBuffer msg = new StringBuffer("The field value \"");
            msg.append(xmlElementName);
            msg.append("\" is not a valid integer.");
            throw makeException(ResponseIF.Error.INVALID_FIELD, msg.toString());
        }
    }

    /**
     * This method delegates to the getField method.
     * @param fieldName
     * @return String
     * @throws ResponseException
     */
    @Override
    public String getValue(String fieldName) throws ResponseException
    {
        return getField(fieldName);
    }

    /**
     * Get the number of XML elements using an element path.<br/>
     * 
     * @param elementPath
     *            The element path to find.
     * @return The number of matching elements.
     * @throws ResponseException if no elements are found
     */
    @Override
    public int getCount(String elementPath) throws ResponseException
    {
    	int retval = 0;
    	
    	// getFieldArray throws instead of returning an empty array, so a path with no matches
    	// throws here instead of returning 0.
    	String[] array = getFieldArray(elementPath);
    	if(array != null)
    	{
    		retval = array.length;
    	}
    	
    	return retval;
    }
    
    /**
     * This method is used to obtain multiple copies of the same XML element.<br/>
     *
     * @param elementPath
     *            The element path to find.
     * @param index
     *            Zero-based index of which element copy to obtain.
     * @return The value of the specified element.
     * @throws ResponseException
     */
    @Override
    public String getField(String elementPath, int index) throws ResponseException
    {
    	String[] fields = getFieldArray(elementPath);

    	// Values here are untrimmed; an index outside 0..count-1 throws
    	// ArrayIndexOutOfBoundsException, not ResponseException.
    	return fields[index];
    }

    /**
     * This method is used to obtain multiple copies of the same XML element.<br/>
     *
     * @param elementPath
     *            The element path to find.
     *
     * @return The values of the matching elements.
     * @throws ResponseException
     */
    @Override
    public String[] getFieldArray(String elementPath) throws ResponseException
    {
    	ElementPath path = new ElementPath(elementPath);
    	
    	Node[] nodes = path.getNodes(this.document);
    	if(nodes.length == 0)
    	{
            String msg = Utils.concat("The field ", elementPath, " does not exist.");

            throw makeException(ResponseIF.Error.INVALID_FIELD, msg);
    	}
    	else
    	{	
        	// make array of node contents for the element path
    		int count = 0;
    		String[] array = null;
    		if(nodes != null)
    		{
    			count = nodes.length;
    			array = new String[count];
    			for(int i = 0; i < count; i++)
    			{
    				// Each entry is the node's full text content as found, with no trimming or
    				// blank-to-null step.
    				array[i] = Utils.getTextContent(nodes[i]);
    			}
        	}
    		
    		return array;
    	}
    }

    /**
     * Method is responsible for getting a single field. This method can be called a few ways:
     * <UL>
     * <LI> Simple element name made of word characters only, looked up directly in the DOM
     * <LI> Element path such as /field1/field2/field3
     * </UL>
     * @param fieldName  - name of field to get. See above formating
     * options.
     * @throws ResponseException
     * @return String - value of the field, or null if it is empty.
     */
    @Override
    public String getField(String fieldName) throws ResponseException
    {
        String response = null;

        // A name listed as duplicated is refused before any lookup, because a plain-name lookup
        // would silently return only the first of several elements.
        if (this.duplicateFields.get(fieldName))
        {
            String msg = "There is more than one field by the name \"" + fieldName + "\". You must use an " + 	"element path to get this value.";

            throw makeException(ResponseIF.Error.INVALID_FIELD, msg);
        }

        try
        {
            // if the name contains anything but word characters then assume
            // we have a pathlike structure and use the ElementPath class to get value

            if (fieldName.matches("^\\w*"))
            {
                response = getDOMValue(fieldName);
            }
            else
            {
            	// This catch also receives the INVALID_FIELD thrown just below for a null path
            	// result, so that case also goes through the first-match fallback.
            	try
            	{                      
                    ElementPath path = new ElementPath(fieldName);
                    response = path.getField(this.document);
                    if (response == null)
                    {
                        String msg = Utils.concat("The field ", fieldName, " does not exist.");

                        throw makeException(ResponseIF.Error.INVALID_FIELD, msg);
                    }
            	}

            	catch(Exception ex)
            	{
            		// fall back to the first matching element, if there is one
            		if (getCount(fieldName) > 0)
            		{
            			// This return skips the trim and empty-to-null handling below and gives
            			// back the first match's raw text content.
            			return this.getField(fieldName, 0);
            		}
            		else
            		{
                        String msg = Utils.concat("The field ", fieldName, " does not exist.");

                        throw makeException(ResponseIF.Error.INVALID_FIELD, msg, ex);
            		}
            	}
            }
        }
        finally
        {
            // Runs on normal exit and on exceptions; it only trims when a value was actually read.
            if (response != null)
            {
                response = response.trim();
            }
        }        		
        // Blank and whitespace-only values are reported as null, so callers cannot tell them apart
        // from an element with no text.
        if (response == null || response.length() == 0)
        {
            return null;
        }
        
        return response;
    }

    /**
     * Obtain the value indicating if a conversion error occurred.
     *
     * @return <code>true</code> if a conversion error occurred;
     *          <code>false</code> if a conversion error did not occur.
     * @exception   ResponseException Thrown if an error occurs
     */
    @Override
    public boolean isConversionError() throws ResponseException  
    {  
    	String value = getField("IsConvError");
    	// Only the exact text "1" counts as a conversion error; an empty element gives null here.
    	if ("1".equals(value))
    	{
    		return true;
    	}
    	return false;
    }   

    /**
     * Obtain the leftover data from a conversion error.
     *
     * @return The leftover data.
     * @exception   ResponseException Thrown if an error occurs   
     */
    @Override
    public String getLeftoverData() throws ResponseException  
    {
        return getField("LeftoverData");
    }   
    
    /**
     * Obtain the error description for the error response.
     *
     * @return The error description.
     * @exception   ResponseException Thrown if an error occurs
     */
    @Override
    public String getErrorDescription() throws ResponseException  
    {
        return getField("ErrorDescription");
    }   

    /**
     * Obtain the SDK version from which this response object originated.
     *
     * @return The SDK version.
     */
    @Override
    public String getSDKVersion()  
    {
        return sdkVersion;
    }   

    /**
     * Set the SDK version from which this response object originated.
     *
     * @param version   The SDK version.
     *
     * NOTE: This should only be used by the SDK framework.
     */
    public void setSDKVersion(String version)  
    {
        this.sdkVersion = version;
    }

    /**
     * Method is responsible for getting a single field using only the DOM, without any 
     * element path capability.
     * 
     * @param xmlElementName  - name of local element to retrieve.
     * @throws ResponseException
     * @return String - value of the element.
     */    
    private String getDOMValue(String xmlElementName) throws ResponseException
    {
    	entering( "getDOMValue" );
        try
        {
            // Searches the whole document by tag name and takes the first hit in document order,
            // whatever its depth.
            NodeList nodes = document.getElementsByTagName(xmlElementName);
            if (nodes.getLength() == 0)
            {
                String msg = Utils.concat("The field \"", xmlElementName, "\" does not exist.");
                // This path logs at warn level and builds the exception directly, without the
                // error-level logging of makeException.
                warn(msg);

                throw new ResponseException(ResponseIF.Error.INVALID_FIELD, msg);
            }
            else
            {
                Node node = nodes.item(0);
                return Utils.getTextContent(node).trim();
            }
        }
        finally
        {
            // Paired with entering so the trace stays balanced even when the lookup throws.
            leaving("getDOMValue");
        }
    }

    private ResponseException makeException(Error error, String message)
    {
        return makeException(error, message, null, false);
    }

    private ResponseException makeException(Error error, String message, Throwable cause)
    {
        return makeException(error, message, cause, false);
    }

    /**
     * Builds and logs the exception but does not throw it; callers throw the returned object. For
     * INVALID_FIELD with message "x" the log line reads "ResponseException: INVALID_FIELD, x".
     */
    private ResponseException makeException(Error error, String message, Throwable cause, boolean isDebug)
    {
        StringBuffer buffer = new StringBuffer("ResponseException: ");
        buffer.append(error.toString());
        buffer.append(", ");
        buffer.append(message);

        if (isDebug)
        {
            debug(buffer.toString());
        }
        else
        {
            error(buffer.toString());
        }
        
        if(cause == null)
        {
            return new ResponseException(error, message);
        }
        else
        {
            return new ResponseException(error, message, cause);
        }
    }    
    
    /* Gets all of the field names of the response in the format "/container/object/field"
     * @return String containing all fields
    */
    @Override
    public String getResponseElementPaths()
    {
    	StringBuffer result;
    	
    	result = new StringBuffer();   	
    	// Starts below the first child, so the root element's name never appears; for
    	// <R><A><B>1</B></A></R> the output is "/A/B" in quotes.
    	getElementPaths(this.document.getFirstChild().getChildNodes(), "", result);
    	
    	return(result.toString());
    }

    /* Recurse through the document chain, adding the element paths to the result StringBuffer
     * @params - list of nodes, parentName string, result StringBuffer
    */
    public void getElementPaths(NodeList list, String parentName, StringBuffer result)
    {
        // Every leaf text node adds a line, so whitespace text between elements repeats its
        // parent's path; an empty element such as <C/> adds its own name to the path.
        for (int i = 0; i < list.getLength(); i++)
        {
            String elementName = list.item(i).getNodeName();
           
            if (list.item(i).hasChildNodes())
            {
                getElementPaths(list.item(i).getChildNodes(), (parentName + "/" + elementName), result);
            }
            else
            {
                if (elementName.equals("#text"))
                {
                    result.append('\"' + parentName + '\"' + '\n');
                }
                else
                {
                    result.append('\"' + parentName + '/' + elementName + '\"' + '\n');
                }
                
            }
        }
    }
    
}
