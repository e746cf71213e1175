package com.teltavel.sdk.converter;

/**
 * A converter is used to translate between external representation (i.e. XML)
 * and internal representation.
 * 
 * A Network module will have a ConverterManager instance to drive its 
 * ConverterIF instance.
 * 
 *  This interface is implemented by
 * 		1. SpectrumBatchConverter - Converter used with batch (SFTP & TCP).
 * 		2. SpectrumOnlineConverter - Converter used with online (HTTPS & TCP).
 */
public interface ConverterIF
{
	/**
	 * Converts a request into a wire representation
	 * 
	 * @param args Inbound/Outbound data
	 */
	public abstract void convertRequest( ConverterArgs args ) throws ConverterException;


	/**
	 * Converts a response from the wire into an internal structure.  
	 * 
	 * @param args Inbound/Outbound data
	 */
	public abstract void convertResponse( ConverterArgs args ) throws ConverterException;


	/**
	 * Match inbound with outbound message
	 * 
	 * @param inbound first part of the string to match on
	 * @param outbound second part to match on
	 */
	public abstract boolean messageMatches( String inbound, String outbound );


	/**
	 * Batch record length if applicable
	 * 
	 */
	int getBatchRecordLength();


	/**
	 * Returns certain parameters based on the secondary ID.
	 * 
	 * @param args Inbound/Outbound data
	 */
	public abstract void getResponseAttr( ConverterArgs args ) throws ConverterException; 


	/**
	 * Minimum bytes to read from the wire for batch
	 * 
	 */
	public abstract int getMinBytesToRead();
	

	public abstract String getFileTerminator();


	public abstract void reset();
	
	
	/*************************** Error definitions ***********************/
	static public class Error
	{

		/**
		 * Ordinals follow declaration order, from 0 for REQ_XML_PARSER_ERROR up to 11 for
		 * UNKNOWN_ERROR. No equals is defined, so these single instances compare by identity.
		 */
		public static final Error REQ_XML_PARSER_ERROR = new Error("ReqXMLParserError");
		public static final Error REQ_INITIALIZATION_ERROR = new Error("ReqInitializationError");
		public static final Error REQ_FORMAT_NOT_FOUND_ERROR = new Error("ReqFormatNotFoundError");
		public static final Error REQ_BAD_DATA_ERROR = new Error("ReqBadDataError");
		public static final Error REQ_MISSING_ATTR_ERROR = new Error("ReqMissingAttrError");
		public static final Error REQ_UNKNOWN_VER_ERROR = new Error("ReqUnknownVerError");

		public static final Error RES_INITIALIZATION_ERROR = new Error("ResInitializationError");
		public static final Error RES_XML_PARSER_ERROR = new Error("ResXMLParserError");		
		public static final Error RES_BAD_DATA_ERROR = new Error("ResBadDataError");
		public static final Error RES_FORMAT_NOT_FOUND_ERROR = new Error("ResFormatNotFoundError");
		public static final Error RES_XML_CREATION_ERROR = new Error("ResXMLCreationError");
		public static final Error UNKNOWN_ERROR = new Error("UnknownError");

		public String toString() {
			return name;
		}

		/**
		 * Casts its argument, so only Error values may be passed.
		 */
		public int compareTo(Object o) {
			return ordinal - ((Error) o).ordinal;
		}

		private final String name;
		private final int ordinal;

		/**
		 * Declared after the constants, which count up from the field's default of zero; this
		 * initializer then resets it to 0, which changes nothing because no further instances are
		 * created.
		 */
		private static int nextOrdinal = 0;

		private Error(String name) {
			ordinal = nextOrdinal++;
			this.name = name;
		}
	}
	
}
