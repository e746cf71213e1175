/*
 * Carries the inputs and outputs of one conversion between ConverterManager and a converter. In
 * the shown manager code, each call builds a fresh instance, fills in the inputs, and passes it to
 * the converter, which writes its results into the same object. For a request, that input is the
 * request Document plus the mask flag. For a response, it is the message, delimiters, format,
 * module and mask. A getResponseAttr lookup fills either the response or strData, then reads valid
 * back. Setters store the given reference, so arrays and Documents stay shared with the caller.
 */
package com.teltavel.sdk.converter;

import com.teltavel.sdk.comm.CommIF;
import com.teltavel.sdk.common.BooleanMap;
import com.teltavel.sdk.common.StringMapIF;
import com.teltavel.sdk.framework.interfaces.NetMode;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

/**
 * Holder class for Converter IO.
 *
 */
public class ConverterArgs
{
	/**
	 * Fixed set of amount kinds with ordinals given in declaration order: Sales 0, Refund 1, None
	 * 2.
	 */
	public static class AmtType {
		private final String name;
		private final int ordinal;
		/**
		 * Static fields initialize in textual order, so this is already 0 when the constants
		 * further down are built.
		 */
		private static int nextOrdinal = 0;
		private AmtType(String name) {
			ordinal = nextOrdinal++;
			this.name = name;
		}
		public String toString() {
			return name;
		}
		
		public int compareTo(Object o) {
			// Gives a negative, zero or positive result from the ordinal difference; for example,
			// Sales against None gives 0 - 2 = -2. An argument that is not an AmtType throws
			// ClassCastException.
			return ordinal - ((AmtType) o).ordinal;
		}
		
		/**
		 * Equality is by ordinal through compareTo. Null or an object of another type is never
		 * equal.
		 */
		public boolean equals(Object o) {
			if ( o instanceof AmtType && compareTo(o) == 0 ) 
				return true;
			else
				return false;
		}
		
		public int getOrdinal() {
			return ordinal;
		}
		
		public static final AmtType Sales = new AmtType("Sales");
		public static final AmtType Refund = new AmtType("Refund");
		public static final AmtType None = new AmtType("None");
	}
	
	private String req = null;
	private Document reqDoc = null;

	private String maskedReq = null;
	private Document maskedReqDoc = null;
	
	private String resp = null;
	private String maskedResp = null;
	
	private Document respDoc = null;
	private Document maskedRespDoc = null;
	
	/**
	 * ConverterManager copies its isMasked or mask parameter here; the masked request and response
	 * fields are stored apart from the plain ones.
	 */
	private boolean mask = false;
	private StringMapIF responseTable = null;
	/**
	 * On the ConverterManager string response path, this holds message.length() before the
	 * converter runs.
	 */
	private int intData = 0;
	private long longData = 0l;
	private String strData = null;
	/**
	 * ConverterManager.getResponseAttr throws RES_BAD_DATA_ERROR when this is still false after
	 * the converter returns.
	 */
	private boolean valid = false;
	private CommIF.Module module;
	private boolean skipWrite = false;
	private AmtType orderType;

	private String fieldDelim = null;
	private String recordDelim = null;
	private String format = null;
	private String fileTerminator = null;
	
	private NetMode mode = null;
	private byte[] reqByteArray = null;
	private byte[] respByteArray = null;
	private BooleanMap duplicateFieldsMap = null;

	
	public byte[] getReqByteArray() {
		
		return reqByteArray;
	}

	public void setReqByteArray(byte[] data) {
		this.reqByteArray = data;
	}
	
	public byte[] getRespByteArray() {
		
		return respByteArray;
	}

	public void setRespByteArray(byte[] data) {
		this.respByteArray = data;
	}
	
	public void setModule( CommIF.Module data )
	{
		module = data;		
	}

	public CommIF.Module getModule()
	{
		return module;
	}

	public void setFileTerminator( String value ) 
	{
		fileTerminator = value;
	}

	public String getFileTerminator() 
	{
		return fileTerminator;
	}

	public void setFormat( String value ) 
	{
		format = value;
	}

	public String getFormat() 
	{
		return format;
	}

	public void setFieldDelimiter( String value ) 
	{
		fieldDelim = value;
	}

	public String getFieldDelimiter() 
	{
		return fieldDelim;
	}

	public void setRecordDelimiter( String value ) 
	{
		recordDelim = value;
	}

	public String getRecordDelimiter() 
	{
		return recordDelim;
	}
			
	public void setOrderType( AmtType data ) 
	{
		orderType = data;
	}

	public AmtType getOrderType() 
	{
		return orderType;
	}

	public boolean isValid() 
	{
		return valid;
	}

	public void setValid( boolean data ) 
	{
		this.valid = data;
	}

	public void setStrData( String data ) 
	{
		strData = data;
	}

	public String getStrData() 
	{
		return strData;
	}

	public void setIntData( int data ) 
	{
		intData = data;
	}

	public int getIntData() 
	{
		return intData;
	}
	
	public void setLongData( long data ) 
	{
		longData = data;
	}

	public long getLongData() 
	{
		return longData;
	}
	
	public void setDataTable( StringMapIF data ) 
	{
		responseTable = data;
	}

	public StringMapIF getDataTable() 
	{
		return responseTable;
	}
	
	public void setMask( final boolean data ) 
	{
		 mask = data;
	}

	public boolean getMask() 
	{
		return mask;
	}
	
	public void setRequest( String data ) 
	{
		  req = data;
	}

	public String getRequest() 
	{
		return req;
	}
	
	public void setMaskedRequest( String data )
	{
		maskedReq = data;
	}
	
	public String getMaskedRequest()
	{
		return maskedReq;
	}
	
	public void setResponse( String data ) 
	{
		resp = data;
	}

	public String getResponse() 
	{
		return resp;
	}
	
	public void setMaskedResponse( String data )
	{
		maskedResp = data;
	}
	
	public String getMaskedResponse()
	{
		return maskedResp;
	}
	
	public boolean skipWrite()
	{	return skipWrite;	}

	public void setSkipWrite( final boolean data )
	{
		skipWrite = data;
	}
	
	public void setRequestDoc( Document data ) 
	{
		reqDoc = data;
	}

	public Document getRequestDoc() 
	{
		return reqDoc;
	}
	
	public void setMaskedReqDoc( Document data )
	{
		maskedReqDoc = data;
	}

	public Document getMaskedReqDoc(){
		
		return maskedReqDoc;
	}
	
	public void setRespDoc( Document data ) 
	{
		respDoc = data;
	}

	public Document getRespDoc() 
	{
		return respDoc;
	}
	
	public void setMaskedRespDoc( Document data )
	{
		maskedRespDoc = data;
	}

	public Document getMaskedRespDoc(){
		
		return maskedRespDoc;
	}
	
	public void setDuplicateFields(BooleanMap duplicateFields){
		this.duplicateFieldsMap = duplicateFields;
	}

	public BooleanMap getDuplicateFields(){
		return duplicateFieldsMap;
	}
	
	public void print( Logger log ) 
	{	
		// A null logger makes this a no-op rather than throwing.
		if ( log == null ) {
			return;
		}
		// The checks skip building the strings unless debug is on. Only the listed scalar and
		// string fields are logged; Documents, byte arrays, longData, module, mask and the data
		// table are not.
		if ( log.isDebugEnabled() ) {
			try 
			{
			  log.debug("Request[" + req + "]");
			  log.debug("Response[" + resp + "]");
			  log.debug("String data[" + strData + "]");
			  log.debug("File terminator[" + fileTerminator + "]");
			  log.debug("Field delimiter[" + fieldDelim + "]");
			  log.debug("Record delimiter[" + recordDelim + "]");
			  log.debug("Integer data[" + intData + "]");
			  log.debug("Format name[" +  format + "]");
			  log.debug("Skipwrite[" + skipWrite + "]" );
			  log.debug("Isvalid[" + valid + "]" );
			} 
			catch (Exception e) { }
		} 
	}
	
	public void setNetMode(NetMode inputMode) {
        this.mode = inputMode;
}
    public NetMode getNetMode() {
        return this.mode;
    }

}
