package com.teltavel.sdk.converter;

import com.teltavel.sdk.comm.CommIF;
import com.teltavel.sdk.common.StringMapIF;
import com.teltavel.sdk.framework.exceptions.RequestException;
import com.teltavel.sdk.framework.interfaces.NetMode;
import com.teltavel.sdk.framework.interfaces.RequestIF;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

/**
 * Converter Manager is used to facilitate Converter functionality.
 * The communication module have one of these instance to communicate with the Converter .
 * This class is bound to a particular converter instance. 
 * Depending on the module and net mode passed in, it will pick a converter instance to use.
 * 
 */
public class ConverterManager implements ConverterManagerIF 
{
	/**
	 * Replaced by each conversion that builds a new holder. getConverterArgs returns whichever
	 * holder was stored last, and convertResponse(ConverterArgs) leaves it unchanged.
	 */
	private ConverterIF converter = null;
	/**
	 * Set only for PNS_INTERNET; any other mode stays null, and that null is what the converters
	 * receive through the args.
	 */
	private NetMode netMode=null;
	private ConverterArgs args = null;
		
	/**
	 * Constructor.Calls the other constructor w/ null.
	 * 
	 * @param module Which module  its operating in
	 */

	public ConverterManager( CommIF.Module module) throws ConverterException
	{
		this(module, null );
	} 
		
	/**
	 * Constructor with NetMode param.
	 * 
	 * @param  netMode Which mode the request is coming in
	 */
	
	public ConverterManager( CommIF.Module module, NetMode netMode ) throws ConverterException
	{
		this(module,netMode,null);
	}
	
	/**
	 * Constructor with logger
	 * 
	 *
	 */
	public ConverterManager(CommIF.Module module, NetMode netMode,
			Logger log) throws ConverterException {
		if ( netMode != null && netMode.equals(NetMode.PNS_INTERNET) ) {
			this.netMode = netMode;
		}
		// module must not be null. TCP_CONNECT and HTTPS_CONNECT select the online converter,
		// TCP_BATCH and SFTP_BATCH the batch one.
		if ( module.equals(CommIF.Module.TCP_CONNECT) || module.equals( CommIF.Module.HTTPS_CONNECT ))
		{
				converter = new SpectrumOnlineConverter();			
		}
		if ( module.equals(CommIF.Module.TCP_BATCH) || module.equals( CommIF.Module.SFTP_BATCH ))
		{
				converter = new SpectrumBatchConverter();		
		}
		// Runs after the module checks so that PNS_INTERNET always gets the online converter built
		// with the mode, whatever the module.
		if ( netMode != null && netMode.equals(NetMode.PNS_INTERNET) ) {
			converter = new SpectrumOnlineConverter( netMode );
		}
		// Reached for any other module, such as UNKNOWN, unless the mode is PNS_INTERNET.
		if ( converter == null )
		{
			throw new ConverterException(ConverterIF.Error.REQ_INITIALIZATION_ERROR, "Converter not found.");
		}
		
	}

	/**
	 * Get the Converter holder.
	 * 
	 */
	public ConverterArgs getConverterArgs() 
	{
		return args;
	}

	/**
	 * Get the Converter instance (SpectrumOnlineConverter or SpectrumBatchConverter).
	 * 
	 */
	public ConverterIF getConverter() 
	{
		return converter;
	}

	
	/**
	 * This method is used to convert the given request into NetConnect
	 * format for logging.
	 * 
	 * @param request The request to convert
	 * 
	 * @return A holder for the converted request
	 */
	public ConverterArgs convertRequest(final RequestIF request) throws ConverterException, RequestException
	{
		return convertRequest( request, false );
	}

	public ConverterArgs convertRequest(final RequestIF request, final boolean isMasked) throws ConverterException, RequestException
	{
		// A fresh holder per call. RequestException from getDocument and ConverterException pass
		// through unchanged; anything else is wrapped as UNKNOWN_ERROR with the cause kept.
		try{
			args = new ConverterArgs();
			args.setRequestDoc(request.getDocument());
			args.setMask(isMasked);
			args.setNetMode(netMode);
			converter.convertRequest(args);
			return args;
		}
		catch( ConverterException e )
		{
			throw e;
		}
		catch( RequestException e )
		{
			throw e;
		}
		catch ( Exception e )
		{
			StringBuffer msg = new StringBuffer("Failed to convert the ");
			msg.append("request for logging.");
			throw new ConverterException(ConverterIF.Error.UNKNOWN_ERROR, msg.toString(),e);
		}
	}

	/**
	 * This method is used to convert the wire representation
	 * into XML using Postilion XML format. 
	 * 
	 * @param map
	 *            List of name value pairs
	 *
	 * @return XML converted response
	 */
	public Document convertResponse(final StringMapIF map) throws ConverterException
	{
		// Only the response document is returned; the full holder stays available through
		// getConverterArgs.
		args = new ConverterArgs();
		args.setDataTable(map);
		args.setNetMode(netMode);
		converter.convertResponse( args );
		return args.getRespDoc();
	}

	/**
	 * This method is used to convert the wire representation
	 * into internal representation.
	 * 
	 * @param message
	 *            Message to be converted
	 * @param formatName
	 *            Format in which the response needs to be converted
	 * @param recDelim
	 *            Record delimiter needed for batch
	 * @param fieldDelim
	 *            Field Delimiter needed for batch
	 *
	 * @return A holder for the converted response
	 */
	public ConverterArgs convertResponse(final String message, final String formatName, final String recDelim, final String fieldDelim, final CommIF.Module module, final boolean mask) throws ConverterException
	{
		args = new ConverterArgs();
		args.setResponse(message);
		args.setRecordDelimiter(recDelim);
		args.setFieldDelimiter(fieldDelim);
		args.setFormat(formatName);
		// message must not be null; its length goes to intData, e.g. 5 for "HELLO".
		args.setIntData(message.length());
		args.setMask(mask);
		args.setNetMode(netMode);
		args.setModule(module);
		converter.convertResponse(args);
		return args;
	}

	/**
	 * Converts the caller's holder in place, without setting the net mode and without storing it
	 * in args.
	 */
	public ConverterArgs convertResponse(final ConverterArgs args) throws ConverterException
	{
		converter.convertResponse(args);
		return args;
	}
	
	public ConverterArgs convertResponse(final String message, final String formatName, final String recDelim) throws ConverterException{
		// These shortcuts pass the UNKNOWN module, a null field delimiter, and no masking unless a
		// mask flag is given.
		return convertResponse( message, formatName, recDelim, null, CommIF.Module.UNKNOWN, false );
	}
	
	public ConverterArgs convertResponse(final String message, final String formatName) throws ConverterException
	{
		return convertResponse(message, formatName, null, null,	CommIF.Module.UNKNOWN, false );
	}

	public ConverterArgs convertResponse(final String message) throws ConverterException
	{
		return convertResponse(message, null,null, null, CommIF.Module.UNKNOWN, false );
	}
	
	public ConverterArgs convertResponse(final byte[] byteMessage) throws ConverterException
	{
		return convertResponse(byteMessage, false);
	}
	

	public ConverterArgs convertResponse(final byte[] byteMessage, final boolean mask) throws ConverterException
	{

		// Unlike the string form, this sets neither intData, the module nor the delimiters.
		args = new ConverterArgs();
		args.setRespByteArray(byteMessage);
		args.setNetMode(netMode);
		args.setMask(mask);
		converter.convertResponse(args);
		return args;

	}
	
	public ConverterArgs convertResponse(final String message, final boolean mask) throws ConverterException{
		return convertResponse(message, null,null,null, CommIF.Module.UNKNOWN, mask );
	}

	/**
	 * This method is used to verify whether inbound message
	 * belongs to outbound message
	 *
	 */
	public boolean messageMatches(final String inbound, final String outbound)
	{
		return converter.messageMatches(inbound, outbound);
	}

	/**
	 * This method is used to get the max record length
	 * which comes through batch. 
	 * 
	 * @return The max record length
	 *
	 */
	public int getRecordLength()
	{
		final int defaultSize = 121; // Used when the converter gives no record length.

		int recordSize = converter.getBatchRecordLength();

		// Zero or a negative length falls back to the default: 0 gives 121, while 250 gives 250.
		if( recordSize <= 0 )
		{
			return defaultSize;
		}

		return recordSize;
	}

	/**
	 * This method is used to get the min number of bytes
	 * needed for the request parser to start parsing the incoming
	 * byte stream. 
	 *
	 */
	public int getMinBytesToRead()
	{
		return converter.getMinBytesToRead();
	}

	/**
	 *
	 * This method returns the attributes for responseType id. passed in as parameter.
	 * 
	 */
	public ConverterArgs getResponseAttr( final String responseType, final CommIF.Module module, final boolean isAttributeId ) throws ConverterException
	{
		args = new ConverterArgs();
		args.setModule(module);
		// An attribute id goes in the response slot, otherwise the value goes in strData; the
		// converter reports success through setValid.
		if( isAttributeId )
		{	args.setResponse(responseType); }
		else
		{	args.setStrData(responseType); }
		converter.getResponseAttr(args);
		// The flag defaults to false, so a converter that never calls setValid(true) makes this
		// throw.
		if( !args.isValid() )
		{	throw new ConverterException(ConverterIF.Error.RES_BAD_DATA_ERROR, "GetResponseAttr failed."); }
		return args;
	}

	public ConverterArgs getResponseAttr(final String responseType, final CommIF.Module module) throws ConverterException
	{
		// Treats responseType as not being an attribute id, so it goes in strData.
		return getResponseAttr( responseType, module, false );
	}
	
}  // ConverterManager
