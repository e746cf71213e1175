/*
 * Builds Spectrum request messages from field data according to an XML template, and reads record
 * counts and amounts back out of delimited batch strings. getInstance keeps one lazily initialized
 * object per request type (Online, Batch, PNSOnline) in static fields. initialize resolves the
 * template file and calls loadTemplate to fill requestFormatSet, requestDataMap and
 * requestAttrMap, then checks the SDK version and caches delimiters and lengths; every other
 * method reads those three collections by dotted keys such as field+".Length".
 * validateAndConvertData validates each format with validateData, which may first load it on
 * demand, then turns it into text through convertRequestData, fillStaticFormatData and
 * fillVariableFormatData, while convertISORequestData builds byte messages and hands bitmap
 * sections to the recursive fillBitMapFormatData. getAllArrayFields and fillVariableFormatData
 * share arrCntVal, and on-demand loads can add to requestFormatSet while other methods iterate it.
 */
package com.teltavel.sdk.converter;

import com.teltavel.sdk.common.ByteArrayBuilder;
import com.teltavel.sdk.common.FileHandler;
import com.teltavel.sdk.common.SpecialBitSet;
import com.teltavel.sdk.common.StringLinkedHashMap;
import com.teltavel.sdk.common.StringMapIF;
import com.teltavel.sdk.common.Utils;
import com.teltavel.sdk.configurator.Configurator;
import com.teltavel.sdk.configurator.ConfiguratorException;
import com.teltavel.sdk.configurator.ConfiguratorIF;

import java.io.InputStream;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

/**
 * This class handles handles logic related to  converting request data into spectrum format.
 * This is a singleton class for each SpectrumRequest type.
 */

public class SpectrumRequest {

	/**
	 * Names from the template's format set: format paths, field paths and entries such as
	 * field+".Mask". loadTemplate(null) replaces this set and each named load adds to it. The
	 * order of this set decides the order of fields in every built message.
	 */
	private  Set requestFormatSet = new LinkedHashSet();

	/**
	 * Format names already merged in by loadTemplate(name). validateData loads only names missing
	 * here, and returnFieldvalue refuses to read a record whose "Request."+format is absent.
	 */
	private  Set cacheFormat = new LinkedHashSet();

	/**
	 * Template values keyed by dotted path, e.g. field+".Length", field+".Type" or
	 * "Order.AmountFieldName". The field-level fill, mask and batch methods read them.
	 */
	private  StringMapIF requestDataMap = new StringLinkedHashMap();

	/**
	 * Template attributes keyed by dotted path, e.g. format+".FormatType", format+".PrefixLength"
	 * or format+".Bit". These steer how whole formats and bitmaps are built.
	 */
	private  StringMapIF requestAttrMap = new StringLinkedHashMap();

	/**
	 * Placed between messages. initialize sets it from the MessageDelimiter attribute, or to a
	 * carriage return (hex 0D) when that attribute is absent.
	 */
	private String reqMsgDelimiter;

	/**
	 * Appended after each format by convertRequestData when fmtDelimiter is true. It comes from
	 * the FormatDelimiter attribute, or is a carriage return.
	 */
	private String reqFmtDelimiter;

	/**
	 * Stays null until initialize sets it from the Version value, or to "0.0". validateData and
	 * validateAndConvertData require the caller's version to equal it as a string.
	 */
	private String reqTemplateVersion = null;

	/**
	 * Set only at the end of a successful initialize. resetObject clears it so initialize can run
	 * again on the same object.
	 */
	private boolean initialized = false;

	private Logger engineLogger;

	private Logger ecommerceLogger;

	private ConfiguratorIF configurator;

	/**
	 * Template file names for the three request types; initialize resolves them with
	 * FileHandler.getFilePath under "converter".
	 */
	private static String onlineRequestXML = "SpectrumOnlineRequest.xml";

	private static String batchRequestXML = "SpectrumBatchRequest.xml";
	
	private static String onlinePNSRequestXML = "SpectrumOnlinePNSRequest.xml";
	
	/**
	 * Resolved template path. It stays null when the type is unknown or the file is not found,
	 * which initialize reports as INIT_ERROR.
	 */
	private String spectrumSrcFilename=null;

	/**
	 * When true, the first load leaves out the "Request" node and each format is parsed later, on
	 * first use. initialize sets it from LoadOnDemand, and it is true when that element is absent.
	 */
	private boolean formatOnDemand=false ;

	/**
	 * Cached object per request type. getInstance fills these fields; reset and resetObject null
	 * them so the next getInstance builds a new object.
	 */
	private static SpectrumRequest spectrumOnlineInstance=null;

	private static SpectrumRequest spectrumBatchInstance=null;

	private static SpectrumRequest spectrumOnlinePNSInstance=null;
	
	/**
	 * Batch record length, 1000 by default. getTotalRecord and returnSingleRecord treat a batch
	 * string as records of this many characters, each followed by one delimiter character.
	 * fillStaticFormatData also expects it as the length of a format that has no Length attribute
	 * of its own.
	 */
	int defaultFormatLength;

	/**
	 * Name at the start of each order record in a batch string, "S" by default. Its fields are
	 * looked up as "Request."+name+"."+field.
	 */
	String orderRecordFmtName=null;

	/**
	 * Number of leading characters that getRequestFormat returns as the format name; 0 when not
	 * configured.
	 */
	int  formatIndicatorLength;

	String fileTerminator=null;

	/**
	 * Written by getAllArrayFields and read by fillVariableFormatData for the CountSize prefix. As
	 * instance state, it holds the count of the last array field expanded on this object.
	 */
	int arrCntVal=0;
	
	

	/**
	 * Positions per bitmap block for PNSOnline, from DefaultBitMapSize or 64. A bit number is
	 * split into a block index (bit / size) and a position (bit % size).
	 */
	private int bitMapSize;
	
	/**
	 * Format paths whose FormatType attribute is BITMAP in any case, gathered by initialize for
	 * PNSOnline. returnBitMapFormat searches this set to find the bitmap a format belongs to.
	 */
	private Set bitMapFormatSet = new LinkedHashSet();
	
	/**
	 * Private, so instances come only from getInstance, one per request type.
	 */
	private SpectrumRequest() {}



	/**
	 * Fixed set of error kinds carried by SpectrumRequestException. Each constant takes the next
	 * ordinal as the class initializes, and equality compares ordinals rather than names.
	 */
	public static class Error {

		private final String name;

		/**
		 * Declared ahead of the constants, so it is already 0 when their initializers run. That
		 * gives FORMAT_NOT_FOUND_ERROR ordinal 0, BAD_DATA_ERROR 1, and so on in declaration
		 * order.
		 */
		private static int nextOrdinal = 0;

		private final int ordinal = nextOrdinal++;

		private Error(String name) {
			this.name = name;
		}

		public String toString() {
			return name;
		}

		/**
		 * Returns the ordinal difference, so the sign follows declaration order; e.g.
		 * BAD_DATA_ERROR (1) against INIT_ERROR (3) gives -2.
		 */
		public int compareTo(Object o) {
			return ordinal - ((Error)o).ordinal;
		}

		public boolean equals(Object o) {
			if(o instanceof Error && compareTo(o)==0)
				return true;
			return false;
		}

		public static final Error FORMAT_NOT_FOUND_ERROR =
			new Error("FormatNotFoundError");

		public static final Error BAD_DATA_ERROR =
			new Error("BadDataError");

		public static final Error MISSING_ATTR_ERROR =
			new Error("MissingAttrError");

		public static final Error INIT_ERROR =
			new Error("InitError");

		public static final Error XML_PARSER_ERROR =
			new Error("XMLParserError");

		public static final Error LENGTH_ERROR =
			new Error("LengthError");

		public static final Error UNKNOWN_VER_ERROR =
			new Error("UnknownVerError");

	}

	/**
    * Clears the cached Online, Batch and PNS Online instances.
    */
	public void reset() {
		// Clears the static cache for all three types, not just this object's type, and logs
		// through this object's engine logger. Objects already handed out keep working, and the
		// next getInstance builds and initializes new ones.
		if(spectrumOnlineInstance!=null) {
			engineLogger.info("Initiated a Spectrum Online request reset");
			spectrumOnlineInstance=null;
		}
		if(spectrumBatchInstance!=null){
			engineLogger.info("Initiated a Spectrum Batch request reset");
			spectrumBatchInstance=null;
		}
		if(spectrumOnlinePNSInstance!=null ) {
			engineLogger.info("Initiated a Spectrum Online PNS request reset");
			spectrumOnlinePNSInstance=null;
		}
	}

	/**
	 * This method loads the  online, Batch or PNS online Spectrum Request  XML if not already loaded.
	 * @param requestType It is the SpectrumRequest type, the allowed values are "Online",
	 * "Batch" and "PNSOnline". If any other value is passed then a null value is returned.
	 * @return SpectrumRequest object.
	 * @throws SpectrumRequestException      
	*/
	public static synchronized SpectrumRequest getInstance(String requestType) 
	throws SpectrumRequestException {
		// The method is synchronized on the class, so for each type at most one thread creates and
		// initializes the cached object. An unknown type falls through to return null, and a null
		// type throws NullPointerException from equals.
		try {
			if(requestType.equals("Online")) {
				if(spectrumOnlineInstance==null) {
					spectrumOnlineInstance=new SpectrumRequest();
					spectrumOnlineInstance.initialize("Online");
				}
				return spectrumOnlineInstance;
			} else if(requestType.equals("Batch")) {
				if(spectrumBatchInstance==null) {
					spectrumBatchInstance=new SpectrumRequest();
					spectrumBatchInstance.initialize("Batch");
				}
				return spectrumBatchInstance;
			}else if(requestType.equals("PNSOnline")) {
				if(spectrumOnlinePNSInstance==null) {
					spectrumOnlinePNSInstance=new SpectrumRequest();
					spectrumOnlinePNSInstance.initialize("PNSOnline");
				}
				return spectrumOnlinePNSInstance;
			}
		} catch(SpectrumRequestException e) {
			throw e;
		}
		return null;
			
	}



	/**
	 * Drops the cached object for the given type so the next getInstance starts over, and clears
	 * initialized on this object. initialize calls it before throwing on a missing file, an
	 * incompatible version or an XML failure.
	 */
	private void resetObject(String requestType) {
		if(requestType.equals("Online")) {
			spectrumOnlineInstance=null;

		} else if(requestType.equals("Batch")) {
			spectrumBatchInstance=null;
		}

		if(requestType.equals("PNSOnline")) {
			spectrumOnlinePNSInstance=null;

		} 
		
		initialized=false;
	}

	/**
	 * This method loads the Spectrum Request XML and stores it as a Map.
	 * @param requestType It is the SpectrumRequest type, the allowed values are "Online",
	 * "Batch" and "PNSOnline".
	 * @throws SpectrumRequestException      
	 */
	public void initialize(String requestType) throws SpectrumRequestException{
		
		
		// Runs the load once per object; later calls return at once while initialized is true.
		if(!initialized) {

			try {

				configurator = Configurator.getInstance();
			} catch(ConfiguratorException e) {
				throw new SpectrumRequestException(Error.INIT_ERROR,e.toString(), e);
			}
			if(configurator==null)
				throw new SpectrumRequestException(Error.INIT_ERROR,"The Configurator could not be loaded.");
			try {

				engineLogger = configurator.getCommonEngineLogger();
				ecommerceLogger = configurator.getCommonEcommerceLogger();
				
				// A missing LoadOnDemand element means formats load on demand. Any text other than
				// true, ignoring case, means the whole template loads now.
				String cacheOption=Utils.getXPathValue(configurator.getDOM(), "//Converter/LoadOnDemand/text()");
				
				formatOnDemand=cacheOption==null? true: cacheOption.toUpperCase().equals("TRUE");

				// An unrecognised type leaves spectrumSrcFilename null, and the next check turns
				// that into INIT_ERROR.
				if(requestType.equals("Online")) 
					spectrumSrcFilename = FileHandler.getFilePath(this,onlineRequestXML,"converter");
				else if(requestType.equals("Batch"))
					spectrumSrcFilename = FileHandler.getFilePath(this,batchRequestXML,"converter");
				else if(requestType.equals("PNSOnline"))
					spectrumSrcFilename = FileHandler.getFilePath(this,onlinePNSRequestXML,"converter");
				
				if(spectrumSrcFilename==null) {
					resetObject(requestType);
					throw new SpectrumRequestException(Error.INIT_ERROR,
					"Exception while loading the Spectrum request source, could't locate the XML file"); 
				} 

				// Loads the template and replaces the three collections. This step must come
				// first, because the version check and every setting below read requestDataMap and
				// requestAttrMap.
				loadTemplate(null);

				// Rejects the template when the configurator's SDK version breaks its
				// MinSDKVersion, MaxSDKVersion or SupportedSDKVersion rules.
				if(!ValidateTemplateVersion()) {
					resetObject(requestType);
					throw new SpectrumRequestException(Error.INIT_ERROR,
					"Exception while loading the Spectrum request source, the current template version is not compatible with the core SDK version");
				}
				
				
				reqMsgDelimiter=requestAttrMap.get("MessageDelimiter")==null ? 
				Utils.hexToString("0D"):requestAttrMap.get("MessageDelimiter");
	
				reqFmtDelimiter=requestAttrMap.get("FormatDelimiter")==null ?
				Utils.hexToString("0D"):requestAttrMap.get("FormatDelimiter");
	
				reqTemplateVersion=requestDataMap.get("Version")==null?"0.0":requestDataMap.get("Version");
	
				// DefaultFormatLength and FormatIndicatorLength go through Integer.parseInt. A
				// non-numeric value raises NumberFormatException, which the XMLUtilityException
				// handler below does not catch.
				defaultFormatLength=requestDataMap.get("DefaultFormatLength")==null? 
				1000:Integer.parseInt(requestDataMap.get("DefaultFormatLength"));
	
				orderRecordFmtName=requestDataMap.get("Order.FormatName")==null? 
				"S":requestDataMap.get("Order.FormatName");
	
				formatIndicatorLength=requestDataMap.get("FormatIndicatorLength")==null? 
				0:Integer.parseInt(requestDataMap.get("FormatIndicatorLength"));
	
				
				// Batch loads the order record format right away. getAmount, getSalesAmount,
				// getRefundAmount and isOrderRecord read its Position and Length entries.
				if(requestType.equals("Batch")) 
					loadTemplate("Request."+orderRecordFmtName);
				
				// PNSOnline loads the message header format, then reads the bitmap block size and
				// collects the bitmap formats from the attributes.
				if(requestType.equals("PNSOnline")) {
					loadTemplate("Request.MessageHeader");
					 	bitMapSize=requestDataMap.get("DefaultBitMapSize")==null? 
							64:Integer.parseInt(requestDataMap.get("DefaultBitMapSize"));
				
					Iterator it = requestAttrMap.entrySet().iterator();
						while (it.hasNext()) {
							Map.Entry e = (Map.Entry) it.next();
							// Only the value BITMAP, in any case, qualifies. E.g.
							// "Request.Body.FormatType"="bitmap" adds "Request.Body" by cutting
							// the key at its last dot, while BitMapVariable or BitMapFixed values
							// add nothing.
							if(e.getKey().toString().endsWith("FormatType") && e.getValue().toString().toUpperCase().equals("BITMAP"))  {
								bitMapFormatSet.add(e.getKey().toString().substring(0,e.getKey().toString().lastIndexOf('.')));
							}
						}
				}
				
				
				fileTerminator=requestAttrMap.get("TCPFileTerminator.Value")==null ? 
					"EOFEOFEOF"+Utils.hexToString("0D0D"):requestAttrMap.get("TCPFileTerminator.Value");
	
				engineLogger.info("Successfully loaded the Spectrum request source["+
				spectrumSrcFilename+"]");
				engineLogger.info("Spectrum request template Version  ["+reqTemplateVersion+"]");
	
				// Set only after every step above has succeeded, so a failed load can be retried
				// by calling initialize again.
				initialized=true;
	
	
			} catch(XMLUtilityException e) {

				// A parser failure logs the file, drops the cached object for this type and is
				// rethrown as XML_PARSER_ERROR with the cause attached.
				engineLogger.info(
				"Failed to load the Spectrum request template ["+spectrumSrcFilename+"]");	
				resetObject(requestType);
	
				throw new SpectrumRequestException(Error.XML_PARSER_ERROR,
				"Exception while loading the Spectrum request source ["+
				spectrumSrcFilename+"]"+e.toString(),e);
			} 
		}
	} 

	/**
	 * This method returns the Batch request template's format delimiter.
	 * @return String which contains the format delimiter attribute. In case the format
	 * delimiter is not present then the return value would be "CR" = 0x0D   
	 */
	public String returnFmtDelimiter()  {

		return reqFmtDelimiter;
	}


	/**
	 * This method returns the Batch request template's TCP file terminator.
	 * @return String which contains the  file terminator attribute. In case the file
	 * terminator is not present, the return value would be "EOFEOFEOF" + "CRCR"    
	 */
	public String returnFileTerminator()  {

		return fileTerminator;
	}



	/**
	 * Writes every data entry and every attribute entry as key[value], then each format name, at
	 * debug level. A ConcurrentModificationException from a concurrent template load is logged
	 * instead of thrown.
	 */
	private void dumpRequestTemplate(StringMapIF reqDataMap,
	StringMapIF reqAttrMap, Set reqFormatSet) {
		try {
			engineLogger.debug("Request Template Information");
			engineLogger.debug("----------------------------");
			Iterator it=reqDataMap.entrySet().iterator();
			while(it.hasNext()) {
				Map.Entry entry=(Map.Entry)it.next();
				engineLogger.debug(
					entry.getKey()+"["+entry.getValue()+"]");
		
			}
			it=reqAttrMap.entrySet().iterator();
			while(it.hasNext()) {
				Map.Entry entry=(Map.Entry)it.next();
				engineLogger.debug(
					entry.getKey()+"["+entry.getValue()+"]");
		
			}
			it=reqFormatSet.iterator(); 
			while(it.hasNext()) {
				engineLogger.debug(it.next());
			}

			engineLogger.debug("End Request Template Information");
			engineLogger.debug("--------------------------------");
		} catch(ConcurrentModificationException e) {
			engineLogger.debug("Exception while dumping the templates "+e.toString(), e);
		} 


	}


	/**
	 * This method retruns the delimiter used between each message. 
	 * @return String object. The default value is 0x0D (CR) but it can be modifed by changing,
	 * the value of attribute MessageDelimiter in the SpectrumRequest templates.    
	*/		
	public String getReqMsgDelimiter() {

		return reqMsgDelimiter;
	}



	private String getReqFmtDelimiter() {
		return reqFmtDelimiter;
	}

	/**
	 * This method validates if an outbound message is a valid response to an inbound message. 
	 * @param inboundMessage	Message attribute name for request message.
	 * @param outboundMessage   Message attribute name for response message.
	 * @return boolean. true is the response message is valid or else false.    
	*/	
	public boolean messageMatches(String inboundMessage, 
	String outboundMessage) {

		// The template lists allowed replies as a comma-separated value under
		// "MessageFormat."+inbound+".Response". E.g. "A1,A2" accepts A2 but not " A2", because
		// entries are compared exactly and untrimmed. When there is no entry, no reply matches.
		String outboundMsgFmt=requestDataMap.get("MessageFormat."+inboundMessage+".Response");

		if(outboundMsgFmt==null)
			return false;
		String[] outboundMsgFmtArr=outboundMsgFmt.split(",");

		for(int ctr=0; ctr<outboundMsgFmtArr.length; ctr++) {
			if(outboundMsgFmtArr[ctr].equals(outboundMessage))
				return true;
		}

		return false;
	}

	/**
	 * This method extracts the format of the inboundMessage. 
	 * @param requestData	The request data which contains the format.
	 * @return String object. The extracted format.    
	*/	
	public String getRequestFormat(String requestData) {


		if(requestData == null) return null;

		// The data must be strictly longer than the indicator. With length 2, "AB123" gives "AB",
		// while "AB" alone gives null.
		if(requestData.length()<=formatIndicatorLength) return null;

		return requestData.substring(0,formatIndicatorLength);

	}


	/**
	 * This method retruns the set that contains all the formats of the request template. 
	 * @return  Set object. A set of String objects.    
	*/	
	public  Set getFormatSet() {

		// Returns the set held by this object. Named loads add to that same set, but a whole load
		// replaces the field with a new set; getDataMap and getAttrMap behave the same way.
		return requestFormatSet;
	}

	/**
	 * This method retruns the map that contains  all the fields of the request template. 
	 * @return  StringMapIF object. A map of key (field name) and value (field value) pairs.    
	*/	
	public  StringMapIF getDataMap() {

		return requestDataMap;
	}


	/**
	 * This method retruns the map that contains  all the attribute of the request template. 
	 * @return  StringMapIF object. A map of key (field name) and value (field value) pairs.    
	*/	
	public  StringMapIF getAttrMap() {

		return requestAttrMap;
	}



	/**
	 * Collects template entries whose names end in "Mask", such as field+".Mask".
	 * maskRequestSource uses them to find the fields to mask.
	 */
	private Set getAllMaskField() throws SpectrumRequestException {

		int ctr=0;
		Set fieldSet = new LinkedHashSet();

		// The scan is retried because a synchronized loadTemplate call may add to requestFormatSet
		// during iteration. Each ConcurrentModificationException clears the partial result, and
		// the fifth one becomes BAD_DATA_ERROR. Setting ctr to 6 ends the loop after a clean pass.
		while(ctr<5) {
			try {
				Iterator it = requestFormatSet.iterator();

				while(it.hasNext()){
					String currField = (String)it.next();
					if(currField.endsWith("Mask")) {
						fieldSet.add(currField);
					}
				}
				ctr=6;

			} catch(ConcurrentModificationException e) {
				ctr++;
				fieldSet.clear();
				if(ctr>=5) 
					throw new SpectrumRequestException(Error.BAD_DATA_ERROR, 
					"Exception while converting the request - ConcurrentModificationException in getAllMaskField()");

			}
		}
		return fieldSet;

	}

	/**
	 * Expands array placeholders in a variable format's field list. A field with no ArrayName
	 * entry passes through unchanged. An array field is replaced by the fields of each numbered
	 * occurrence, and is kept itself only when its Include attribute is true. E.g. field F with
	 * ArrayName "Item" and dataMap F="2" yields the fields directly under format+".Item1" and
	 * format+".Item2".
	 */
	private Set getAllArrayFields(Set fieldSet, StringMapIF dataMap,String format) 
	throws SpectrumRequestException {

		Set arrFieldSet = new LinkedHashSet();

		try {
			Iterator it = fieldSet.iterator();
			while(it.hasNext()) {
				String fieldName=(String)it.next();
				if(!requestDataMap.containsKey(fieldName+".ArrayName")) {
					arrFieldSet.add(fieldName);
					continue;
				}

				String arrName=
				requestDataMap.get(fieldName+".ArrayName");

				String addToList=requestAttrMap.get(fieldName+".Include");
				
				if(addToList!=null && addToList.toUpperCase().equals("TRUE")) 
					arrFieldSet.add(fieldName);
				
				// Reset for each array field, so after the loop it holds the count of the last
				// array field seen. It is 0 when that field has no value in dataMap.
				arrCntVal=0;
				if(dataMap.containsKey(fieldName)) {
					String arrCnt=dataMap.get(fieldName);

					if(arrCnt!=null)
					 arrCntVal = Integer.parseInt(arrCnt);

					for(int ctr=1; ctr<=arrCntVal;ctr++) {
						Set arrayFields=getAllField(format+"."+arrName+ctr);	
						arrFieldSet.addAll(arrayFields);
					}
				} 
			}
			return arrFieldSet;
		} catch(Exception e) {

			// Any failure, a non-numeric count included, is reported as BAD_DATA_ERROR.
			throw new SpectrumRequestException(Error.BAD_DATA_ERROR, 
			"Exception while converting the request - ConcurrentModificationException in getAllArrayField()");

		}
	}

	
	/**
	 * Returns the entries one level under formatName, in template order. That order is the order
	 * in which the fields are laid out in the message.
	 */
	private Set getAllField(String formatName) throws SpectrumRequestException{

		Set fieldSet = new LinkedHashSet();
		int ctr=0;
		// Retried up to five times on ConcurrentModificationException, as in getAllMaskField.
		while(ctr<5) {
			try {
				Iterator it = requestFormatSet.iterator();
				while(it.hasNext()){
					String currField = (String)it.next();
					
					// formatName is used as a regular expression followed by any one character and
					// a run without dots. E.g. for "Request.S", "Request.S.Amt" is kept but
					// "Request.S.Amt.Mask" is not.
					if(currField.startsWith(formatName) && 
						currField.matches(formatName+".[^\\.]*")) {
						fieldSet.add(currField);
					}	
				}

				ctr=6;
			} catch(ConcurrentModificationException e) {
				ctr++;
				fieldSet.clear();
				if(ctr>=5) 
					throw new SpectrumRequestException(Error.BAD_DATA_ERROR, 
					"Exception while converting the request - ConcurrentModificationException in getAllField()");

			}
		}	

		return fieldSet;
	}



	/**
	 * Returns a buffer of the field's Length pre-filled with its Fillwith (a space when absent).
	 * With a one-character Fillwith "0" and Length 5 this gives "00000", with capacity equal to
	 * Length. A missing Length makes Integer.parseInt throw NumberFormatException.
	 */
	private StringBuffer getFieldStructure(String fieldName) {

		int len=Integer.parseInt(requestDataMap.get(
			fieldName+".Length"));
		
		String fillWith=requestDataMap.get(
				fieldName+".Fillwith");
		
		fillWith = fillWith==null? " " : fillWith;				

		StringBuffer msg=new StringBuffer(len);
		for(int ctr=0; ctr<msg.capacity(); ctr++) msg.append(fillWith);
		return msg;

	}

	/**
	 * Writes data into a pre-filled field buffer following the template's Length, Default, Case,
	 * Type and Justification entries. Positions the data does not cover keep the filler.
	 */
	private void fillFieldData(
	String field, StringBuffer msgStructure, String data) {
		String original;
		int length=
		Integer.parseInt(requestDataMap.get(field+".Length"));

		String justification=
		requestDataMap.get(field+".Justification");

		String defaultValue=
		requestDataMap.get(field+".Default");

		String textCase=
		requestDataMap.get(field+".Case");

		String type=
		requestDataMap.get(field+".Type");

		// With no data and no default, the filler is left as it is.
		if(data==null && defaultValue==null)
			return;
		else if(data==null && defaultValue!=null) {

			// A default shorter or longer than the field is spread by its first character: Length
			// 4 with Default "0" gives "0000". A default of exactly the field length is used as
			// the data.
			if(defaultValue.length()!=length) {
				replaceWithChar(msgStructure,defaultValue.charAt(0));
				return;
			}

			data=defaultValue;	
		}


		// Case is applied only to type A. A result longer than the field is logged but still
		// written.
		if(textCase!=null) {
			original=data;
			if(type.equals("A") && textCase.equals("U")) {
				data=data.toUpperCase();
				if(data.length()>length && length!=0) {
					engineLogger.debug("Error while converting the data to upper case, "+
					" input data [" +field+"]"+
					"["+data+"]["+data.length()+
					"] data length exceeds the field length[" +
					length+"]");
					engineLogger.debug("Data before conversion, ["+original+
					"]["+original.length()+"]");

				}
			}
			if(type.equals("A") && textCase.equals("L")) {
				data=data.toLowerCase();
				if(data.length()>length && length!=0) {
					engineLogger.debug("Error while converting the data to lower case, "+
					" input data [" +field+"]"+
					"["+data+"]["+data.length()+
					"] data length exceeds the field length[" +
					length+"]");
					engineLogger.debug("Data before conversion, ["+original+
					"]["+original.length()+"]");


				}
			}
		}


		// Data of exactly the field length overwrites the whole buffer. Otherwise, justification
		// defaults to left for type A and right for every other type.
		int dataLen=data.length();
		if (length == dataLen) {
			msgStructure.replace(0,dataLen,data);
			return;
		} else {
			if(justification==null)
				justification=type.equals("A")? "L":"R";
		}

		// Right justification aligns the data with the end of the field. For SN, the first
		// character is a sign kept at position 0 while the digits are right aligned: Length 6,
		// data "-123" and Fillwith "0" give "000123", then "-00123".
		if (justification.equals("R")) {

			if(type.equals("SN")) {
				String sign=data.substring(0,1);

				data=data.substring(1);
				dataLen=data.length();
				msgStructure.replace(length-dataLen, length, data);

				msgStructure.replace(0,1,sign);

			} else {
				msgStructure.replace(length - dataLen, length, data);
			}

		}

		// Left justification overwrites from position 0. Data longer than the buffer replaces all
		// of it, so with Length 0 the field becomes the data as given, matching validateData
		// treating Length 0 as no limit. For a non-zero Length, fillStaticFormatData reports the
		// longer field as a length mismatch.
		if (justification.equals("L")) {
			msgStructure.replace(0, dataLen, data);

		}

	}


	/**
	 * Overwrites every position up to the buffer's capacity. This relies on the buffer's length
	 * equalling its capacity, as getFieldStructure produces with a one-character Fillwith.
	 */
	private void replaceWithChar(StringBuffer buffer, char fillValue) {

		for(int ctr=0; ctr<buffer.capacity(); ctr++)
			buffer.setCharAt(ctr,fillValue);
	}

	/**
	 * Appends as many characters as the buffer's capacity, so new StringBuffer(3) with '0' becomes
	 * "000". Callers pass buffers freshly created with the wanted size.
	 */
	private void fillWithChar(StringBuffer buffer, char fillValue) {

		for(int ctr=0; ctr<buffer.capacity(); ctr++)
			buffer.append(fillValue);
	}

	/**
	 * This method constructs an outbound message as a String object from the request data. 
	 * @param dataMap The StringMapIF object that contains the request Data
	 * @param formatSet          	The set object which contains the request format names.
	 * @param doMask				If this is true then the request message data is masked
	 * else no mask operations are performed.
	 * @param fmtDelimiter			If this is true the format delimiter is appended after each format.
	 * @return String message.  
	 * @throws SpectrumRequestException	If there is an exception while converting the data   
	*/


	public String convertRequestData(StringMapIF dataMap, 
	Set formatSet, boolean doMask, boolean fmtDelimiter) 
	throws SpectrumRequestException{

		// Builds every format first and joins them afterwards, so a failure in any format leaves
		// no partial message. FormatType Variable goes to fillVariableFormatData without array
		// expansion; every other format, including one with no FormatType, is filled as a
		// fixed-length format.
		String currFormatType=null;
		String outboundMsg="";
		List formatDataSet = new LinkedList();
		Iterator it = formatSet.iterator();

		while(it.hasNext()) {
			String format=(String)it.next();
			try {


				currFormatType=requestAttrMap.get(
					format+".FormatType");

				if(currFormatType!=null) {
					if(currFormatType.equals("Variable")) 
						formatDataSet.add(fillVariableFormatData(format, dataMap,doMask,false));
					else 
						formatDataSet.add(fillStaticFormatData(format, dataMap,doMask));
				} else {

					formatDataSet.add(fillStaticFormatData(format, dataMap,doMask));

				}
			} catch(SpectrumRequestException e) {
				throw e;
			} 
		}
		it=formatDataSet.iterator();
		
		// The delimiter follows every format, the last one too: formats A and B give A, CR, B, CR
		// with the default delimiter.
		while(it.hasNext()) {
			outboundMsg+=it.next();
			if(fmtDelimiter)
			outboundMsg+=getReqFmtDelimiter();
		}
		
		// Masking was applied while building, so the logged message hides only the fields that
		// have a Mask entry.
		if(doMask)
			ecommerceLogger.debug(
			"Transaction data length["+outboundMsg.length()+
			"] data["+outboundMsg+"]");

		return outboundMsg;

	}


	/**
	 * Finds the Bit attribute on the path or its nearest ancestor. E.g. "Request.B.F3.Sub" with no
	 * Bit of its own but "Request.B.F3.Bit"=3 gives 3. A path with no Bit anywhere up to its first
	 * segment gives 0, which callers treat as not tied to a bit.
	 */
	private int getFormatBit(String formatPath) {
		if(requestAttrMap.containsKey(formatPath+".Bit")) {

			return requestAttrMap.get(formatPath+".Bit")==null? 0 :
			Integer.parseInt(requestAttrMap.get(formatPath+".Bit"));

		} else if(formatPath.indexOf(".") > 0) {
			return getFormatBit(formatPath.substring(0, formatPath.lastIndexOf(".")));
		} 
		return 0;
	}
	
	/**
	 * Returns the path itself, or its nearest ancestor found in bitMapFormatSet, or null when
	 * there is none. E.g. with "Request.Body" registered, "Request.Body.F2.X" gives
	 * "Request.Body".
	 */
	private String returnBitMapFormat(String formatPath) {
		Iterator it = bitMapFormatSet.iterator();
		while(it.hasNext()) {
			String data = (String)it.next();
			if(formatPath.equals(data)) 
				return data;
		}
		if(formatPath.indexOf(".") > 0) {
			return returnBitMapFormat(formatPath.substring(0, formatPath.lastIndexOf(".")));
		} 
		return null;
	}
	
	
	
	/**
	 * Builds one bitmap section recursively. It walks the whole formatSet, keeps formats equal to
	 * or under bitMapFormatName, sets each format's bit in a set of bitmap blocks and groups the
	 * formats' bytes by bit number. It then lays out PrefixData, the length prefix, the bitmap
	 * blocks and the grouped data. A nested bitmap met on the way is built by a recursive call and
	 * inserted as one unit.
	 */
	private ByteArrayBuilder fillBitMapFormatData(Set formatSet,  
	String format, StringMapIF dataMap,boolean doMask,String bitMapFormatName) throws SpectrumRequestException {
		
		// bitMap maps a block index as a string ("0", "1", ...) to its SpecialBitSet.
		// formatDataMap maps a bit number as a string to the bytes of that bit's formats. Both
		// keep first-seen order.
		Map bitMap = new LinkedHashMap();
		String index="";
		LinkedHashMap formatDataMap = new LinkedHashMap();
		Set processedBitMapSet = new LinkedHashSet();
		String lastProcessedArrayFormat=null;
		
		Iterator it = formatSet.iterator();
		
		 String PNSData =null;
		 String prefixData="";
		 
		 ByteArrayBuilder bitMapFormatData = null;
		 
		 while(it.hasNext()) {
			bitMapFormatData = new ByteArrayBuilder();
			PNSData=null;
			String tempFormat=(String)it.next();
			// The format that names the bitmap being built belongs to that bitmap, also when its
			// FormatType (BitMapVariable, BitMapFixed) does not register it as one.
			String currBitMapFormatName = tempFormat.equals(bitMapFormatName) ? bitMapFormatName : returnBitMapFormat(tempFormat);
			

			// lastProcessedArrayFormat skips the children of a VariableArray format already
			// written whole. processedBitMapSet skips formats of a nested bitmap already built by
			// recursion.
			if(tempFormat.startsWith(bitMapFormatName+".") || tempFormat.equals(bitMapFormatName)) {
				
				if(lastProcessedArrayFormat!=null) {
					if(tempFormat.startsWith(lastProcessedArrayFormat))
						continue;
					lastProcessedArrayFormat = null;
				}
				
				if(processedBitMapSet.contains(currBitMapFormatName))
					continue;

			
			prefixData="";	
			String currFormatType=requestAttrMap.get(
						tempFormat+".FormatType");
			int bit=0;
			
			// A format inside a nested bitmap takes the bit of its parent path, which is the bit
			// the nested bitmap occupies in this one. Other formats use their own Bit or an
			// ancestor's.
			if(!bitMapFormatName.equals(currBitMapFormatName))
				bit=getFormatBit(tempFormat.substring(0,tempFormat.lastIndexOf(".")) );
			else
				bit=getFormatBit(tempFormat);
			
			
			if(bit >0) {
				index=Integer.toString(bit);
				SpecialBitSet  bitMapData=null;
				
				
				// The bit number is split into a block and a position: with bitMapSize 64, bit 70
				// gives block 1, position 6.
				int hashInt = bit/bitMapSize;
				bit = bit % bitMapSize;
				String hashStr = Integer.toString(hashInt);
				
						
				if(bitMap.containsKey(hashStr))
					bitMapData =(SpecialBitSet)bitMap.get(hashStr);
				else {
					bitMapData = new SpecialBitSet(bitMapSize);
				
					// When block n>0 is first needed, the loop runs once for block n-1, creating
					// it if missing and setting position 1-1/bitMapSize*1, which integer division
					// makes 1 for sizes above 1. For bit 70, block "0" gets position 1 and block
					// "1" gets position 6.
					if(hashInt > 0) {
						for(int ctr=hashInt-1; ctr < hashInt; ctr++) {
							SpecialBitSet tempBitMap = null;
							
							if(bitMap.containsKey(Integer.toString(ctr))) 
								tempBitMap =(SpecialBitSet)bitMap.get(Integer.toString(ctr));
							 else 
								tempBitMap  = new SpecialBitSet(bitMapSize);
						 
							tempBitMap.sset(1-1/bitMapSize*1);
							bitMap.put(Integer.toString(ctr),tempBitMap);
							bitMap.put(hashStr,bitMapData);
						}
					}
				}
						
				// After the modulo, bit is below bitMapSize, so bit/bitMapSize is 0 and the
				// position set is bit itself.
				bitMapData.sset(bit-bit/bitMapSize*bit);
				bitMap.put(hashStr,bitMapData);
			}
			
			
			// Formats of a nested bitmap are handed once to a recursive call for that bitmap, and
			// its result replaces this format's own data.
			if(!bitMapFormatName.equals(currBitMapFormatName)) {
				processedBitMapSet.add(currBitMapFormatName);
				bitMapFormatData = fillBitMapFormatData(formatSet,  
			 	tempFormat, dataMap,doMask,currBitMapFormatName);
			}
				
					 
			
			// Without nested data, the format is filled by FormatType. Variable, and
			// BitMapVariable on the bitmap itself, are filled as variable formats. VariableArray
			// is filled as a variable format with array expansion, and another bitmap-typed format
			// by recursion. Anything else, including no FormatType, is filled as a fixed-length
			// format.
			if(bitMapFormatData.isEmpty()) {
					if(currFormatType!=null) {
						if(currFormatType.equals("Variable")) { 
							PNSData=fillVariableFormatData(tempFormat, dataMap,doMask,false);
						} else if(currFormatType.equals("VariableArray")) { 
							lastProcessedArrayFormat = tempFormat;
							PNSData=fillVariableFormatData(tempFormat, dataMap,doMask,true);
						} else if(!tempFormat.equals(bitMapFormatName) && (currFormatType.equals("BitMap") || currFormatType.equals("BitMapVariable") || currFormatType.equals("BitMapFixed"))) {
							 bitMapFormatData = fillBitMapFormatData(formatSet,  
								format, dataMap,doMask,tempFormat);
						} else if(currFormatType.equals("BitMapVariable")) {
							PNSData=fillVariableFormatData(tempFormat, dataMap,doMask,false);
						} else 
							PNSData=fillStaticFormatData(tempFormat, dataMap,doMask);
					} else 
							PNSData=fillStaticFormatData(tempFormat, dataMap,doMask);
					
					
					if(PNSData!=null)
						bitMapFormatData.append(PNSData.getBytes());
			}
					
					
				// Data is grouped under index, the last non-zero bit seen. index is not reset per
				// format, so a format with no bit joins the previous bit's group, or the "" group
				// if no bit has been seen yet.
				if(formatDataMap.containsKey(index)) {
						ByteArrayBuilder byteArray = (ByteArrayBuilder)formatDataMap.get(index);
						byteArray.append(prefixData.getBytes());
					 	byteArray.append(bitMapFormatData);
						formatDataMap.put(index,byteArray);
				} else  {
						ByteArrayBuilder byteArray = new ByteArrayBuilder(prefixData.getBytes());
						byteArray.append(bitMapFormatData);
						formatDataMap.put(index,byteArray);
					}
			}
		}
		// Groups are written in first-seen order. Each is preceded by a zero-padded byte count
		// when bitMapFormatName+".Bit"+bit+".PrefixLength" is set; e.g. width 2 and 11 bytes give
		// "11".
		ByteArrayBuilder outboundMsg = new ByteArrayBuilder();
			it=formatDataMap.entrySet().iterator();
			while (it.hasNext()) {
				
				Map.Entry e = (Map.Entry) it.next();
					String formatPrefixLength = requestAttrMap.get(bitMapFormatName+
						".Bit"+e.getKey()+".PrefixLength");
					if(formatPrefixLength!=null) {
							int len = ((ByteArrayBuilder)e.getValue()).getSize();
							outboundMsg.append(returnPrefixData(len,
							formatPrefixLength,(String)e.getKey()).getBytes());
							outboundMsg.append((ByteArrayBuilder)e.getValue());
						} else {
							outboundMsg.append((ByteArrayBuilder)e.getValue());						
						}
					}
				Iterator bitIt=bitMap.entrySet().iterator();
				ByteArrayBuilder bitMapString = new ByteArrayBuilder();
				while(bitIt.hasNext()) {
					Map.Entry bitEntry=(Map.Entry)bitIt.next();
					String hexStr="";
					try {
							
							// The bitmap named "Request.BitMap" is written as raw bytes via
							// bitSetToBytes; any other bitmap as upper-case hex text from
							// bitSetToIsoHex. Blocks follow the order of bitMap.
							if(bitMapFormatName.equals("Request.BitMap")) {
								bitMapString.append(((SpecialBitSet)bitEntry.getValue()).bitSetToBytes());
							} else {
								hexStr = ((SpecialBitSet)bitEntry.getValue()).bitSetToIsoHex().toUpperCase();
								bitMapString.append(hexStr.getBytes());
							}
					} catch(Exception e) {
						engineLogger.debug("Exception while converting "+
						" - Error in bitmap "+e.toString(),e);
						throw new SpectrumRequestException(Error.BAD_DATA_ERROR, 
						"Exception while converting - Error in converting bitmap into Hex ["+
						bitEntry.getValue());
					}

				}
				String prefix = requestAttrMap.get(bitMapFormatName+".PrefixData");

				String formatPrefixLength = requestAttrMap.get(bitMapFormatName+".PrefixLength");
				// The prepends run inside out: the bitmap goes before the data, then the length
				// prefix counting bitmap and data bytes, then PrefixData. The result reads
				// PrefixData, length, bitmap, data.
				outboundMsg.prepend(bitMapString);
			    
					if(formatPrefixLength!=null) {
						int len = outboundMsg.getSize();
						outboundMsg.prepend(returnPrefixData(len,
						formatPrefixLength,bitMapFormatName).getBytes());
									
				}
				if(prefix!=null) 
					outboundMsg.prepend(prefix.getBytes());
				
				return outboundMsg;
	}



	/**
	 * Zero-pads the decimal len to formatPrefixLength digits: len 37 with width 4 gives "0037".
	 * When len has more digits than the width, the buffer size is negative, and the
	 * NegativeArraySizeException becomes BAD_DATA_ERROR.
	 */
	public String returnPrefixData(int len, String formatPrefixLength, String formatName)
	throws SpectrumRequestException{
				    StringBuffer strBuffer=null;
					try {
						strBuffer = new StringBuffer(
						Integer.parseInt(formatPrefixLength)-Integer.toString(len).length());
					} catch(NegativeArraySizeException e) { 
						String msg="Exception while converting " +
						" - The number of digits in the data length ("+
						len+") for bit "+formatName+" is more than the "+
						"allowed "+formatPrefixLength+" digits." +
						" Reduce the amount of data you are adding for bit "+formatName;
						engineLogger.debug(msg);
						throw new SpectrumRequestException(Error.BAD_DATA_ERROR,msg);	 }
					
					// One '0' is appended per unit of capacity, that is, width minus digits; a
					// width equal to the digit count adds no zeros.
					fillWithChar(strBuffer, '0');
					strBuffer.append(Integer.toString(len));
					return strBuffer.toString();
	}




	/**
	 * This method constructs an outbound message as a ByteArrayBuilder object from the request data. 
	 * Primarily this is used for the ISO POS messages
	 * @param dataMap The StringMapIF object that contains the request Data
	 * @param formatSet          	The set object which contains the request format names.
	 * @param doMask				If this is true then the request message data is masked
	 * else no mask operations are performed.
	 * @param fmtDelimiter			Not used by this method.
	 * @return ByteArrayBuilder object.  
	 * @throws SpectrumRequestException	If there is an exception while converting the data   
	*/
	
	public ByteArrayBuilder convertISORequestData(StringMapIF dataMap, 
	Set formatSet, boolean doMask, boolean fmtDelimiter) throws SpectrumRequestException  {

		// Builds a byte message in formatSet order, keeping each format's bytes under its own name
		// in formatDataMap. Formats that belong to a bitmap are not filled one by one. The first
		// format of each bitmap triggers fillBitMapFormatData for the whole bitmap.
		String index="";
		LinkedHashMap formatDataMap = new LinkedHashMap();
		Set processedBitMapSet = new LinkedHashSet();
		Iterator it = formatSet.iterator();
		String lastProcessedBitMap=null;
		
		 String PNSData =null;
		 String prefixData="";
		 
		 ByteArrayBuilder bitMapFormatData = null;
		 while(it.hasNext()) {
			String format=(String)it.next();
			bitMapFormatData = new ByteArrayBuilder();
			PNSData=null;
			prefixData="";
			
			index=format;
				try {	
						String currFormatType=requestAttrMap.get(
				format+".FormatType");
				
				String prefixLength=
				requestAttrMap.get(format+".PrefixLength");
				
			
				
				String bitMaptFormatName=returnBitMapFormat(format);

				if(bitMaptFormatName!=null) {
				
				// Skips formats whose bitmap was already built whole, or whose bitmap sits under
				// the last one built.
				if(processedBitMapSet.contains(bitMaptFormatName) || bitMaptFormatName.startsWith(lastProcessedBitMap+".")) 
					continue;
				
				prefixLength=requestAttrMap.get(bitMaptFormatName+".PrefixLength");
				lastProcessedBitMap = bitMaptFormatName;
				processedBitMapSet.add(bitMaptFormatName);
			
				bitMapFormatData = fillBitMapFormatData(formatSet,  
				format, dataMap,doMask,bitMaptFormatName);
			
				
				}
				
				
				// Formats outside any bitmap, and bitmaps that produced no bytes, are filled here
				// as Variable or fixed-length formats.
				if(bitMapFormatData.isEmpty()) {
							if(currFormatType!=null) {
								if(currFormatType.equals("Variable")) { 
									PNSData=fillVariableFormatData(format, dataMap,doMask,false);
								} else  
									PNSData=fillStaticFormatData(format, dataMap,doMask);
							} else 
									PNSData=fillStaticFormatData(format, dataMap,doMask);
							
							bitMapFormatData.append(PNSData.getBytes());
				} 
				
				// Only formats filled here get a length prefix, counted in characters of the
				// filled text. PNSData stays null when fillBitMapFormatData returned bytes, and
				// that method adds its own prefix.
				if(prefixLength!=null && PNSData!=null) {
					int len = PNSData.length();
					prefixData = returnPrefixData(len,prefixLength,format);
				}
				
				if(formatDataMap.containsKey(index)) {
					ByteArrayBuilder byteArray = (ByteArrayBuilder)formatDataMap.get(index);
					byteArray.append(prefixData.getBytes());
					byteArray.append(bitMapFormatData);
					formatDataMap.put(index,byteArray);
				} else  {
					ByteArrayBuilder byteArray = new ByteArrayBuilder(prefixData.getBytes());
					byteArray.append(bitMapFormatData);
					formatDataMap.put(index,byteArray);
				}
					
				} catch(SpectrumRequestException e) {
					throw e;
				} 
			
			
			
		}
			
			ByteArrayBuilder outboundMsg = new ByteArrayBuilder();
			it=formatDataMap.entrySet().iterator();
			while (it.hasNext()) {	
				Map.Entry e = (Map.Entry) it.next();
				outboundMsg.append(((ByteArrayBuilder)e.getValue()));						
				}
				// When formatDataMap holds a single entry, a 64-position SpecialBitSet with no
				// position set is appended, as bytes, after that entry's data.
				if(formatDataMap.size()==1) {
					SpecialBitSet emptyBitMap = new SpecialBitSet(64);
					try {
							outboundMsg.append(emptyBitMap.bitSetToBytes());
					} catch(Exception e) { 
							engineLogger.debug("Exception while converting "+
							" - Error in bitmap "+e.toString(),e);
							
							throw new SpectrumRequestException(Error.BAD_DATA_ERROR, 
							"Exception while converting - Error in creating an empty bitmap");
						}
				}
			if(doMask)
				ecommerceLogger.debug("Transaction data length["+
			outboundMsg.getSize()+"] data["+outboundMsg+"]");
		
		return outboundMsg;
	}
	
	
	/**
	 * Lays out a fixed-length format. Each field directly under it, in template order, is
	 * pre-filled, filled with its data and optionally masked. The total must equal the format's
	 * Length attribute or defaultFormatLength; e.g. fields of 3 and 5 characters need Length 8.
	 */
	private String fillStaticFormatData(String format, 
	StringMapIF dataMap, boolean doMask) throws SpectrumRequestException
	{

		String formatLengthAttr=requestAttrMap.get(format+".Length");
		int formatLength=formatLengthAttr==null?defaultFormatLength:Integer.parseInt(formatLengthAttr);

		StringBuffer msgBuffer=new StringBuffer();
		Set formatFieldSet = new HashSet();

		formatFieldSet = getAllField(format);

		// An empty field list, such as for a format not loaded yet, is FORMAT_NOT_FOUND_ERROR.
		if(formatFieldSet.isEmpty()) {
			throw new SpectrumRequestException(Error.FORMAT_NOT_FOUND_ERROR,
			"Exception while converting XML into transaction format - Missing format [ "+format+"]");
		}

		Iterator it = formatFieldSet.iterator();

		while(it.hasNext()) {
			String currField = (String)it.next();
			
			StringBuffer currStructure=null;
			currStructure=getFieldStructure(currField);
			
			fillFieldData(currField,currStructure, dataMap.get(currField));
			// A field is masked only when doMask is set and the template has an entry
			// field+".Mask".
			if(doMask) {
				if(requestFormatSet.contains(currField+".Mask"))
				msgBuffer.append(getMasked(currField,currStructure));
				else 
				msgBuffer.append(currStructure);
			} else {
			msgBuffer.append(currStructure);
			}
		}

		// The check runs before the prefixes are added, so PrefixLength and PrefixData characters
		// do not count toward the format's Length.
		if(formatLength != msgBuffer.length()) {

			if(doMask)
				ecommerceLogger.debug(
				"Static format["+format+"] data["+
				msgBuffer.toString()+"]");


			engineLogger.debug("Exception while converting "+
			" - Mismatch in format length ["+format+
			"]Length[" +msgBuffer.length()+
			"] is not matching with the spec format length["+
			formatLength+"]");

			throw new SpectrumRequestException(Error.LENGTH_ERROR, 
			"Exception while converting "+
			" - Mismatch in format length ["+format+
			"]Length[" +msgBuffer.length()+
			"] is not matching with the spec format length["+
			formatLength+"]");
		}
		if(doMask)
			ecommerceLogger.debug(
			"Static format["+format+"] data["+
			msgBuffer.toString()+"]");
		
		// The length prefix is inserted first and PrefixData in front of it, giving PrefixData,
		// length, fields; 8 characters with PrefixLength 3 give "008" before the fields.
		String prefixLengthStr = requestAttrMap.get(format+ ".PrefixLength");
	    if(prefixLengthStr!=null) {
				int len = msgBuffer.length();
				msgBuffer.insert(0,returnPrefixData(len,prefixLengthStr,format));
	    }
			
		String prefixData=requestAttrMap.get(format+ ".PrefixData");
		if(prefixData!=null)
			msgBuffer.insert(0,prefixData);
		
		
		return msgBuffer.toString();
	}
	
	/**
	 * Left-pads value with one zero for each power of ten from 10^(totalDigits-1) down to 10 that
	 * exceeds it. Value 7 with 3 digits checks 100 and 10 and gives "007". A value with more
	 * digits than totalDigits comes back unpadded.
	 */
	static String makeNumString(int value, int totalDigits){ 
		StringBuffer retval = new StringBuffer(); 
		for( int i=totalDigits-1; i>0; i--) { 
			if( value < Math.pow(10, i) ) { 
				retval.append("0"); 
			} 
		} 
		return retval.toString() + value; 
	} 


	/**
	 * Builds a variable format as a list of field pieces, then adds the count, length and
	 * PrefixData prefixes. Fields come from getAllField and, for arrays, from getAllArrayFields.
	 */
	private synchronized String fillVariableFormatData(String format, 
	StringMapIF dataMap,boolean doMask, boolean isArray) 
	throws SpectrumRequestException
	{

		LinkedList variableFieldList=new LinkedList();
		boolean lenIndicator=false;
        Set formatFieldSet = new HashSet();
		String currFieldData="";

		formatFieldSet=getAllField (format);
				
		if(isArray)
		formatFieldSet=getAllArrayFields(formatFieldSet,dataMap,format);

		if(formatFieldSet.isEmpty()) {
			throw new SpectrumRequestException(Error.FORMAT_NOT_FOUND_ERROR,
			"Exception while converting XML into transaction format - Missing format [ "+format+"]");
		}

		Iterator  it = formatFieldSet.iterator();
		while(it.hasNext()){

			String currField = (String)it.next();

				currFieldData=dataMap.get(currField);

				String prefixLength = requestDataMap.get(currField+".PrefixLength");

				boolean multilength = requestDataMap.containsKey(currField+".MultiLength");
				if(!lenIndicator) lenIndicator = requestDataMap.containsKey(currField+".LengthIndicator");

				// A field with PrefixLength n is written as its character count zero-padded to n
				// digits, followed by the unpadded data: n 3 and "ABCDE" give "005" then "ABCDE".
				// A missing value counts as empty and gives "000". With n 0, only the data is
				// written.
				if(prefixLength!=null) {
				  if(currFieldData==null) currFieldData = "";
				  int len = Integer.parseInt(prefixLength);
				  
				  if(len>0) {
						StringBuffer fieldLengthCol = new StringBuffer(len);
						fillWithChar(fieldLengthCol, '0');
								String currDataLengthVal=String.valueOf(currFieldData.length());
								fieldLengthCol.replace(len-(currDataLengthVal.length()),len,currDataLengthVal);
							
						variableFieldList.add(fieldLengthCol.toString());
					}
								variableFieldList.add(currFieldData);
				} else {
					
					// A MultiLength field takes its width from the piece just before it: if that
					// piece is "2", the entry field+".PrefixValue_2.Length" gives the width. A
					// previous piece must exist, and Fillwith must be set, because its first
					// character is used without a fallback.
					if(multilength) {
						if(currFieldData==null) currFieldData = "";
						String lastFieldValue = (String)variableFieldList.getLast();
						String currFieldLength =  requestDataMap.get(currField+".PrefixValue_"+lastFieldValue+".Length");
						
						if(currFieldLength==null)
							throw new SpectrumRequestException(Error.BAD_DATA_ERROR,
							"Exception while construction multilength  data ["+currField+"]["+currFieldData.length()+
							"] - Invalid prefix indicator");
						
						int dataLength = currFieldLength == null? 0:Integer.parseInt(currFieldLength);
						
						// Data wider than that width is rejected before filling.
						if(currFieldData.length()>dataLength) {
							throw new SpectrumRequestException(Error.BAD_DATA_ERROR,
							"Exception while construction multilength  data ["+currField+"]["+currFieldData.length()+
							"] data length exceeds the spec field length ["+dataLength+"]");							
						}
						StringBuffer currStructure= new StringBuffer(dataLength);
						String fillWith=requestDataMap.get(currField+".Fillwith");
						fillWithChar(currStructure,fillWith.charAt(0));
						fillFieldData(currField,currStructure, currFieldData);
						variableFieldList.add(currStructure.toString());
						
					} else {
				
							// Other fields are fixed width, built the same way as in
							// fillStaticFormatData.
							StringBuffer currStructure=null;	
							currStructure=getFieldStructure(currField);
							
							fillFieldData(currField,currStructure, currFieldData);
							
							
							variableFieldList.add(currStructure.toString());
					}
       			}
				
				
				// Masking replaces the last piece added, so for a field with PrefixLength only the
				// data is masked and its length digits stay readable.
				if(doMask && requestFormatSet.contains(currField+".Mask")) {
						StringBuffer maskData = new StringBuffer((String)variableFieldList.getLast());
						variableFieldList.removeLast();
						variableFieldList.add(getMasked(currField,maskData).toString());
				}
			

		}

		StringBuffer variableFormatMsg=new StringBuffer();
		it=variableFieldList.iterator();

		while(it.hasNext()) 
			variableFormatMsg=variableFormatMsg.append(it.next());

		if(doMask)
			ecommerceLogger.debug(
			"Variable format["+format+"] data["+
			variableFormatMsg+"]");
		
		 // CountSize prepends the array count that getAllArrayFields last stored in arrCntVal. The
		 // count must therefore be set earlier in this same call, which is synchronized so that no
		 // other thread's call replaces it. For a count of 2 and CountSize 2, "02" goes in front of
		 // the fields.
		 String includeCountSizeStr = requestAttrMap.get(format+ ".CountSize");
		    if(includeCountSizeStr!=null) {
				int count = Integer.parseInt( includeCountSizeStr);	
				variableFormatMsg.insert(0,makeNumString(arrCntVal,count));
		    }
		
		// The length prefix is added after the CountSize digits, so it counts them too; PrefixData
		// goes in front last. The result reads PrefixData, length, count, fields.
		String prefixLengthStr = requestAttrMap.get(format+ ".PrefixLength");
		    if(prefixLengthStr!=null) {
					int len = variableFormatMsg.length();
					variableFormatMsg.insert(0,returnPrefixData(len,prefixLengthStr,format));
		    }
		
		String prefixData=requestAttrMap.get(format+ ".PrefixData");
		if(prefixData!=null)
			variableFormatMsg.insert(0,prefixData);
		
		
		return variableFormatMsg.toString();
	}




	/**
	 * Overwrites part of formatData in place and returns it. It writes Mask.Length characters of
	 * Mask.MaskWith (default X), capped at the data length, or across the whole field when
	 * Mask.Length is absent. It masks from the left for justification L (the default), otherwise
	 * from the right; e.g. "1234567890" with length 6 and R gives "1234XXXXXX".
	 */
	private StringBuffer getMasked(String fieldName, StringBuffer formatData) {

		String maskWith=requestDataMap.get(
				fieldName+".Mask.MaskWith");

		String maskLength=requestDataMap.get(
				fieldName+".Mask.Length");


		String maskJustification=requestDataMap.get(
				fieldName+".Mask.Justification");

		maskWith=maskWith==null? "X" : maskWith;

		maskJustification=
			maskJustification==null?"L" :maskJustification;

		int currmaskLength = maskLength==null ?
		formatData.length() : (Integer.parseInt(maskLength) >
		formatData.length() ?
		formatData.length():
		Integer.parseInt(maskLength));

		StringBuffer maskbuff=new StringBuffer(currmaskLength);

		fillWithChar(maskbuff,maskWith.charAt(0));

		if(maskJustification.equals("L")) 
			return formatData.replace(0, currmaskLength, maskbuff.toString());
		else 
			return formatData.replace(0+(formatData.length()-currmaskLength), 
					formatData.length(), maskbuff.toString());
	
	} 

	/**
	 * This method masks the request data in the DOM object. 
	 * @param	doc Document object containing the request data in an XML format.     
	 * @throws SpectrumRequestException   
	*/
	public void maskRequestSource(Document doc) 
	throws SpectrumRequestException {


		// Masks field values in the request document. Each entry ending in "Mask" names the field
		// one level up, and XMLUtility.maskNodedata overwrites that field's node using the entry's
		// MaskWith, Length and Justification.
		Set maskFieldSet = new 
		HashSet();

		try {
			XMLUtility requestXML = new XMLUtility();

			maskFieldSet = getAllMaskField();
			Iterator it = maskFieldSet.iterator();


			while(it.hasNext()) {
				String fieldName= (String)it.next();

				// Keys are read under the Mask entry itself, e.g. "Request.S.Card.Mask.MaskWith";
				// these are the same keys getMasked builds from the field name.
				String maskWith=requestDataMap.get(
						fieldName+".MaskWith");

				String maskLength=requestDataMap.get(
						fieldName+".Length");

				String maskJustification=requestDataMap.get(
						fieldName+".Justification");

				String fieldLength=requestDataMap.get(
						fieldName.substring(0,
						fieldName.lastIndexOf("."))+".Length");

				maskWith=maskWith==null? "X" : maskWith;
				maskJustification=maskJustification==null?"L" :
				maskJustification;
				// The mask is capped at the field's own Length: field Length 16 with mask Length
				// 20 masks 16 characters, and no mask Length masks the whole field.
				int currmaskLength = maskLength==null ?
				Integer.parseInt(fieldLength) :
				(Integer.parseInt(maskLength) >
				Integer.parseInt(fieldLength)?
				Integer.parseInt(fieldLength):
				Integer.parseInt(maskLength));
		
				StringBuffer maskbuff=new StringBuffer(currmaskLength);



				fillWithChar(maskbuff,maskWith.charAt(0));


				requestXML.maskNodedata(doc,
				fieldName.substring(0,
				fieldName.lastIndexOf(".")), maskJustification.charAt(0),
				maskbuff);


			}
		} catch(XMLUtilityException e) {
			throw new SpectrumRequestException(Error.XML_PARSER_ERROR,
			"Exception while masking the request source "+e.toString(), e); 
		}
	}



	/**
	 * This method validates data stored in a Map. 
	 * @param dataMap          The Map that contains the data.
	 * @param formetSet          The set object which contains the request format names.
	 * @param reqVersion       The version of the request.
	 * @throws SpectrumRequestException   
	 * This method throws a SpectrumRequestException if the version does not match the template,
	 * there is a type or length mismatch, or a field is missing its Type or Length attribute in 
	 * the request templates.
	*/
	public void validateData(StringMapIF dataMap, 
	Set formetSet, String reqVersion) 
	throws SpectrumRequestException {
		Iterator it=null;
		
		// When loading on demand, every format in the set that is not yet cached is loaded first,
		// so the Type and Length lookups below can find its fields. This happens before the
		// version is compared.
		if(formatOnDemand) {
			it = formetSet.iterator();
			while(it.hasNext()) {
				String formatName = (String)it.next();
				if(!cacheFormat.contains(formatName)) {
					try {
						loadTemplate(formatName);
					} catch (XMLUtilityException e) {
							throw new SpectrumRequestException(Error.INIT_ERROR,
								"Exception while loading the Spectrum template ["+formatName+"]"
								+" from ["+spectrumSrcFilename+"]"
								+e.toString(),e);
					}
				}
			
			}
		}
		
		// Versions must be equal as strings, so "1.0" does not match "1".
		if(!reqTemplateVersion.equals(reqVersion))
			throw new SpectrumRequestException(Error.UNKNOWN_VER_ERROR," Exception while validating input data, " +
					"request version ["+reqVersion+"]" +
					" is not matching with the request template version "+
					"["+reqTemplateVersion+"]");

		
        	it=dataMap.entrySet().iterator();

            while(it.hasNext()) {
				Map.Entry e=(Map.Entry)it.next();

				String currField=(String)e.getKey();
				String currFieldData=(String)e.getValue();
				String type=requestDataMap.get(currField+".Type");
				String length=requestDataMap.get(currField+".Length");

				// Fields with no value are skipped; every other field must have Type and Length
				// entries in the template.
				if(currFieldData==null) continue;

				if(type==null || length==null ) 
					throw new SpectrumRequestException(Error.MISSING_ATTR_ERROR,
					" Exception while validating input data ["+currField+"] is missing Type or Length attribute");

				// Type N accepts digits and dots only, e.g. "12.50"; an empty value passes.
				if(type.equals("N") && !currFieldData.matches("[0-9\\.]*")) {
					// For a field with a Mask entry, the message leaves out the value, so the data
					// does not appear in the exception text.
					if(!requestFormatSet.contains(currField+".Mask"))
						throw new SpectrumRequestException(Error.BAD_DATA_ERROR,
						"Exception while validating input data ["+currField+
						"]["+currFieldData+"]["+currFieldData.length()+
						"] data should be numeric");
					else 
						throw new SpectrumRequestException(Error.BAD_DATA_ERROR,
						"Exception while validating input data ["+currField+
						"]length["+currFieldData.length()+
						"] data should be numeric");

				}


				// Type SN needs a leading space, plus or minus, followed by digits or dots: "-12"
				// passes and "12" fails. Type A values are not checked for content.
				if(type.equals("SN") && !currFieldData.matches("[ +-][0-9\\.]*"))  {
					if(!requestFormatSet.contains(currField+".Mask"))
						throw new SpectrumRequestException(Error.BAD_DATA_ERROR,
						"Exception while validating input data ["+currField+
						"]["+currFieldData+"]["+currFieldData.length()+
						"] data should be signed numeric");
					else 
						throw new SpectrumRequestException(Error.BAD_DATA_ERROR,
						"Exception while validating input data ["+currField+
						"]length["+currFieldData.length()+
						"] data should be signed numeric");

				}


				// Length 0 means no upper limit, as the value's own length is used as the limit.
				int len=Integer.parseInt(length);
				len= (len==0)? currFieldData.length()  : len;


				if(currFieldData.length()>len)  { 
					
					if(!requestFormatSet.contains(currField+".Mask"))
					throw new SpectrumRequestException(Error.BAD_DATA_ERROR,
					"Exception while validating input data ["+currField+
					"]["+currFieldData+"]["+currFieldData.length()+
					"] data length exceeds the field length[" +
					length+"]");
					else 
					throw new SpectrumRequestException(Error.BAD_DATA_ERROR,
					"Exception while validating input data ["+currField+
					"] length["+currFieldData.length()+
					"] data length exceeds the field length[" +
					length+"]");
				}




			}

	}


	/**
	 * This method validates and converts request data stored into a spectrum format string.
	 * @param requestDoc    The DOM object containing the data is an XML format.
	 * @param formatList          The list object which contains the request format names.
	 * @param doMask	 A boolean which indicates if the request is masked in data model.
	 * @throws SpectrumRequestException   
	 * @return String which contains the spectrum format data. 
	 * This method throws a SpectrumRequestException if there is a version or length mismatch,
	 * bad data or there are any missing attributes in the request templates.
	 */
	public String validateAndConvertData(Document requestDoc, 
	List formatList, String reqVersion, boolean doMask,
	boolean fmtDelimiter) 
	throws SpectrumRequestException {

		String requestData="";
		if(!reqTemplateVersion.equals(reqVersion))
			throw new SpectrumRequestException(Error.UNKNOWN_VER_ERROR," Exception while validating input data, " +
					"request version ["+reqVersion+"]" +
					" is not matching with the request template version "+
					"["+reqTemplateVersion+"]");
		// formatCtr counts how often each format name has appeared so far, which gives the XPath
		// positions. Counts of deeper names are reset to 0 after each format, so children are
		// numbered afresh under each new parent occurrence.
		Map formatCtr = new HashMap();
		Iterator it = formatList.iterator();
		while(it.hasNext()) {
			String formatName = (String)it.next();
			
			if(formatCtr.containsKey(formatName)) {
				Integer currVal=(Integer)formatCtr.get(formatName);
				currVal=new Integer(currVal.intValue()+1);
				formatCtr.put(formatName,currVal);
			} else 
				formatCtr.put(formatName,new Integer(1));
			
			String temp = null;
			String xpath = null;
			String[] nodes = formatName.split("\\.");
			// Each segment gets the count of its prefix, or [1] if that prefix never appeared.
			// E.g. the list Request.A, Request.A.B, Request.A.B, Request.A, Request.A.B gives
			// Request[1]/A[1]/B[2] for the third item and Request[1]/A[2]/B[1] for the last.
			for(int i=0; i <nodes.length; i++) {
			
				if(temp==null)
					temp=nodes[i];
				else 
					temp=temp+"."+nodes[i];
				if(formatCtr.containsKey(temp))
					xpath=(xpath==null? "" : xpath+".")+nodes[i]+"["+
					formatCtr.get(temp)+"]";
				else 
					xpath=(xpath==null? "" : xpath+".")+nodes[i]+"[1]";
			}
			Iterator setIt =formatCtr.keySet().iterator();
			while (setIt.hasNext()) {
				String key =(String)setIt.next();
				String[] word = key.split("\\.");
				if(word.length>nodes.length)
					formatCtr.put(key,new Integer(0));
			}
			// Each occurrence is parsed from its own subtree. Only the first format name found
			// there is validated and converted, then appended to the result.
			try {
			XMLUtility inputParser = new XMLUtility();
			inputParser.parseXML(requestDoc,xpath.replace('.','/'));
			String[] array = null;
			array= (String[])
			inputParser.getFormatSet().toArray(new String[inputParser.getFormatSet().size()]);
			
			Set tempFormatSet = new LinkedHashSet();
			tempFormatSet.add(array[0]);
			validateData(inputParser.getDataMap(),tempFormatSet,reqVersion);
			requestData+=convertRequestData(inputParser.getDataMap(), tempFormatSet,doMask,fmtDelimiter);
			} catch(XMLUtilityException e) {
				// Every failure, including a SpectrumRequestException from validation, is
				// rewrapped as INIT_ERROR with the original as its cause.
				throw new SpectrumRequestException(Error.INIT_ERROR,e.toString(), e);
			} catch(Exception e) {
				throw new SpectrumRequestException(Error.INIT_ERROR,e.toString(), e);
			
			}

		}
  		return requestData;
	}

	
	/**
	 * This method extracts the total number of records in the TCP batch file. 
	 * @param  requestSrc This a string of format records.  
	 * @return int indicating the total number of records. 
	 */
	
	

	public int getTotalRecord(String requestSrc) {
		// Counts records of defaultFormatLength characters plus one delimiter each, rounding down:
		// with 1000, a 3003-character string holds 3.
		return requestSrc.length()/(defaultFormatLength+1);
	}


	/**
	 * This method extracts the amount from the order record in the TCP batch file. 
	 * @param  requestSrc This is TCP a string of format records.  
	 * @return long value of the amount. 
	 * @throws SpectrumRequestException Throws an exception in case of an insufficient data. 
	 */
	public long getAmount(String requestSrc) throws SpectrumRequestException {

		

		// Takes the first order record found by returnSingleRecord. An amount field of only spaces
		// reads as 0.
		String orderRecord=returnSingleRecord(requestSrc,orderRecordFmtName);
		
		if(orderRecord==null)
			throw new SpectrumRequestException(Error.BAD_DATA_ERROR,
					"Exception while extracting order record from order");   
					
		
		String amount=getAmountFromOrder(orderRecord);
		
				
		// The amount must be digits only, so a sign, decimal point or embedded space is
		// BAD_DATA_ERROR.
		if(amount==null || !amount.matches("[0-9]*")) {
				ecommerceLogger.debug("Non numeric data for amount field["+amount+"]");
				throw new SpectrumRequestException(Error.BAD_DATA_ERROR, 
				"Exception - Non numeric data in amound field");					
		}


		return Long.parseLong(amount); 
		
	}


	/**
	 * This method extracts sales amount from the TCP batch file. 
	 * @param  requestSrc This a string of format records.  
	 * @return long value of the salesAmount. 
	 * There is no restriction on the input string. The input string can an order record,
	 * multiple order records,etc. It should only check for the order records.
	 * It should ignore all the other format records.
	 * @throws SpectrumRequestException Throws an exception in case of an insufficient data. 
	 */
	public long getSalesAmount(String requestSrc) throws SpectrumRequestException{
		
		String orderRecord=returnSingleRecord(requestSrc,orderRecordFmtName);
		if(orderRecord==null)
			throw new SpectrumRequestException(Error.BAD_DATA_ERROR,
					"Exception while extracting order record from order");   
					
		
		
		// The action code's Position is 1-based in the template and made 0-based here: Position 5
		// and Length 2 read the characters at indexes 4 and 5 of the record.
		String actionCodeFieldName=requestDataMap.get("Order.ActionCodeFieldName");
		
		int actionCodePosition=Integer.parseInt(requestDataMap.get("Request." +
		orderRecordFmtName+"."+actionCodeFieldName+
		".Position"))-1;
		
		int actionCodeLength=Integer.parseInt(requestDataMap.get("Request." +
		orderRecordFmtName+"."+actionCodeFieldName+
		".Length"));
		
		
	String actionCode=orderRecord.substring(actionCodePosition,actionCodePosition
			+actionCodeLength);
	
	if(actionCode==null)
		return 0;
	
	// The whole batch string, not only the order record, goes to isItValidActionCode, so its extra
	// conditions can read fields of other record types. An amount is returned only when the code
	// counts as a sale; otherwise the result is 0.
	if(isItValidActionCode(requestSrc,actionCode,"Sales")) {

		String amount=getAmountFromOrder(orderRecord);
		if(amount != null && amount.matches("[0-9]*")) 
			return Long.parseLong(amount); 
		
		ecommerceLogger.debug("Non numeric data for amount field["+amount+"]");
		throw new SpectrumRequestException(Error.BAD_DATA_ERROR, 
				"Exception - Non numeric data in amound field");					

	}
	
	
	
	
	return 0;
	
	}


	/**
	 * This method extracts Refund amount from the TCP batch file. 
	 * @param  requestSrc This a string of format records.  
	 * @return long value of the refund amount. 
	 * There is no restriction on the input string. The input string can an order record,
	 * multiple order records,etc. It should only check for the order records.
	 * it should ignore all the other format records.
	 * @throws SpectrumRequestException Throws an exception in case of an insufficient data. 
	 */
	public long getRefundAmount(String requestSrc) throws SpectrumRequestException{
	
		String orderRecord=returnSingleRecord(requestSrc,orderRecordFmtName);
		if(orderRecord==null)
			throw new SpectrumRequestException(Error.BAD_DATA_ERROR,
					"Exception while extracting order record from order");   
					
		String actionCodeFieldName=requestDataMap.get("Order.ActionCodeFieldName");
		
		int actionCodePosition=Integer.parseInt(requestDataMap.get("Request." +
		orderRecordFmtName+"."+actionCodeFieldName+
		".Position"))-1;
		
		int actionCodeLength=Integer.parseInt(requestDataMap.get("Request." +
		orderRecordFmtName+"."+actionCodeFieldName+
		".Length"));
		
		
	String actionCode=orderRecord.substring(actionCodePosition,actionCodePosition
			+actionCodeLength);
	
	if(actionCode==null)
		return 0;
	
	// Same rules as getSalesAmount, applied with the Refund lists.
	if(isItValidActionCode(requestSrc,actionCode,"Refund")) {

		String amount=getAmountFromOrder(orderRecord);
		if(amount != null && amount.matches("[0-9]*")) 
			return Long.parseLong(amount); 
		
		ecommerceLogger.debug("Non numeric data for amount field["+amount+"]");
		throw new SpectrumRequestException(Error.BAD_DATA_ERROR, 
				"Exception - Non numeric data in amound field");					

	}
	
	
	
	
	return 0;
	
	}

	/**
	 * With L = defaultFormatLength, looks at the record starts 0, L+1, 2(L+1) and so on, and
	 * compares each record's first characters with formatName. It returns the first match cut to L
	 * characters, or null if that record runs past the end or nothing matches. E.g. L 1000 and
	 * name "S" check positions 0, 1001, 2002.
	 */
	private String returnSingleRecord(String requestSrc,String formatName){
		String formatTokenName;
		int orderRecFormatLen=formatName.length();
	
		int position=0;
		while((position+orderRecFormatLen)<requestSrc.length()) {

			formatTokenName=requestSrc.substring(position,
			position+orderRecFormatLen);

			if(formatTokenName.equals(formatName)) { 
				if((position+defaultFormatLength)>requestSrc.length())
					return null;
				return requestSrc.substring(position,position+defaultFormatLength);
			}
			 position+=defaultFormatLength+1; 
		}
	
		return null;
	
	}
	/**
	 * Exact match against a comma-separated list, with no trimming: "01" is in "00,01" but not in
	 * "00, 01".
	 */
	private boolean contains(String actionCode, String actionCodeList) {
	
		String[] actionCodeArray=actionCodeList.split(",");	
		for(int ctr=0; ctr<actionCodeArray.length;ctr++) 
			if(actionCodeArray[ctr].equals(actionCode) ) return true;
		return false;
	}
	
	/**
	 * Decides whether an action code counts for type Sales or Refund. A code in Default.List is
	 * accepted at once. A code in ActionCodeIn.List is accepted, unless an extra condition for it
	 * is set by FormatName, FieldName and Value entries; then that field of the named record must
	 * appear in the Value list.
	 */
	private boolean isItValidActionCode(String orderRecord, String actionCode,String type) {
	
		boolean status=false;
	
		String inList=requestDataMap.get("Order."+type+".ActionCodeIn.List");
		String notInList=requestDataMap.get("Order."+type+".ActionCodeNotIn.List");
		String defaultList=requestDataMap.get("Order."+type+".Default.List");
		

		if(defaultList!=null && contains(actionCode,defaultList))
			return true;

		if(inList!=null && contains(actionCode,inList)) {
			status=true;
			
			String addFormatName = requestDataMap.get("Order."+type+
						".ActionCodeIn."+actionCode+".FormatName");
			// When FormatName is set but FieldName or Value is missing, the code stays accepted.
			if(addFormatName!=null) {
				
				String addFieldName = requestDataMap.get("Order."+type+
						".ActionCodeIn."+actionCode+".FieldName");
				
				String addValueList = requestDataMap.get("Order."+type+
						".ActionCodeIn."+actionCode+".Value");
				
				if(addFieldName!=null && addValueList!=null) {
				
					String addFieldValue=returnFieldvalue(orderRecord,addFormatName,addFieldName);
				
					if(addFieldValue==null)
						status=false;
					else {
						if(contains(addFieldValue,addValueList))
							status=true;
						else 
							status=false;
					}				
				
				}
			}
		}

		// The NotIn rule runs after the In rule and overrides it when it applies: a code absent
		// from ActionCodeNotIn.List is accepted, subject to its own extra condition. E.g. In list
		// "A,B", NotIn list "X" and code "C" give true; with neither list the result is false.
		if(notInList!=null && !contains(actionCode,notInList) ) {
			status=true;

			String addFormatName = requestDataMap.get("Order."+type+
						".ActionCodeNotIn."+actionCode+".FormatName");
			if(addFormatName!=null) {
				
				String addFieldName = requestDataMap.get("Order."+type+
						".ActionCodeNotIn."+actionCode+".FieldName");

				
				String addValueList = requestDataMap.get("Order."+type+
						".ActionCodeNotIn."+actionCode+".Value");

				if(addFieldName!=null && addValueList!=null) {
				
					String addFieldValue=returnFieldvalue(orderRecord,addFormatName,addFieldName);
				
					if(addFieldValue==null)
						status=false;
					else {
						if(contains(addFieldValue,addValueList))
							status=true;
						else 
							status=false;
					}
					
				
				}
				}
			}
	
		return status;
	}



	/**
	 * Reads a field from another record type in the batch string. The format must already be in
	 * cacheFormat, the record is found by returnSingleRecord, and the 1-based Position and Length
	 * come from the template. The result is null when the record is missing, the position or
	 * length is out of range, or the record is too short.
	 */
	private String returnFieldvalue(String orderRecord,
	String formatName,String fieldName) {


		if(!cacheFormat.contains("Request."+formatName)) {
			ecommerceLogger.debug("Missing format ["+
				formatName+"]");
			return null;
		}

		String record=returnSingleRecord(orderRecord,formatName);

		int fieldPosition=Integer.parseInt(requestDataMap.get("Request." +
		formatName+"."+fieldName+
		".Position"))-1;

		int fieldLength=Integer.parseInt(requestDataMap.get("Request." +
		formatName+"."+fieldName+
		".Length"));
	
		if(record==null || fieldPosition <0 || fieldLength <=0) {
			ecommerceLogger.debug("Insufficient data for format  record["+
				formatName+"]");
			return null;
		}

		if(fieldPosition+fieldLength > record.length()) {
			ecommerceLogger.debug("Insufficient data for format  record["+
				formatName+"]");
			return null;
		}	


	return record.substring(fieldPosition, fieldPosition+fieldLength);

	}

	/**
	 * Cuts the amount out of an order record by the 1-based Position and Length of the field named
	 * in Order.AmountFieldName, then trims it. E.g. Position 11 and Length 8 read indexes 10 to
	 * 17, "  001234" becomes "001234", and all spaces become "0". The result is null when the
	 * record is too short.
	 */
	private String getAmountFromOrder(String orderRecord) {
		String amountFieldName=requestDataMap.get("Order.AmountFieldName");
	
		int amountPosition=Integer.parseInt(requestDataMap.get("Request." +
		orderRecordFmtName+"."+amountFieldName+
		".Position"))-1;
		
		int amountLength=Integer.parseInt(requestDataMap.get("Request." +
		orderRecordFmtName+"."+amountFieldName+
		".Length"));

		if(amountPosition+amountLength >orderRecord.length()) {
					ecommerceLogger.debug("Insufficient data for order record["+
					orderRecord+"]");	
					return null;
		}


		String amount = orderRecord.substring(amountPosition,amountPosition+amountLength);
		if(amount!=null) {
				amount = amount.trim();
				if(amount.length()==0) amount="0";
		}
		
		return amount;
	}

	/**
	 * This method returns the length of the format delimited Batch record. 
	 * @return int	Total number of characters in each Batch record, not counting the delimiter.
	 */
	public int getBatchRecordLength() {
		return defaultFormatLength;
	}	
		
	/**
	 * Checks the configurator's integer SDK version against the optional MinSDKVersion,
	 * MaxSDKVersion and SupportedSDKVersion entries; with none present the template is accepted.
	 * The range limits reject first, then a list, if present, must contain the version exactly.
	 * E.g. min 3, max 5 and list "3,5" reject version 4.
	 */
	private boolean ValidateTemplateVersion() {
		int SDKVersion = configurator.getVersionValue();
		int minSDKVersion=requestDataMap.get("MinSDKVersion")==null? -1:Integer.parseInt(requestDataMap.get("MinSDKVersion"));
		int maxSDKVersion=requestDataMap.get("MaxSDKVersion")==null? -1:Integer.parseInt(requestDataMap.get("MaxSDKVersion"));
		String supportedSDKVersion=requestDataMap.get("SupportedSDKVersion");
		
		if(minSDKVersion==-1 && maxSDKVersion==-1 && supportedSDKVersion==null) return true;
		if(minSDKVersion!=-1 && SDKVersion < minSDKVersion ) return false;
		if(maxSDKVersion!=-1 && SDKVersion > maxSDKVersion ) return false;
		if(supportedSDKVersion!=null) {
			String[] versions=supportedSDKVersion.split(",");
			for(int idx=0; idx<versions.length; idx++) {
				if(Integer.parseInt(versions[idx])==SDKVersion) return true;
			}
			return false;
		}
		return true;
	}
	
	
	/**
	 * Parses the whole template when formatName is null, otherwise just the node at "//"+path with
	 * dots turned to slashes ("Request.S" becomes "//Request/S"). A whole load replaces the three
	 * collections with the parser's; a named load merges into them and records the name in
	 * cacheFormat. The method is synchronized, so loads do not interleave, but readers iterating
	 * requestFormatSet take no lock, which is why they retry.
	 */
	private synchronized void loadTemplate(String formatName) throws XMLUtilityException {
		// Cached names are skipped only in on-demand mode; with full loading, a named load parses
		// and merges again.
		if(formatOnDemand && cacheFormat.contains(formatName))
			return;
		try {
			XMLUtility slmParser = new XMLUtility();
			InputStream is = FileHandler.getFileAsInputStream(this,spectrumSrcFilename);
			// In on-demand mode, the first whole load leaves out the "Request" node, and its
			// formats are then loaded by name.
			if(formatOnDemand && formatName==null)
				slmParser.setExcludeNode("Request");
			// A stream from FileHandler is preferred; when it is null, the file name is passed to
			// the parser instead.
			if(is!=null) 
				slmParser.parseXML(is,formatName==null?null:"//"+formatName.replace('.','/'));		
			else
				slmParser.parseXML(spectrumSrcFilename,formatName==null? null: "//"+formatName.replace('.','/'));
        	if(formatName == null) {
			requestFormatSet = slmParser.getFormatSet();
			requestDataMap = slmParser.getDataMap();
			requestAttrMap = slmParser.getAttrMap();
			} else {
				requestFormatSet.addAll(slmParser.getFormatSet());
				requestDataMap.putAll(slmParser.getDataMap());
				requestAttrMap.putAll(slmParser.getAttrMap());
				cacheFormat.add(formatName);
				engineLogger.info("Loaded ["+formatName+"] request template");
				
				
			}
        } catch(XMLUtilityException e) {
                throw e;
        }
	}



	/**
	 * This method returns if the request is a valid Order Request. 
	 * @return boolean	if the  returned value is true then it is a
	 * vaid order request or else false.
	*/
	public boolean isOrderRecord(String request) {
		
		// True when an order record of the full defaultFormatLength characters starts at one of
		// the record positions.
		String orderRecord = returnSingleRecord(request,orderRecordFmtName);		
		if(orderRecord==null)
			return false;
		
		return true;

	}
	
}
