package com.teltavel.sdk.framework.interfaces;

import com.teltavel.sdk.framework.exceptions.ResponseException;

/**
 * A response received for a request, or read from a response file. Fields are looked up by name
 * or by element path in the response document. Its Error type comes from ResponseErrorIF and is
 * the same class as ResponseDescriptorIF.Error.
 */
public interface ResponseIF extends ResponseErrorIF
{
    /**
     * @return the host the response came from, or null when not known
     */
    public String getHost();

    /**
     * @return the port the response came from, or null when not known
     */
    public String getPort();

    /**
     * @return the response document as XML text
     */
    public String getXML();

    /**
     * @return the response as received, before conversion
     */
    public String getRawData();

    /**
     * @param xmlElementName the field to return as an int
     * @throws ResponseException when the field is missing or not a number
     */
    public int getIntField(String xmlElementName) throws ResponseException;

    /**
     * @param xmlElementName the field to return as a long
     * @throws ResponseException when the field is missing or not a number
     */
    public long getLongField(String xmlElementName) throws ResponseException;

    /**
     * @param fieldName the field whose value is returned
     * @throws ResponseException when the field cannot be read
     */
    public String getValue(String fieldName) throws ResponseException;

    /**
     * @param elementPath the element path to count
     * @return the number of elements at the path
     * @throws ResponseException when the path is invalid
     */
    public int getCount(String elementPath) throws ResponseException;

    /**
     * @param elementPath the element path
     * @param index the position among the elements at the path
     * @throws ResponseException when the path or index is invalid
     */
    public String getField(String elementPath, int index) throws ResponseException;

    /**
     * @param elementPath the element path
     * @return the values of all elements at the path
     * @throws ResponseException when the path is invalid
     */
    public String[] getFieldArray(String elementPath) throws ResponseException;

    /**
     * @param fieldName the field name or element path
     * @throws ResponseException when the field is not in the response
     */
    public String getField(String fieldName) throws ResponseException;

    /**
     * @return true when the response reports a conversion error
     * @throws ResponseException when the response cannot be read
     */
    public boolean isConversionError() throws ResponseException;

    /**
     * @return the data left over after conversion
     * @throws ResponseException when the response cannot be read
     */
    public String getLeftoverData() throws ResponseException;

    /**
     * @return the description of the error the response reports
     * @throws ResponseException when the response cannot be read
     */
    public String getErrorDescription() throws ResponseException;

    /**
     * @return the SDK version the response was built with
     */
    public String getSDKVersion();

    /**
     * @return the element paths of all fields of the response
     */
    public String getResponseElementPaths();
}
