/*
 * Contract that a communication module uses to drive one converter, and ConverterManager
 * implements it. Request calls turn a RequestIF into an args holder. The response overloads take a
 * string, bytes, a name/value map or a prepared holder and pass it to the converter. In
 * ConverterManager, most calls replace the holder that getConverterArgs later returns.
 */
package com.teltavel.sdk.converter;

import com.teltavel.sdk.comm.CommIF;
import com.teltavel.sdk.common.StringMapIF;
import com.teltavel.sdk.framework.exceptions.RequestException;
import com.teltavel.sdk.framework.interfaces.RequestIF;

import org.w3c.dom.Document;

/**
 * This is the Converter Manager interface.
 * It defines destination specific methods for doing the conversion. 
 * 
 * This interface is implemented by ConverterManager.
 */
public interface ConverterManagerIF
{
	/**
	 * Three distinct int codes, 0, 1 and 2; no method in this interface takes them.
	 */
	class MaskedFields             
	{
		public static final int REQUEST = 0;
		public static final int RESPONSE = 1;
		public static final int SOURCE = 2;
	}

	/**
	 * In ConverterManager this is null until the first call that builds a holder, then it is the
	 * one from the latest such call.
	 */
	ConverterArgs getConverterArgs();
	ConverterIF getConverter();
	ConverterArgs convertRequest(RequestIF request) throws ConverterException, RequestException;
	ConverterArgs convertRequest(RequestIF request, boolean isMasked) throws ConverterException, RequestException;
	Document convertResponse(StringMapIF map) throws ConverterException;
	ConverterArgs convertResponse(String message, String formatName, String recDelim, String fieldDelim, CommIF.Module module, boolean mask) throws ConverterException;
	/**
	 * In ConverterManager this overload converts the given holder in place and does not replace
	 * the stored one.
	 */
	ConverterArgs convertResponse(ConverterArgs args) throws ConverterException;
	ConverterArgs convertResponse(String message, String formatName, String delim) throws ConverterException;
	ConverterArgs convertResponse(String message, String formatName) throws ConverterException;
	ConverterArgs convertResponse(String message) throws ConverterException;
	ConverterArgs convertResponse(byte[] byteMessage) throws ConverterException;
	ConverterArgs convertResponse(byte[] byteMessage, boolean mask) throws ConverterException;
	ConverterArgs convertResponse(String message, boolean mask) throws ConverterException;
	int getMinBytesToRead();	
	/**
	 * ConverterManager returns 121 when the converter reports zero or less.
	 */
	int getRecordLength();
	boolean messageMatches(String inbound, String outbound);
	/**
	 * When isAttributeId is true, responseType goes in as the response; otherwise it goes in as
	 * strData.
	 */
	ConverterArgs getResponseAttr(String responseType, CommIF.Module module, boolean isAttributeId) throws ConverterException;
	ConverterArgs getResponseAttr(String responseType, CommIF.Module module) throws ConverterException;
}
