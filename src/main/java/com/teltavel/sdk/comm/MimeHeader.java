package com.teltavel.sdk.comm;

import com.teltavel.sdk.framework.ProtocolManager;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.log4j.Logger;

/**
 * This class populates the array of headers used in the HTTP Post method.
 * <p>
 * Contains a single method populateMimeHeaders which should be called after the HTTP Post has been created.
 * </p>
 *
 */

public class MimeHeader 
{
    /**
    Field name for MimeVersion
    */
    public static final String MIME_VERSION_HEADER = "MIME-Version";
    /**
    Default MimeVersion
    */
    public static final String MIME_VERSION_DEFAULT = "1.1";

    /**
    Constructor
    @param logger (Not used.)
    */
    public MimeHeader(Logger logger)
    {
    }

    /**
     * Called after the PostMethod is created. contentLength is passed through unchanged as the
     * Content-length header value.
     */
    public void populateMimeHeaders(PostMethod method, String hostName, ProtocolManager pman, String contentLength) throws CommException
    {
        Header header;
        
        //Create and add the MimeVersion to the request
        header = new Header(MIME_VERSION_HEADER, MIME_VERSION_DEFAULT);
        // addRequestHeader appends a header, while the setRequestHeader calls below replace any
        // existing header of the same name.
        method.addRequestHeader(header);
        method.setRequestHeader("Auth-MID", pman.getAuthMID());
        
        // Auth-TID is sent only when the protocol manager has one; Auth-MID is always sent.
        if (pman.getAuthTID() != null)
        {
            method.setRequestHeader("Auth-TID", pman.getAuthTID());
        }
        //Add the host to the request
        method.setRequestHeader("Host", hostName);
        //Add the Auth User to request
        method.setRequestHeader("Auth-User", pman.getUserName());
        //Add the Auth Password to the request
        method.setRequestHeader("Auth-Password", pman.getUserPassword());
        //Add the transaction type - always stateless
        method.setRequestHeader("Stateless-Transaction", "true");
        //Add the content type
        method.setRequestHeader("Content-type", pman.getContentType());
        //Add the content length to the request
        method.setRequestHeader("Content-length",contentLength);        
    }
}
