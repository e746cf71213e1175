package com.teltavel.sdk.converter;

import com.teltavel.sdk.comm.CommIF;
import com.teltavel.sdk.common.BooleanMap;
import com.teltavel.sdk.common.FileHandler;
import com.teltavel.sdk.common.SpecialBitSet;
import com.teltavel.sdk.common.StringLinkedHashMap;
import com.teltavel.sdk.common.StringMapIF;
import com.teltavel.sdk.common.Utils;
import com.teltavel.sdk.configurator.Configurator;
import com.teltavel.sdk.configurator.ConfiguratorException;
import com.teltavel.sdk.configurator.ConfiguratorIF;

import java.io.InputStream;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The <code>SpectrumResponse</code> is a singleton class which plays a role in converting data between XML
 * and Spectrum responses. It converts online and batch response to XML.
 * Encapsulates converter application rules for all Spectrum responses.
 * <P>
 * This class contains methods to load the converter XML  SpectrumOnlineResponse.xml and
 * SpectrumBatchResponse.xml on demand.
 */
public class SpectrumResponse {

    /**
    * An error code used with <code>SpectrumResponseException</code>.
    */
    static public class Error
    {
        private final String name;
        /**
         * This must stay declared above the constants. Static initializers run in text order, so
         * the counter is 0 when FORMAT_NOT_FOUND_ERROR takes ordinal 0, and LENGTH_ERROR ends at
         * 6.
         */
        private static int nextError = 0;
        private final int ordinal = nextError++;

        private Error(String name) {
            this.name = name;
        }
        
        public String toString() {
            return name;
        }

        /**
         * Orders codes by declaration position. The argument is cast to Error.
         */
        public int compareTo(Object o) {
            return ordinal - ((Error)o).ordinal;
        }
        
        /**
         * Two codes are equal when their ordinals match, which for these fixed constants means the
         * same constant.
         */
        public boolean equals(Object o) {
            if (o instanceof Error && compareTo(o) == 0) {
               return true;
            };
            return false;
        }
        /**
         * An error that may occur when a format is not found in the SpectrumOnlineResponse.xml.
         */
        public static final Error FORMAT_NOT_FOUND_ERROR         = new Error("FormatNotFoundError");
        /**
         * An error that may occur if there is insufficient data to parse.
         */
        public static final Error BAD_DATA_ERROR                 = new Error("BadDataError");
        /**
         * An error that may occur if the length relevant fields is missing.
         */
        public static final Error MISSING_ATTR_ERROR             = new Error("MissingAttrError");
        /**
         * An error that may occur if the required initialization for the
         * <code>SpectrumResponse</code> is not completed successfully.
         */
        public static final Error INIT_ERROR                     = new Error("InitError");
        /**
         * An error that may occur when the  SpectrumOnlineResponse.xml, SpectrumBatchResponse.xml files are
         * not parsable.
         * Make sure that all the required classes for the XML parsing is in the java classpath.
         */
        public static final Error XML_PARSER_ERROR               = new Error("XMLParserError");
        /**
         * An error that may occur when the output response XML is not generated.
         */
        public static final Error XML_CREATION_ERROR             = new Error("XMLCreationError");
        /**
         * Length error.
         */
        public static final Error LENGTH_ERROR                   = new Error("LengthError");
    }

    // Attribute Declarations
    private Set responseFormatSet            = new LinkedHashSet();
    private StringMapIF responseDataMap      = new StringLinkedHashMap();
    private StringMapIF responseAttrMap      = new StringLinkedHashMap();
    /**
     * Maps a formatName.Default key to the raw token that had no format, so
     * parseVariableFormatData can name the node after that token.
     */
    private Map savedFormats = Collections.synchronizedMap(new HashMap());
    /**
     * Names of the formats already merged by loadTemplate; it is only consulted when formats load
     * on demand.
     */
    private Set cacheFormat = new LinkedHashSet();
    /**
     * Keys of the form responseFormat.token whose lookup failed. Entries are never removed here,
     * so a token once marked stays skipped even if its format is loaded later.
     */
    private Set invalidTokens = Collections.synchronizedSet(new HashSet());
    private Logger engineLogger;
    private Logger ecommerceLogger;
    private ConfiguratorIF configurator;
    /**
     * There is one instance per response type, built lazily by getInstance and cleared by reset or
     * resetObject.
     */
    private static SpectrumResponse spectrumOnlineInstance = null;
    private static SpectrumResponse spectrumBatchInstance = null;
    private static SpectrumResponse spectrumOnlinePNSInstance = null;
    private String resTemplateVersion = null;
    private String resMsgDelimiter               = null;
    private String resTCPRecDelimiter            = null;
    private String resSFTPRecDelimiter           = null;
    private boolean initialized = false;
    private boolean formatOnDemand = false;
    private String spectrumSrcFilename = null;
    private static String onlineResponseXML = "SpectrumOnlineResponse.xml";
    private static String batchResponseXML = "SpectrumBatchResponse.xml";
    private static String onlinePNSResponseXML = "SpectrumOnlinePNSResponse.xml";
    /**
     * A value of 0 means there is no default, and parseStaticFormatData then requires a Length
     * attribute on each format.
     */
    private int defaultFormatLength;
    private String orderRecordFmtName = "S";
    private String mopFieldName = "";
    private String dfrDelimiter = null;
    private int maxFormatLength;
    private int formatIndicatorLength;
    private int minBytesToRead = 0;
    private String dfrStrToRemove = null;
    private String dfrRegExpression = null;
    private String fileTerminator = null;
    private int bitMapSize;
    private int bitMapPosition;
    private int bitMapLength;
    private String formatPrefix = null;
	private String unknownData = null;
    /**
     * Never called externally.  <code>getInstance</code> calls it internally on a singleton instance.
     *
     */
    private SpectrumResponse()
    { }
    
    /**
     * Drops all three singletons, not only this one, so the next getInstance of any type rebuilds
     * from the template files. Logging goes through this instance's engineLogger.
     */
    public void reset() {
        if(spectrumOnlineInstance != null) {
            engineLogger.info("Initiated a Spectrum Online response reset");
            spectrumOnlineInstance = null;
        }
        if(spectrumBatchInstance != null) {
            engineLogger.info("Initiated a Spectrum Batch response reset");
            spectrumBatchInstance = null;
        }
        if(spectrumOnlinePNSInstance != null) {
            engineLogger.info("Initiated a Spectrum Online PNS response reset");
            spectrumOnlinePNSInstance = null;
        }
    }
    /**
     * Constructs or returns the applicable  <code>SpectrumResponse</code> singleton instance.
     * When the first time this <code>getInstance</code> method is called, the SpectrumResponse
     * object instance is constructed and initialized.
     * <p>
     * @param  responseType  a <code>String</code> indicating response for online or batch.
     * @exception  <code>SpectrumResponseException</code> if the internal initialization fails.
     */
    public static synchronized SpectrumResponse getInstance(String responseType)
        throws SpectrumResponseException
    {
        try {
            // Type strings are matched exactly and case-sensitively, and responseType must not be
            // null. Any other value returns null rather than throwing.
            if (responseType.equals("Online")) {
                if (spectrumOnlineInstance == null) {
                    spectrumOnlineInstance = new SpectrumResponse();
                    spectrumOnlineInstance.initialize("Online");
                }
                return spectrumOnlineInstance;
            } else if (responseType.equals("Batch")) {
                if (spectrumBatchInstance == null) {
                    spectrumBatchInstance = new SpectrumResponse();
                    spectrumBatchInstance.initialize("Batch");
                }
                return spectrumBatchInstance;
            } else if (responseType.equals("PNSOnline")) {
                if (spectrumOnlinePNSInstance == null) {
                spectrumOnlinePNSInstance = new SpectrumResponse();
                spectrumOnlinePNSInstance.initialize("PNSOnline");
                }
                return spectrumOnlinePNSInstance;
            } else {
                return null;
            }
        } catch (SpectrumResponseException e) {
            throw e;
        }
    }
    /**
     * Clears only the slot for this type and marks this object uninitialized, so a later
     * getInstance builds a fresh instance.
     */
    private void resetObject(String responseType) {
        if (responseType.equals("Online")) {
            spectrumOnlineInstance = null;
        } else if (responseType.equals("Batch")) {
            spectrumBatchInstance = null;
        } else if (responseType.equals("PNSOnline")) {
            spectrumOnlinePNSInstance = null;
        }
        initialized = false;
    }

    /**
     * Initializes an internal Spectrum XML template and sets the member values.
     * When the first <code>getInstance</code> is invoked, this method loads and parses
     * the SpectrumOnlineResponse.xml and  SpectrumBatchResponse.xml files.
     * <p>
     * @param  responseType  a <code>String</code> indicating response for Online or Batch.
     * @exception  <code>SpectrumResponseException</code> if the internal initialization fails.
     *
     */
    public void initialize(String responseType) throws SpectrumResponseException
    {
        // Repeated calls on an instance that is already built do nothing.
        if (initialized) {
            return;
        }
        try {
            configurator = Configurator.getInstance();
        } catch (ConfiguratorException e) {
            throw new SpectrumResponseException (Error.INIT_ERROR,
                  e.toString());
        }
        if (configurator == null) {
            throw new SpectrumResponseException (Error.INIT_ERROR,
                "Exception while loading the configurator - null pointer exception");
        }
        try {
            engineLogger = configurator.getCommonEngineLogger();
            ecommerceLogger = configurator.getCommonEcommerceLogger();
            String cacheOption = Utils.getXPathValue(configurator.getDOM(), "//Converter/LoadOnDemand/text()");
            // On-demand loading is the default. It is off only when LoadOnDemand is present and
            // not TRUE in any case: a missing tag or "true" gives on-demand loading, while "false"
            // loads every format up front.
            if(!(cacheOption != null && !cacheOption.toUpperCase().equals("TRUE"))) {
                formatOnDemand = true;
            } else {
                formatOnDemand = false;
            }
            if (responseType.equals("Online")){
                spectrumSrcFilename = FileHandler.getFilePath(this, onlineResponseXML, "converter");
            } else if (responseType.equals("Batch")) {
                spectrumSrcFilename = FileHandler.getFilePath(this, batchResponseXML, "converter");
            } else if (responseType.equals("PNSOnline")) {
                spectrumSrcFilename = FileHandler.getFilePath(this, onlinePNSResponseXML, "converter");    
            }
            // spectrumSrcFilename is also null when responseType matches none of the three names.
            if (spectrumSrcFilename == null) {
                resetObject(responseType);
                throw new SpectrumResponseException(Error.INIT_ERROR,
                "Exception while loading the Spectrum response source, could't locate the XML file");
            }
            // Loads the common data, and every format when not on demand. It must precede the
            // version check and the lookups below, which read the maps it fills.
            loadTemplate(null);
            if (!validateTemplateVersion()) {
                resetObject(responseType);
                throw new SpectrumResponseException(Error.INIT_ERROR,
                "Exception while loading the Spectrum request source, the current template version is not compatible with the core SDK version");
            }
            // Defaults apply when a key is absent: CR for the message and TCP record delimiters,
            // LF for the SFTP record delimiter, an indicator width of 2 and a token search width
            // of up to 6. A present but non-numeric length value throws NumberFormatException.
            resTemplateVersion  = responseDataMap.get("Version") == null ? "0.0" : responseDataMap.get("Version");
            resMsgDelimiter = responseAttrMap.get("MessageDelimiter") == null ? Utils.hexToString("0D") : responseAttrMap.get("MessageDelimiter");
            resTCPRecDelimiter = responseAttrMap.get("TCPRecordDelimiter") == null ? Utils.hexToString("0D") : responseAttrMap.get("TCPRecordDelimiter");
            resSFTPRecDelimiter = responseAttrMap.get("SFTPRecordDelimiter") == null ? Utils.hexToString("0A") : responseAttrMap.get("SFTPRecordDelimiter");
            defaultFormatLength = responseDataMap.get("DefaultFormatLength") == null ? 0: Integer.parseInt(responseDataMap.get("DefaultFormatLength"));
            orderRecordFmtName = responseDataMap.get("Order.FormatName") == null ? orderRecordFmtName : responseDataMap.get("Order.FormatName");
            mopFieldName = responseDataMap.get("Order.MOPFieldName") == null ? mopFieldName : responseDataMap.get("Order.MOPFieldName");
            maxFormatLength = responseDataMap.get("MaxFormatLength") == null ? 6: Integer.parseInt(responseDataMap.get("MaxFormatLength"));
            formatIndicatorLength = responseDataMap.get("FormatIndicatorLength") == null ? 2: Integer.parseInt(responseDataMap.get("FormatIndicatorLength"));
            // Batch preloads the order record template, whose MOP field returnMOPFromOrderRecord
            // reads, along with its DFR settings and file terminator.
            if (responseType.equals("Batch")) {
                loadTemplate("Response." + orderRecordFmtName );
                dfrDelimiter = responseDataMap.get("DFRDelimiter");
                minBytesToRead = responseDataMap.get("MinDataForAnalysis") == null ? 121: Integer.parseInt(responseDataMap.get("MinDataForAnalysis"));
                dfrStrToRemove = responseDataMap.get("DFRStrToRemove");
                dfrRegExpression = responseDataMap.get("DFRRegExpression");
                fileTerminator = responseAttrMap.get("TCPFileTerminator") == null ? Utils.hexToString("0D0D") : responseAttrMap.get("TCPFileTerminator");
            }
            if (responseType.equals("Online")){
                loadTemplate("Response.T7");
            }
            // The PNS bitmap settings default to 121 each when absent. They drive
            // parseBitMapFormatData and the bitmap offset test in convertISOResponseData.
            if (responseType.equals("PNSOnline")) {
                bitMapSize = responseDataMap.get("PrimaryBitMap.Size") == null ? 121: Integer.parseInt(responseDataMap.get("PrimaryBitMap.Size"));
                bitMapPosition = responseDataMap.get("PrimaryBitMap.Position") == null ? 121: Integer.parseInt(responseDataMap.get("PrimaryBitMap.Position"));
                bitMapLength = responseDataMap.get("PrimaryBitMap.Length") == null ? 121: Integer.parseInt(responseDataMap.get("PrimaryBitMap.Length"));
                formatPrefix = responseDataMap.get("FormatPrefix");
                loadTemplate("Response.MessageHeader");
            }
            engineLogger.info("Successfully loaded the Spectrum response source[" + spectrumSrcFilename + "]");
            engineLogger.info("Spectrum response source Version  [" + resTemplateVersion + "]");
            // Set last, so an exception anywhere above leaves the instance uninitialized.
            initialized = true;
        } catch (XMLUtilityException e) {
            // A template parse failure clears the singleton slot so the next getInstance starts
            // over.
            resetObject(responseType);
            engineLogger.info("Failed to load the Spectrum response source[" + spectrumSrcFilename + "]");
            throw new SpectrumResponseException (Error.XML_PARSER_ERROR,
                  "Exception while loading the Spectrum response source [" + spectrumSrcFilename + "]" + e.toString());

        }

    }

    /**
     * Gets the Spectrum transaction response Delimiter for TCP Batch connection.
     * The default value is hex 0D (Carriage Return).
     *
     * To change the delimiter, edit the following XML tag in the Spectrum source file
     * <TCPRecordDelimiter>value</TCPRecordDelimiter>
     *
     * @return  a <code>String</code> response delimiter.
     */
    private String getTCPRecDelimiter()
    {
        return resTCPRecDelimiter;
    }

    /**
     * Gets the Spectrum transaction response Delimiter for SFTP Batch connection.
     * The default value is hex 0A (Line Feed).
     *
     * To change the delimiter, edit the following XML tag in the Spectrum source file
     * <SFTPRecordDelimiter>value</SFTPRecordDelimiter>
     *
     * @return a <code>String</code> response delimiter.
     */
    private String getSFTPRecDelimiter()
    {
        return resSFTPRecDelimiter;
    }

    /**
     * Gets the Spectrum transaction response Message Delimiter.
     * The default value is hex 0D (Carriage Return).
     *
     * To change the delimiter, edit the following XML tag in the Spectrum source file
     * <MessageDelimiter>value</MessageDelimiter>
     * where value can be specified in hex or normal ASCII string.
     *
     * @return a <code>String</code> response delimiter.
     */
    public String getResMsgDelimiter()
    {
        return resMsgDelimiter;
    }

    /**
     * Gets the internal set formats cached from SpectrumOnlineResponse.xml, SpectrumBatchResponse.xml files.
     *
     * @return a <code>Set</code> response formats.
     */
    public Set getFormatSet()
    {
        // Returns the live set, not a copy, so on-demand loads add to it later.
        return responseFormatSet;
    }

    /**
     * Gets the internal map data cached from SpectrumOnlineResponse.xml, SpectrumBatchResponse.xml files.
     *
     * @return a <code>StringMapIF</code> response formats.
     */
    public StringMapIF getDataMap()
    {
        // Returns the live map, which on-demand loads extend later.
        return responseDataMap;
    }
    /**
     * Gets the internal map attribute cached from SpectrumOnlineResponse.xml, SpectrumBatchResponse.xml files.
     *
     * @return a <code>StringMapIF</code> response formats.
     */
    public StringMapIF getAttrMap()
    {
        return responseAttrMap;
    }

    /**
     * Gets the internal cached list of fields from SpectrumOnlineResponse.xml, SpectrumBatchResponse.xml files,
     * for the specified format.

     * @param formatName a <code>String</code> format identifier.
     * @param  doMask	indicates whether the fields needs to be masked
     * @param  duplicateFields	a <code>BooleanMap</code> having all the duplicated fields name.
     * @return a <code>Set</code> response formats.
     */
    public Set getAllFields(String formatName, boolean doMask, BooleanMap duplicateFields) throws SpectrumResponseException
    {
        // Other threads can merge on-demand templates into responseFormatSet while it is being
        // iterated. On ConcurrentModificationException the scan restarts from scratch, up to 5
        // times, and then fails with BAD_DATA_ERROR.
        int ctr = 0;
        Set fieldSet = new LinkedHashSet();
        while(ctr < 5)
        {
            try {
                Iterator it = responseFormatSet.iterator();
                while ( it.hasNext())
                {
                    String currField = (String)it.next();
                    // Keeps only direct children of formatName: the pattern allows one character
                    // and then no dot. With formatName Response.S, the key Response.S.MOP matches
                    // but Response.S.MOP.Position does not. Dots inside formatName act as regex
                    // wildcards, so the startsWith test is what pins the literal prefix.
                    if (currField.startsWith(formatName) && currField.matches(formatName+".[^\\.]*"))
                    {
                        fieldSet.add(currField);
                        if(!doMask) {
                            String fieldName=null;
                            int pos = currField.lastIndexOf(".");
                            if(pos == -1) {
                                fieldName = currField;
                            } else {
                                fieldName = currField.substring(pos+1);
                            }
                            if(duplicateFields!=null) {
                                // The first sighting of a leaf name records false and any later
                                // sighting records true, which marks names that occur in more than
                                // one format.
                                duplicateFields.set(fieldName, duplicateFields.containsKey(fieldName));
                            }
                        }
                    }
                }
                // Ends the retry loop after a pass completes without interference.
                ctr = 6;
            } catch (ConcurrentModificationException e) {
                ctr++;
                // Drops the partial result so a retry never mixes two passes.
                fieldSet.clear();
                if (ctr >= 5) {
                    throw new SpectrumResponseException (Error.BAD_DATA_ERROR,
                         "Exception while converting the request - ConcurrentModificationException in getAllField()");
                }
            }
        }
        return fieldSet;
    }
    
    /**
     * Parses Spectrum response data and converts it to XML.
     * <p>
     * It applies the appropriate finanacial template on the Spectrum source data to
     * generate the response XML.
     * <p>
     *
     * @param responseData a <code>StringBuffer</code> which has the Spectrum source response data.
     * @param  doMask	indicates whether the fields needs to be masked
     * @param  duplicateFields	a <code>BooleanMap</code> having all the duplicated fields name.
     * @return a <code>org.w3c.dom.Document</code> which is a w3c DOM implementation of the XML result.
     * @exception SpectrumResponseException if the conversion fails.
     */
    public Document convertResponseData(StringBuffer responseData, boolean doMask, BooleanMap duplicateFields) throws SpectrumResponseException
    {
        Document doc = null;
        XMLUtility xmlDoc;
        Node currNode;
        try {
            String xmlRootName = responseDataMap.get("XMLRootElementName");
            if (xmlRootName == null) {
                xmlRootName = "xml";
            }
            xmlDoc = new XMLUtility();
            doc = xmlDoc.initDocument();
            currNode = xmlDoc.createXML(doc, xmlRootName);
        } catch (XMLUtilityException e) {
            throw new SpectrumResponseException (Error.XML_CREATION_ERROR,
                  "Exception while creating response XML " + e.toString());
        }
        int currPosition = 0;
        boolean isError = false;
        String unformattedData = "";
        int dataLength = responseData.length();
        try {
            // Walks the buffer record by record. Each parse call returns how many characters it
            // consumed, and that count moves currPosition to the next format indicator.
            while(currPosition < dataLength)
            {
                // Fewer characters than a format indicator remain. A lone message delimiter is
                // accepted as the end; anything else becomes unformatted data and flags an error.
                if(!(currPosition + formatIndicatorLength <= dataLength))
                {
                    String data = responseData.substring(currPosition,dataLength);
                    if(!((data.length() == getResMsgDelimiter().length()) && getResMsgDelimiter().equals(data))) {
                        unformattedData += data;
                        isError = true;
                    }
                    break;
                }
                String currFormat = responseData.substring(currPosition,currPosition + formatIndicatorLength);
                if (currFormat != null)
                {
                    String firstChar = currFormat.substring(0,1);
                    // Indicators starting with a digit or '-' get the prefix Fmt to match the
                    // template keys, so 01 becomes Fmt01.
                    if(firstChar.matches("[0-9\\-]")) {
                        currFormat = "Fmt" + currFormat;
                    }
                }
                String currFormatType = responseAttrMap.get("Response." + currFormat + ".FormatType");
                if (currFormatType != null)
                {
                    if (currFormatType.equals("Static")) {
                        // For Static format with Fixed Length
                        currPosition += parseStaticFormatData("Response." + currFormat, responseData,
                                                              currPosition, xmlDoc, currNode, doMask, 0, duplicateFields);
                    }
                    if (currFormatType.equals("Variable")) {
                        // Curent format is variable , so find out each fields and parse it
                        // It may have few fixed fields and array than can be repeatitive
                        // The array can either have fixed length or variable
                        currPosition += parseVariableFormatData("Response." + currFormat, responseData,
                                                                currPosition, xmlDoc, currNode, doMask, duplicateFields);
                    }
                    if(currFormatType.equals("MultiFormat")) {
                        // There could be multiple format, so get the length and parse each format
                        int tempPos = currPosition;
                        StringBuffer positionData = new StringBuffer("");
                        // The position data selects the concrete template through the key
                        // FormatMapping.PositionBased.<key>.FormatName.
                        returnPositionData(currFormat, responseData, positionData, tempPos);
                        currPosition += parseStaticFormatData("Response." + responseDataMap.get("FormatMapping.PositionBased." + positionData + ".FormatName"),
                                responseData, currPosition, xmlDoc, currNode, doMask, 0, duplicateFields);
                    }
                } else {
                    // A format without a FormatType is parsed as Static.
                    currPosition += parseStaticFormatData("Response." + currFormat, responseData,
                            currPosition, xmlDoc, currNode, doMask, 0, duplicateFields);
                }
            }
        } catch (SpectrumResponseException e) {
            // currPosition was not advanced past the failing record, so everything from its start
            // is returned as unformatted data.
            engineLogger.debug(e.toString());
            isError = true;
            unformattedData = responseData.substring(currPosition, dataLength);
        }
        // Status 1 with the leftover data and a fixed description marks a partial conversion; the
        // document is still returned.
        xmlDoc.closeXML(currNode, isError ? 1 : 0, unformattedData, isError ? "Unexpected format - Spectrum template is not in sync." : null);
        return doc;
    }
    /**
     * This methods fills complete buffer or first n length of buffer with a final character
     * Used by converter to fill mask values to field which has to be masked
     * Masking value can be set to say space, 0, X etc...
     *
     * @param buffer a <code>StringBuffer</code> which has the Spectrum source response data.
     * @param fillValue a character to be filled.
     */
    private void fillWithChar(StringBuffer buffer,char fillValue){
        // Appends as many characters as the buffer's starting capacity, after any existing
        // content. Capacity does not grow while length only reaches it, so a buffer made with
        // StringBuffer(4) gains exactly 4 fill characters.
        for(int ctr=0;ctr<buffer.capacity();ctr++){
            buffer.append(fillValue);
        }
    }
    /**
     * This methods returns a masekd string
     * It gets the length of the data to be masked and justifification from the template/propertied file.
     * It then masks the specificied portion from left of from right, using the masked value specified.
     * @param fieldName a <code>String</code> Spectrum field identifier.
     * @param formatData a <code>StringBuffer</code> which has the Spectrum  response data.
     * @return a <code>StringBuffer</code> which has masked data.
     */
    private StringBuffer getMasked(String fieldName,StringBuffer formatData){
        String maskWith  = responseDataMap.get(fieldName + ".Mask.MaskWith");
        String maskLength = responseDataMap.get(fieldName + ".Mask.Length");
        String maskJustification = responseDataMap.get(fieldName + ".Mask.Justification");
        // Defaults are to mask with X and justify left. Only the first character of MaskWith is
        // used.
        maskWith = maskWith == null ? "X" : maskWith;
        maskJustification = maskJustification == null ? "L" : maskJustification;
        int currmaskLength;
        // A missing Length, or one larger than the value, masks the whole value.
        if (maskLength == null || Integer.parseInt(maskLength) > formatData.length()) {
            currmaskLength = formatData.length(); //Masking is full, in case length is not specified
        } else {
            currmaskLength = Integer.parseInt(maskLength);
        }
        StringBuffer maskbuff = new StringBuffer(currmaskLength);
        fillWithChar(maskbuff,maskWith.charAt(0));
        // L masks from the start and any other value masks from the end. For 16 digits with Length
        // 12, L gives 12 X followed by the last 4 digits, while R keeps the first 4 digits.
        if(maskJustification.equals("L")) {
            // formatData is changed in place as well as returned.
            return formatData.replace(0,currmaskLength,maskbuff.toString());
        } else{
            return formatData.replace(0+(formatData.length() -  currmaskLength), formatData.length(),maskbuff.toString());
        }
    }
    
    /**
     * bitMapProcessing will be invoked to set the each Bitmap Value.
     * From the each bit Value generate a Set of available bits
     * For each value available & equal to 1 will be processed one by one
     * as a StaticFormat or VariableFormat  method 
     * @param responseData a <code>StringBuffer</code> which has the Spectrum source response data.
     * @param responseFormat a <code>String</code> format identifier.
     * @param position a <code>int</code> having the apllicable position.
     * @param xmlDoc a <code>XMLUtility</code> object .
     * @param currNode a <code>Node</code> object.
     * @param doMask	indicates whether the fields needs to be masked
     * @param length a <code>int</code> 
     * @param byteResponseData to create a valid BitMap.
     * @param duplicateFields a <code>BooleanMap</code> having all the duplicated fields name.
     * @return totalread an <code>int</code> all the data which has processed 
     */
    private int parseBitMapFormatData(StringBuffer responseData, String responseFormat, int position, XMLUtility xmlDoc,
         Node currNode, boolean doMask, int length, byte[] byteResponseData, BooleanMap duplicateFields) throws SpectrumResponseException{
        int totalRead = 0;
        int currPosition = position;
        Set bitMap = new LinkedHashSet();
        SpecialBitSet bitmap;
        // Bitmaps are read back to back from the byte array at the same offset as the character
        // buffer, so both arrays must index the same characters. Reading continues while bit 1 of
        // the bitmap just read is set, and each bitmap advances by bitMapLength.
        do {
           String bitMapString = responseData.substring(currPosition, currPosition+bitMapLength);
           bitmap = null;
           try {
               bitmap = new SpecialBitSet(byteResponseData, currPosition, bitMapLength);
               engineLogger.debug("BitMap Data in hex[" +bitmap.bitSetToIsoHex() + "]");
               totalRead += bitMapLength;
               currPosition += bitMapLength;
           } catch (Exception e) {
               engineLogger.debug("Exception while converting  - Error in converting Bitmap into Bitset ["+bitMapString+"]");
               throw new SpectrumResponseException (Error. BAD_DATA_ERROR,
                  "Exception while converting - Error in converting Bitmap into Bitset ["+bitMapString+"]");
           }
           bitMap.add(bitmap);
        } while(bitmap.sget(1) == true);
        Iterator it = bitMap.iterator();
        int idx = 0;
        int bitMapNo=0;
        int ctr=0;
        try {
           while(it.hasNext()){
               bitMapNo = bitMapSize*idx;
               SpecialBitSet bitmap1 = (SpecialBitSet)it.next();
               // Bit 1 only chains another bitmap, so field bits start at 2. The field number is
               // bitMapSize times the bitmap index plus the bit: with bitMapSize 64, bit 5 of the
               // second bitmap gives field 69 and the key responseFormat.<formatPrefix>69.
               for(ctr=2;ctr<=bitMapSize;ctr++){
                   // Each field starts where the previous one ended.
                   currPosition = position + totalRead;
                   if(bitmap1.sget(ctr) == true){
                       String currFormat = responseFormat + "." + formatPrefix + (bitMapNo+ctr);
                       String currFormatType = responseAttrMap.get(currFormat + ".FormatType");
                       if(currFormatType != null){
                           if(currFormatType.equals("Static")){
                              totalRead += parseStaticFormatData(currFormat, responseData, currPosition, xmlDoc, currNode, doMask, 0, duplicateFields);
                          } else if(currFormatType.equals("Variable")){
                              totalRead += parseVariableFormatData(currFormat, responseData, currPosition, xmlDoc, currNode, doMask, duplicateFields);
                          } else  if(currFormatType.equals("MultiFormat")){
                             totalRead += parseMultiFormatData(currFormat, responseData, currPosition, xmlDoc, currNode, doMask, length, responseFormat, byteResponseData, duplicateFields);
                          } else {
                             //Invalid Format Type
                             totalRead += parseStaticFormatData(currFormat, responseData, currPosition, xmlDoc, currNode, doMask, 0, duplicateFields);
                          }
                       } else {
                           //Invalid Format Type
                           totalRead += parseStaticFormatData(currFormat, responseData, currPosition, xmlDoc, currNode, doMask, 0, duplicateFields);
                       }
                   }
               }
               idx++;
           }
        } catch (Exception ex) { 
           // Any failure stops at the current bit and is only logged. The count read so far is
           // returned, so the caller continues after the last field that parsed.
           engineLogger.warn("Unknown Bit Map: "+formatPrefix + (bitMapNo + ctr));
        }
        return totalRead;
    }
    
    /**
     * To create each field value in XML, it need to convert the each field data to a StringMapIF and then convert into 
     * Node.
     * It will get the each field and check it has to be masked.If mask value applicable than apply the mask
     * @param formatName a <code>String</code> format identifier.
     * @param responseData a <code>StringBuffer</code> which has the Spectrum source response data.
     * @param position a <code>int</code> having the apllicable position.
     * @param xmlDoc a <code>XMLUtility</code> object .
     * @param currNode a <code>Node</code> object.
     * @param doMask	indicates whether the fields needs to be masked
     * @param length a <code>int</code> 
     * @param duplicateFields a <code>BooleanMap</code> having all the duplicated fields name.
     * @return totalread an <code>int</code> all the data which has processed 
     */
    private int parseStaticFormatData(String formatName, StringBuffer responseData,
                                      int position, XMLUtility xmlDoc, Node currNode, boolean doMask, int length, BooleanMap duplicateFields)
    throws SpectrumResponseException
    {
        String formatData = "";
        Set currFormatElementSet = new HashSet();
        StringMapIF currFormatNameValueMap = new StringLinkedHashMap();
        // When formats load on demand, the format's template is loaded first so that getAllFields
        // sees its fields.
        checkAndLoadTemplate(formatName);
        String formatAliasName = responseAttrMap.get(formatName + ".Alias");
        currFormatElementSet = getAllFields(formatName, doMask, duplicateFields);
        if(currFormatElementSet.isEmpty()){
            engineLogger.warn("Exception while converting response format ["+formatName+"] - missing field");
            throw new SpectrumResponseException (Error.FORMAT_NOT_FOUND_ERROR,
                    "Exception while converting response to XML for format[" + formatName + "]");
        }
        String currFormatLength = responseAttrMap.get(formatName + ".Length");
        if(currFormatLength == null  && defaultFormatLength == 0){
            engineLogger.warn("Exception while converting response format ["+formatName+"] - missing length");
            throw new SpectrumResponseException (Error.MISSING_ATTR_ERROR,
                    "Exception while converting response to XML for format["+formatName+"] , length attribute is missing");
        }
        // Length precedence is the format's Length attribute, then a positive caller length, then
        // defaultFormatLength. The missing-length check above runs first, so when
        // defaultFormatLength is 0 a caller length alone never satisfies it.
        int formatlength ;
        if(currFormatLength != null) {
            formatlength = Integer.parseInt(currFormatLength);
        } else if(length > 0) {
            // Length given by the caller
            formatlength = length;
        } else {
            formatlength = defaultFormatLength;
        }
        // Requires at least one character past the end of the format. For example, position 0 and
        // length 10 need a buffer of 11 or more, and data ending exactly at the format end is
        // rejected.
        if ((position + formatlength) >= responseData.length()) {
            engineLogger.warn("Exception while converting response - format ["+formatName+"] not sufficient data , format length ["+formatlength+"], available data length ["+(responseData.length()- position ) +"]");
            throw new SpectrumResponseException (Error.BAD_DATA_ERROR,
                    "Exception while converting response to XML for format["+formatName+"] , insufficient data to process");
        }
        formatData = responseData.substring(position, position + formatlength);
        Iterator it = currFormatElementSet.iterator();
        while (it.hasNext())
        {
            String currField = (String)it.next();
            // Static fields are placed by a 1-based Position inside the format slice, not read in
            // sequence.
            String fieldPosition = responseDataMap.get(currField + ".Position");
            String fieldLength = responseDataMap.get(currField + ".Length");
            if(fieldPosition == null || fieldLength == null){
                engineLogger.warn("Exception while converting response - format["+formatName+"field [ "+ currField + "] position ["+fieldPosition +"] length ["+fieldLength +"]");
                throw new SpectrumResponseException (Error.BAD_DATA_ERROR,
                        "Exception while converting response to XML for format["+formatName+"], field["+currField + "] , missing length or position attribute");
            }
            int currFieldPosition = Integer.parseInt(fieldPosition) - 1;
            int currFieldLength =  Integer.parseInt(fieldLength);
            if((currFieldPosition + currFieldLength) > formatData.length()) {
                engineLogger.warn("Exception while converting response - format ["+formatName+"] field ["+currField + "] position ["+fieldPosition +"] length ["+fieldLength +"] format data length ["+formatData.length() +"]");
                throw new SpectrumResponseException (Error.BAD_DATA_ERROR,
                        "Exception while converting response to XML for format["+formatName+"] field ["+currField +"], incorrect length or position attribute or insufficient data");
            }
            String currData = formatData.substring(currFieldPosition,currFieldPosition + currFieldLength);
            String currFieldAlias = responseAttrMap.get(currField + ".Alias");
            if(currFieldAlias != null) { // Alias is present, then modify the field name
                currField = currFieldAlias;
            }
            // Once an alias applies, Mask and Hide are looked up under the alias name. Masking
            // also rewrites responseData at the field's place, so later logging of the buffer
            // shows the masked text.
            if(doMask && responseFormatSet.contains(currField + ".Mask")){
                StringBuffer msgBuffer=new StringBuffer(currData);
                getMasked(currField,msgBuffer);
                currData = msgBuffer.toString();
                responseData.replace(position + currFieldPosition, position+currFieldPosition+currFieldLength, currData);
            }
            // A field is dropped only when Hide is TRUE in any case. Any other Hide value keeps
            // it.
            if (responseAttrMap.containsKey(currField+".Hide")) {
               if(!responseAttrMap.get(currField+".Hide").toUpperCase().equals("TRUE"))
                  currFormatNameValueMap.put(currField, currData);
               continue;
            }   
            currFormatNameValueMap.put(currField, currData);
        }
        if(formatAliasName != null) {
            // first level Format name alias handling
            formatName = formatAliasName;
        }
        xmlDoc.addFormatDataToXML(currNode, formatName, currFormatNameValueMap);
        if(doMask) {
            ecommerceLogger.debug("Static format["+formatName+"] Data["+responseData.substring(position,position+formatlength)+"]");
        }
        // Returns the full format length even when the fields cover less of it.
        return formatlength;
    }
    
    /**
     * It will parse the Multi format data and apply the apporiate logic to get each format.
     * 
     * @param formatName a <code>String</code> format identifier.
     * @param responseData a <code>StringBuffer</code> which has the Spectrum source response data.
     * @param position a <code>int</code> having the apllicable position.
     * @param xmlDoc a <code>XMLUtility</code> object .
     * @param currNode a <code>Node</code> object.
     * @param doMask	indicates whether the fields needs to be masked
     * @param length a <code>int</code> 
     * @param responseFormat a <code>String</code> format identifier. 
     * @param byteResponseData to create a valid BitMap.
     * @param duplicateFields a <code>BooleanMap</code> having all the duplicated fields name.
     * @return totalread an <code>int</code> all the data which has processed 
     */
    private int parseMultiFormatData(String formatName, StringBuffer responseData, int position,
                                      XMLUtility xmlDoc, Node currNode, boolean doMask, int length, String responseFormat, byte[] byteResponseData, BooleanMap duplicateFields) 
            throws SpectrumResponseException
    {
        int totalRead = 0;
        int currPosition = position;
        boolean isError = false;
        int dataLength = responseData.length();
        // With a PrefixLength, the leading digits give the length of this block. Without one, the
        // method reports 0 characters consumed.
        int prefixLength = responseAttrMap.get(formatName + ".PrefixLength") == null ? 0 : Integer.parseInt(responseAttrMap.get(formatName + ".PrefixLength"));
        if(prefixLength > 0) {
            String prefixDataLength = responseData.substring(currPosition, currPosition+prefixLength);
            try {
               // The loop limit is counted from the start of the prefix. The count returned is the
               // prefix width plus its value, so width 3 with digits 015 returns 18.
               dataLength = currPosition + Integer.parseInt(prefixDataLength);
            } catch (Exception e) {
               engineLogger.debug("Exception while converting response format ["+formatName+"] - non numeric found for length ["+prefixDataLength+"]");  
               throw new SpectrumResponseException (Error.BAD_DATA_ERROR,
                 "Exception while converting response to XML for format["+formatName+"] - non numeric found for length ["+prefixDataLength+"]");
            }
            currPosition += prefixLength;
            totalRead = Integer.parseInt(prefixDataLength)+prefixDataLength.length();
        }
        String aliasName = responseAttrMap.get(formatName + ".Alias");
        if(aliasName == null) {
            aliasName = formatName;
        }
        Node formatRootName = null;
        // All formats found in this block are nested under one element named by the block's alias,
        // or by its own name.
        formatRootName = currNode.getOwnerDocument().createElement(aliasName);
        currNode.appendChild(formatRootName);
        currNode = formatRootName;
        while (currPosition < dataLength && !isError)
        {
            if(!(currPosition + maxFormatLength <= dataLength)) {
                isError = true;
                break;
            }
            int ctr = 1;
            boolean isFound = false;
            String token = "";
            String currFormat = null;
            // Tries tokens from 1 up to maxFormatLength characters, shortest first. The first
            // token that resolves and has an Alias under formatName wins.
            while (ctr <= maxFormatLength)
            {
                token = responseData.substring(currPosition, currPosition + ctr);
                if (token != null)
                {
                    String firstChar = token.substring(0,1);
                    if(firstChar.matches("[0-9\\-]")) {
                        token = "Fmt" + token;
                    }
                    // A leading * is spelled FmtAstrix in template keys, so *A becomes FmtAstrixA.
                    if (firstChar.matches("\\*")) {
                        token = "FmtAstrix" + token.substring(1);
                    }
                }
                // Tokens already marked invalid for responseFormat skip the lookup. This method
                // only reads that set and never adds to it.
                if(!invalidTokens.contains(responseFormat+ "."+token)) {
                    StringBuffer responseType = new StringBuffer("");
                    currFormat = checkAndReturnFormatName(token, responseData, formatName, currPosition, responseType);
                    if(currFormat != null && !responseAttrMap.containsKey(formatName + "." + currFormat + ".Alias")) {
                        currFormat = null;
                    }
                    if (currFormat != null)
                    {
                        currFormat = formatName + "." + currFormat;
                        isFound = true;
                        break;
                    }
                }
                ctr++;
            }
            // When no token matched, the parent's Default format is used if it has an alias.
            // Otherwise this block's Default is used, and the token is saved so the output node
            // carries its name.
            if(!isFound) {
                if(responseAttrMap.containsKey(responseFormat + ".Default.Alias")) {
                    currFormat = responseFormat + ".Default";
                } else {
                    currFormat = formatName + ".Default";
                    savedFormats.put(currFormat, token);
                    engineLogger.warn("Could not find format for: "+formatName+"."+token +" using Default");
                }
                isFound = true;
            }
            if(isFound)
            {
                try {
                    String currFormatType = responseAttrMap.get(currFormat + ".FormatType");
                    if(currFormatType != null){
                        if (currFormatType.equals("Variable"))
                        {
                            // Curent format is variable , so find out each fields and parse it
                            // It may have few fixed fields and array than can be repeatitive
                            // The array can either have fixed length or variable
                            currPosition += parseVariableFormatData(currFormat, responseData, currPosition,
                                                                    xmlDoc, currNode, doMask, duplicateFields);
                        } else if(currFormatType.equals("BitMap")){
                            // A BitMap sub-format gets its own nested element. It then skips the
                            // token and an optional SuffixLength field, and parses the chained
                            // bitmaps that follow.
                            String multiFormatLength = null;
                            aliasName = responseAttrMap.get(currFormat + ".Alias");
                            if(aliasName == null) {
                                aliasName = formatName;
                            }
                            formatRootName = null;
                            formatRootName = currNode.getOwnerDocument().createElement(aliasName);
                            currNode.appendChild(formatRootName);
                            currNode = formatRootName;
                            currPosition += token.length();
                            String suffixLength = responseAttrMap.get(currFormat + ".SuffixLength");
                            if(suffixLength != null) {
                                multiFormatLength = responseData.substring(currPosition, currPosition+Integer.parseInt(suffixLength));
                                try { 
                                    currPosition += Integer.parseInt(suffixLength);
                                } catch (Exception e) {
                                    engineLogger.debug("Exception while converting response format ["+formatName+"] - non numeric found for length ["+multiFormatLength+"]");  
                                    throw new SpectrumResponseException (Error.BAD_DATA_ERROR,
                                         "Exception while converting response to XML for format["+formatName+"] - non numeric found for length ["+multiFormatLength+"]");
                                }
                            }
                            currPosition += parseBitMapFormatData(responseData, currFormat, currPosition,
                                                                  xmlDoc, currNode, doMask, prefixLength, byteResponseData, duplicateFields);
                        } else {
                            // For Static format with Fixed Length
                            currPosition += parseStaticFormatData(currFormat, responseData, currPosition,xmlDoc, currNode, doMask, length, duplicateFields);
                        }
                    } else {
                        // For Static format with Fixed Length
                        currPosition += parseStaticFormatData(currFormat, responseData, currPosition,xmlDoc, currNode, doMask, length, duplicateFields);
                    }
                } catch (SpectrumResponseException e) {
                    // Errors end the loop but are not rethrown, so the caller still receives
                    // totalRead.
                    engineLogger.debug(e.toString());
                    isError = true;
                }
            } else {
                engineLogger.warn("Exception while parsing the data["+ token +"] for known format");
               	if(unknownData != null) {
            	 unknownData += ", " + formatName + ": " + responseData.substring(currPosition,totalRead + position);
            	} else {
                   unknownData = formatName + ": " + responseData.substring(currPosition,totalRead + position);
               	}
            }
        }
        return totalRead;
    }
    
     /**
     * To create each field value in XML, it need to convert the each field data to a StringMapIF and then convert into 
     * Node.
     * It will get the each field and check it has to be masked.If mask value applicable than apply the mask
     * @param formatName a <code>String</code> format identifier.
     * @param responseData a <code>StringBuffer</code> which has the Spectrum source response data.
     * @param position a <code>int</code> having the apllicable position.
     * @param xmlDoc a <code>XMLUtility</code> object .
     * @param currNode a <code>Node</code> object.
     * @param doMask	indicates whether the fields needs to be masked
     * @param duplicateFields a <code>BooleanMap</code> having all the duplicated fields name.
     * @return totalread an <code>int</code> all the data which has processed 
     */
    private int parseVariableFormatData(String formatName, StringBuffer responseData, int position,
                                        XMLUtility xmlDoc, Node currNode, boolean doMask, BooleanMap duplicateFields)
    throws SpectrumResponseException
    {
        // endPosition is where a character-sized array ends, and suffixLenData is the length
        // announced by the last SuffixLength field. fixedPart counts the fixed characters read
        // since that field, and totalColumn counts the template fields taken before the array,
        // which later passes skip.
        int endPosition = 0;
        int suffixLenData = 0;
        Node formatNode = null;
        boolean arrayInd = false;
        boolean arrayProcessing = false;
        int totalColumn = 0;
        int arraySize = 0;
        String arrayName = null;
        int currPosition = position;
        int totalRead = 0;
        Set currFormatElementSet = new HashSet();
        StringMapIF currFormatNameValueMap = new StringLinkedHashMap();
        checkAndLoadTemplate(formatName);
        currFormatElementSet = getAllFields(formatName, doMask, duplicateFields);
        if(currFormatElementSet.isEmpty()){
            engineLogger.warn("Exception while converting response - format ["+formatName+"] - missing field");
            throw new SpectrumResponseException (Error.FORMAT_NOT_FOUND_ERROR,
                    "Exception while converting response to XML for format[" + formatName + "]");
        }
        // The first pass reads the fixed fields up to and including an ArrayIndicator and writes
        // them as the format node. Each later pass reads the fields after the indicator as one
        // array row under that node.
        do
        {
            Iterator it = currFormatElementSet.iterator();
            if(arrayInd) {
                currFormatNameValueMap.clear();
                arrayProcessing = true;
                if(arraySize == 0) {
                    arrayInd = false;
                }
                // For an array sized in characters, rows stop once reading reaches the end
                // computed from the indicator.
                if (endPosition != 0 && currPosition >= endPosition) {
                    break;
                }
            }
            for(int ctr=0; ctr<totalColumn;ctr++){
                // Increment the iterator to the current position, to take next values
                 it.next();
            }
            int fixedPart = 0;
            while (it.hasNext())
            {
                
                if(!arrayInd){
                    // Increment the count to currently processed column
                    totalColumn++;
                }
                
                String currField = (String) it.next();
                String currFieldData = null;
                String fieldLength = responseDataMap.get(currField + ".Length");
                String suffixLength = responseDataMap.get(currField + ".SuffixLength");
                if(fieldLength == null){
                    engineLogger.warn("Exception while converting response - format ["+formatName+"] field [ "+ currField + "] length ["+fieldLength + "]");
                    throw new SpectrumResponseException (Error.BAD_DATA_ERROR,
                            "Exception while converting response to XML for format["+formatName+"], field["+currField + "] , missing length  attribute");
                }
                int currFieldLength = Integer.parseInt(fieldLength);
                // Example: a SuffixLength field announced 20 and 8 fixed characters were read
                // since, so a zero-length field takes the remaining 12.
                if(currFieldLength == 0) {
                    // Length is not specified for this element, so set it to greedy and cover rest of the field
                    currFieldLength = suffixLenData - fixedPart;
                }
                String prefixLength = responseDataMap.get(currField + ".PrefixLength");
                String arrayIndicator = responseDataMap.get(currField + ".ArrayIndicator");
                if (prefixLength != null)
                {
                    // prefix length is available for the field, so read the data length from it
                    int prefixDataLength = 0;
                    int currDataLen ;
                    String data;
                    try{
                       prefixDataLength = Integer.parseInt(prefixLength);
                       fixedPart = 0;
                       currDataLen = 0;
                       data = null;
                    } catch (Exception e) {
                       engineLogger.debug("Exception while converting response format ["+formatName+"] - non numeric found for length ["+prefixLength+"]");  
                       throw new SpectrumResponseException (Error.BAD_DATA_ERROR,
                         "Exception while converting response to XML for format["+formatName+"] - non numeric found for length ["+prefixLength+"]");
                    }
                    try {
                        // The prefix digits are read from the data at the current position and
                        // become this field's length.
                        data = responseData.substring(currPosition, currPosition+prefixDataLength);
                        currDataLen = Integer.parseInt(data);
                        fixedPart = 0;
                    } catch (Exception e) {
                       engineLogger.debug("Exception while converting response format ["+formatName+"] - non numeric found for length ["+
                                         responseData.substring(currPosition, currPosition+prefixDataLength)+"]");  
                       throw new SpectrumResponseException (Error.BAD_DATA_ERROR,
                         "Exception while converting response to XML for format["+formatName+"] - non numeric found for length ["+
                         responseData.substring(currPosition, currPosition+prefixDataLength)+"]");
                   }
                   // The prefix digits themselves are published under PrefixColumnName unless that
                   // name is hidden.
                   String prefixColumnName = responseDataMap.get(currField + ".PrefixColumnName");
                   if(prefixColumnName != null) {
                       if (responseAttrMap.containsKey(currField+".PrefixColumnName"+".Hide"))
                       {
                           if(!responseAttrMap.get(currField+".PrefixColumnName"+".Hide").toUpperCase().equals("TRUE"))
                             currFormatNameValueMap.put(prefixColumnName, data);
                        } else {
                            currFormatNameValueMap.put(prefixColumnName, data);
                        }
                    }
                    currPosition += prefixDataLength;
                    totalRead += prefixDataLength;
                    currFieldLength = currDataLen;
                    if ((currPosition + currFieldLength) > responseData.length()) {
                           throw new SpectrumResponseException (Error.BAD_DATA_ERROR,
                                "Exception while converting response to XML for format["+formatName+"] , insufficient data to process");
                    }
                    currFieldData =  responseData.substring(currPosition, currPosition + currFieldLength);
                    currPosition += currFieldLength;
                    totalRead += currFieldLength;
                }
                else if(arrayIndicator != null)
                {
                    // The indicator's value is the row count. With ArrayLength it becomes a
                    // character count, so count 03 with ArrayLength 10 ends the array 30
                    // characters after the indicator.
                    arrayInd = true;
                    String strArrayLength = responseDataMap.get(currField + ".ArrayLength");
                    if ((currPosition + currFieldLength) > responseData.length()) {
                        // When the format node still carries formatName, it is detached before
                        // failing so the output holds no partial array.
                        if(arrayProcessing) {
                            if(formatNode.getNodeName().equals(formatName)) {
                                NodeList list = formatNode.getChildNodes();
                                for(int ctr=0; ctr < list.getLength(); ctr++) {
                                     formatNode.removeChild(list.item(ctr));
                                }
                                formatNode.getParentNode().removeChild(formatNode);
                            }
                        }
                        throw new SpectrumResponseException (Error.BAD_DATA_ERROR,
                                "Exception while converting response to XML for format["+formatName+"] , insufficient data to process");
                    }
                    currFieldData =  responseData.substring(currPosition, currPosition + currFieldLength);
                    currPosition += currFieldLength;
                    totalRead += currFieldLength;
                    arraySize = Integer.parseInt(currFieldData);
                    if (strArrayLength != null) {
                        // set the loop execution based on the size defined
                         arraySize = arraySize * Integer.parseInt(strArrayLength);
                         endPosition = currPosition + arraySize;
                    }
                    arrayName = responseDataMap.get(currField + ".ArrayNodeName");
                } else {
                    if ((currPosition + currFieldLength) > responseData.length()) {
                        if(arrayProcessing) {
                            if(formatNode.getNodeName().equals(formatName)) {
                                NodeList list = formatNode.getChildNodes();
                                for(int ctr=0; ctr < list.getLength(); ctr++) {
                                     formatNode.removeChild(list.item(ctr));
                                }
                                formatNode.getParentNode().removeChild(formatNode);
                            }
                        }
                        throw new SpectrumResponseException (Error.BAD_DATA_ERROR,
                                "Exception while converting response to XML for format["+formatName+"] , insufficient data to process");
                    }
                    currFieldData =  responseData.substring(currPosition, currPosition + currFieldLength);
                    currPosition += currFieldLength;
                    totalRead += currFieldLength;
                    // Only plain fixed fields add to fixedPart, which is the amount a later
                    // zero-length field subtracts.
                    fixedPart += currFieldLength;
                }
                if (responseAttrMap.containsKey(currField+".Hide"))
                {
                   if(!responseAttrMap.get(currField+".Hide").toUpperCase().equals("TRUE"))
                     currFormatNameValueMap.put(currField, currFieldData);
                 } else {
                     currFormatNameValueMap.put(currField, currFieldData);
                 }
                // Masks both the value stored in the map and the characters just read in
                // responseData.
                if(doMask && responseFormatSet.contains(currField + ".Mask")){
                    StringBuffer maskData = new StringBuffer(currFormatNameValueMap.get(currField));
                    currFormatNameValueMap.remove(currField);
                    currFormatNameValueMap.put(currField , getMasked(currField,maskData).toString());
                    responseData.replace(currPosition-currFieldLength, currPosition, getMasked(currField,maskData).toString());
                }
                // A SuffixLength field is followed by digits that give the length of the data
                // after it. Those digits are skipped, optionally published under SuffixColumnName,
                // and kept for a later zero-length field.
                if(suffixLength != null) {
                    int suffixLenVal = 0;
                    try{
                       suffixLenVal = Integer.parseInt(suffixLength);
                       fixedPart = 0;
                    } catch (Exception e) {
                        engineLogger.debug("Exception while converting response format ["+formatName+"] - non numeric found for length ["+suffixLength+"]");
                        throw new SpectrumResponseException (Error.BAD_DATA_ERROR,
                            "Exception while converting response to XML for format["+formatName+"] - non numeric found for length ["+suffixLength+"]");
                    }
                    String data = responseData.substring(currPosition, currPosition+suffixLenVal);
                    String suffixColumnName = responseDataMap.get(currField + ".SuffixColumnName");
                    if(suffixColumnName != null) {
                        if (responseAttrMap.containsKey(currField+".SuffixColumnName"+".Hide"))
                        {
                            if(!responseAttrMap.get(currField+".SuffixColumnName"+".Hide").toUpperCase().equals("TRUE"))
                              currFormatNameValueMap.put(suffixColumnName, data);
                         } else {
                            currFormatNameValueMap.put(suffixColumnName, data);
                         }
                    }
                    currPosition += suffixLenVal;
                    try{
                       suffixLenData = Integer.parseInt(data);
                       fixedPart = 0;
                        totalRead += suffixLenVal;
                    } catch (Exception e) {
                       engineLogger.debug("Exception while converting response format ["+formatName+"] - non numeric found for length ["+data+"]");  
                       throw new SpectrumResponseException (Error.BAD_DATA_ERROR,
                         "Exception while converting response to XML for format["+formatName+"] - non numeric found for length ["+data+"]");
                   }
                }
                if ( arrayInd && !arrayProcessing)
                {
                    break; // to avoid node error, for the first time node not created, so re run  again
                }
            }
            // A Default format is named after the token saved when no format matched; other
            // formats use their alias when one exists.
            if (formatName.endsWith(".Default")) {
                String savedName = (String)savedFormats.get(formatName);
                if(savedName != null) {
                    formatName = savedName;
                }
            } else  {
                String formatAliasName = responseAttrMap.get(formatName + ".Alias");
                if(formatAliasName != null) {
                    formatName = formatAliasName;
                }
            }
            if(arrayProcessing) { // Write the data for the array processing and clear the map for next iteration of for values
                xmlDoc.addFormatDataToXML(formatNode,arrayName, currFormatNameValueMap);
            } else {
                formatNode = xmlDoc.addFormatDataToXML(currNode, formatName, currFormatNameValueMap);
            }
        } while (arrayInd || arraySize != 0);
        if(doMask) {
            // Logs only when masking is on, and only after the masks were written into
            // responseData.
            ecommerceLogger.debug("Static format["+formatName+"] Data["+responseData.substring(position,position+totalRead)+"]");
        }
        return totalRead;
    }

    /**
     * This method gets the formatToken and Data and gets the apporipate formatname by applying couple of business logic
     * @param formatToken a <code>String</code> format identifier.
     * @param responseStr a <code>StringBuffer</code> which has the Spectrum source response data.
     * @param formatName a <code>String</code> format identifier.
     * @param currPosition a <code>int</code> having the apllicable position.
     * @param responseType a <code>StringBuffer</code> to return the expected response type.
     */
    private String checkAndReturnFormatName(String formatToken, StringBuffer responseStr,
            String formatName, int currPosition, StringBuffer responseType) throws SpectrumResponseException
    {
        // 1) Check if redierection is required i.e. the new format name for the existing format
        if (responseFormatSet.contains("FormatMapping.Redirect." + formatToken))
        {
            // Redirection is required for the current format data
            String data =  responseDataMap.get("FormatMapping.Redirect." + formatToken + ".FormatName");
            // A redirect without a target FormatName yields no format.
            if (data == null) {
                return data;    
            }
            formatToken = data;
        }
        // 2) Check if the format is directly defined with an alias
        if (responseAttrMap.containsKey(formatName + "." + formatToken + ".Alias"))
        {
            return formatToken;
        }
        // 3) Check the exact match data mappings, and if format is available as only prefix
        Iterator it = responseFormatSet.iterator();
        while(it.hasNext()) {
            String currField = (String)it.next();
            if(currField.startsWith("FormatMapping.ExactMatch")) {
                if(	responseDataMap.containsKey(currField+".Data")) {
                    String matchData = responseDataMap.get(currField+".Data");
                    // Exact-match data is compared with the start of the whole buffer, not with
                    // the current position.
                    if(matchData != null && responseStr.toString().startsWith(matchData)) {
                        return responseDataMap.get(currField+".FormatName");
                    }
                }
            }
            if(currField.startsWith(formatName+"."+formatToken+".")) {
                return formatToken;
            }

            // 4) Check if the current format MOP based mapping available
            if(currField.startsWith("FormatMapping."+"MOPBased."+formatToken+".")) {
                // The MOP is read from the first order record anywhere in the buffer. When none is
                // found, this rule is passed over and the scan goes on.
                String currMOP = returnMOPFromOrderRecord(responseStr);
                if (currMOP != null) {
                    String currMOPFormat = responseDataMap.get("FormatMapping"+".MOPBased."+formatToken+"." + currMOP +".FormatName");
                    if (currMOPFormat != null) {
                        // A matching MOP entry, or otherwise the token's Default entry, may also
                        // add a ResponseType to the caller's buffer.
                        if (responseDataMap.get("FormatMapping"+".MOPBased."+formatToken+"." + currMOP +".ResponseType") != null) {
                            responseType.append(responseDataMap.get("FormatMapping"+".MOPBased."+formatToken+"." + currMOP +".ResponseType"));
                        }
                        return currMOPFormat;
                    } else {
                        if (responseDataMap.get("FormatMapping"+".MOPBased."+formatToken+".Default.ResponseType") != null) {
                            responseType.append(responseDataMap.get("FormatMapping"+".MOPBased."+formatToken+".Default.ResponseType"));
                        }
                        return responseDataMap.get("FormatMapping"+".MOPBased."+formatToken+".Default.FormatName");
                    }
                }
            }

            if(currField.startsWith("FormatMapping."+"PositionBased."+formatToken+".")) {
                // Now this can be in a complex value, so we may need to remove the
                //current value and check the rest, sometimes we need to find the mapping,
                // only with the position specifier, or we oluld need to use the current format length
                StringBuffer positionData = new StringBuffer("");
                // PrefixFormatName limits this mapping to one parent format; other parents skip
                // it.
                if (responseAttrMap.containsKey("FormatMapping."+"PositionBased."+formatToken+".PrefixFormatName")) {
                    String prefixName = responseAttrMap.get("FormatMapping."+"PositionBased."+formatToken+".PrefixFormatName");
                    if (!prefixName.equals(formatName)) {
                        continue;
                    }
                }
                returnPositionData(formatToken, responseStr, positionData, currPosition);
                if (responseDataMap.get("FormatMapping"+".PositionBased."+positionData+".ResponseType") != null) {
                    responseType.append(responseDataMap.get("FormatMapping"+".PositionBased."+positionData+".ResponseType"));
                }
                return responseDataMap.get("FormatMapping"+".PositionBased."+positionData+".FormatName");
            }
        }
        return null;
    }
   
    /** This methods checks if the given fromat is a valid additional format or not.
     * @param prevFormat a <code>String</code> format identifier.
     * @param formatName a <code>String</code> format identifier.
     * @return a <code>boolean</code>  is a valid Additional Format or not.
     */  
    private boolean isValidAdditionalFormat(String prevFormat, String formatName) {
        if(responseDataMap.containsKey("FormatMapping.AdditionalFormat."+prevFormat+".FormatName")) {
            // The list is comma-separated and compared exactly, so "A,B" accepts B but "A, B" does
            // not.
            String[] additionalFormat = responseDataMap.get("FormatMapping.AdditionalFormat."+prevFormat+".FormatName").split(",");
            for(int ctr=0; ctr < additionalFormat.length; ctr++) {
                if(additionalFormat[ctr].equals(formatName)) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /** This methods depending on the given data and format name tries to find out the
     * response type. It can either find the type directely from the given
     * format name, does token based match or find out with the match condition
     * @param responseData a <code>String</code> spectrum data to be converted.
     * @param format a <code>String</code> format identifier.
     * @param responseType a <code>StringBuffer</code> to append the response type
     * @return a <code>String</code> format name which matches the given data decided type
     * @exception SpectrumResponseException on error parsing
     */
    public String returnResponseType(String responseData, String format, StringBuffer responseType)
        throws SpectrumResponseException
    {
        if (format == null) {
            format = "Response";
        }
        String currFormat = null;
        // First check if there is a direct match to data
        for(int ctr = 1; ctr <= maxFormatLength && ctr <= responseData.length(); ctr++) {
            String token = responseData.substring(0, ctr);
            if (token != null)
            {
                String firstChar = token.substring(0,1);
                if(firstChar.matches("[0-9\\-]")) {
                    token = "Fmt" + token;
                }
                if (firstChar.matches("\\*")) {
                    token = "FmtAstrix" + token.substring(1);
                }
            }
            currFormat = checkAndReturnFormatName(token, new StringBuffer(responseData), format, 0, responseType);
            if (currFormat != null) {
                break;
            }
        }
        if(currFormat == null) {
            if(responseAttrMap.containsKey(format + ".Default.Alias")) {
                // Returns the bare name Default when only the fallback applies, and null when
                // there is no Default alias either.
                currFormat = "Default";
            }
        }
        return currFormat;
    }

    /**
     * Returns the file terminator configured for the batch response format and module,
     * or the default file terminator.
     * @param module Indicates from where (TCP or SFTP) 
     * @param format The batch response type
     * @return File Termanator
     */
    public String returnFileTerminator(String format, CommIF.Module module)
    {
        if (module == CommIF.Module.TCP_BATCH) {
            if (responseAttrMap.containsKey("Response." + format + ".TCPFileTerminator")) {
                return responseAttrMap.get("Response." + format + ".TCPFileTerminator");
            }
        } else if(module == CommIF.Module.SFTP_BATCH) {
            if (responseAttrMap.containsKey("Response." + format + ".SFTPFileTerminator")) {
                return responseAttrMap.get("Response." + format + ".SFTPFileTerminator");
            }
        }
        // Otherwise falls back to TCPFileTerminator, which defaults to 0D0D. It is null on
        // instances other than Batch.
        return fileTerminator;
    }

    /**
     * Returns true if the format needs to be skipped and written back as it is to the files
     * @param format The response format to be verified the flag
     * @return true or false
     */
    public boolean skipWrite(String format)
    {
        boolean retval = false;
        if (responseAttrMap.containsKey("Response." +format+ ".SkipWrite"))
        {
            String read = responseAttrMap.get("Response." + format + ".SkipWrite");
            // Only TRUE, in any case, turns skipping on.
            if(read != null && read.toUpperCase().equals("TRUE")) {
                retval = true;
            }
        }
        return retval;
    }
 
    /**
     * This methods check for the configured delimiters in the reponse
     * Then it splits the delimited response and call returnResponseType
     * @param responseData a <code>String</code> spectrum data to be converted.
     * @param format a <code>String</code> format identifier.
     * @param responseType a <code>StringBuffer</code> to append the response type 
     * @param module Indicates from where (TCP or SFTP) 
     * @return a <code>String</code> format name which matches the given data 
     * @exception SpectrumResponseException on error parsing
     */
    public String returnDelimResponseType(String responseData, String format, StringBuffer responseType, CommIF.Module module)
        throws SpectrumResponseException
    {
       try {
           // A DFRDelimiter in the protocol configuration replaces the template value and stays in
           // the shared field for later calls.
           if(configurator.getProtocolConfig(module).getField("DFRDelimiter")!=null)
               dfrDelimiter = configurator.getProtocolConfig(module).getField("DFRDelimiter");
       } catch (ConfiguratorException ex) {
           throw new SpectrumResponseException(Error.INIT_ERROR, ex.getMessage(),ex);
       }
       if(dfrDelimiter == null) {
            return null;
        }

        // Each character of the delimiter string is a candidate. The first one found in the data
        // is stripped and the joined remainder is matched, so a comma with data AB,CD gives ABCD.
        char[] delim = dfrDelimiter.toCharArray();
        for(int ctr=0; ctr < delim.length; ctr++) {
            if(responseData.indexOf(delim[ctr]) >= 0) {
                String[] dataArray = responseData.split(Character.toString(delim[ctr]));
                String respData="";
                for(int idx=0; idx < dataArray.length; idx++) {
                    respData=respData+dataArray[idx];
                }
                return returnResponseType(respData, format, responseType);
            }
        }
        return returnResponseType(responseData, format, responseType);
    }

    /**
     * Returns the character that used as delimter
     * @param formatData The response data
     * @param formatName The current response type being processed
     * @param module Indicates from where (TCP or SFTP)
     * @return The charcter used as delimiter
     */
    public String returnFieldDelimiter(String formatData, String formatName, CommIF.Module module) throws ConverterException
    {
        // A per-format, per-module attribute wins, and the format name is accepted with or without
        // the Response. prefix.
        if (module == CommIF.Module.TCP_BATCH) {
            if (responseAttrMap.containsKey((formatName.startsWith("Response.")?formatName:"Response."+formatName) + ".TCPDFRDelimiter")) {
                return responseAttrMap.get((formatName.startsWith("Response.")?formatName:"Response."+formatName) + ".TCPDFRDelimiter");
            }
        } else if (module == CommIF.Module.SFTP_BATCH) {
            if (responseAttrMap.containsKey((formatName.startsWith("Response.")?formatName:"Response."+formatName) + ".SFTPDFRDelimiter")) {
                return responseAttrMap.get((formatName.startsWith("Response.")?formatName:"Response."+formatName) + ".SFTPDFRDelimiter");
            }
        }
        try {
            if(configurator.getSFTPBatch().getDFRDelimiter()!=null)
                dfrDelimiter = configurator.getSFTPBatch().getDFRDelimiter();
        } catch (ConfiguratorException ex) {
            throw new ConverterException(ConverterIF.Error.RES_INITIALIZATION_ERROR, ex.getMessage(),ex);
        }
        // Returns the first candidate character present in the data, or null when none occurs.
        char[] delim = dfrDelimiter.toCharArray();
        for(int ctr=0; ctr < delim.length; ctr++) {
            if(formatData.indexOf(delim[ctr]) >= 0) {
                return Character.toString(delim[ctr]);
            }
        }
        return null;
    }
    
    /**
     * Returns the record delimeter
     * @param formatName The format name being processed
     * @param module Indicates from where (TCP or SFTP)
     * @return The charcter used as record delimiter
     */
    public String returnRecordDelimiter(String formatName, CommIF.Module module)
    {
        if (module == CommIF.Module.TCP_BATCH) {
            if (responseAttrMap.containsKey((formatName.startsWith("Response.")?formatName:"Response."+formatName) + ".TCPRecordDelimiter")) {
                return responseAttrMap.get((formatName.startsWith("Response.")?formatName:"Response."+formatName) + ".TCPRecordDelimiter");
            }
            return getTCPRecDelimiter();
        } else if(module == CommIF.Module.SFTP_BATCH) {
            if (responseAttrMap.containsKey((formatName.startsWith("Response.")?formatName:"Response."+formatName) + ".SFTPRecordDelimiter")) {
                return responseAttrMap.get((formatName.startsWith("Response.")?formatName:"Response."+formatName) + ".SFTPRecordDelimiter");
            }
            return getSFTPRecDelimiter();
        }
            // Any other module falls back to the TCP record delimiter.
            return getTCPRecDelimiter();
    }

    /**
     * This methods gets the Response Type from file as per the given format from the configuration file
     * @param formatName a <code>String</code> format identifier/name
     * @param delim a <code>boolean</code> boolean value to check for Delimited case
     * @return a <code>String</code> the expected response type
     */
    public String returnFormatType(String formatName, boolean delim)
    {
        if(delim){
            if (responseAttrMap.containsKey("Response." + formatName + ".DelimitedResponseType")){
                return responseAttrMap.get("Response." + formatName + ".DelimitedResponseType");
            }            
        } else {
            if (responseAttrMap.containsKey("Response." + formatName + ".ResponseType")){
                return responseAttrMap.get("Response." + formatName + ".ResponseType");
            }
        }
        return null;
    }

    /**
     * This method gets the Response Length from file as per the given format from the the configuration file
     * @param formatName a <code>String</code> format identifier/name
     * @return a <code>int</code> the Length of the format
     */
    public int returnFormatLength(String formatName)
    {
        if (responseAttrMap.containsKey("Response." + formatName + ".Length")){
            // Falls back to defaultFormatLength, which may be 0.
            return Integer.parseInt(responseAttrMap.get("Response." + formatName + ".Length"));
        }
        return defaultFormatLength;
    }
    /**
     * This method gets the formatname for the given response type
     * @param formatType a <code>String</code> Response Type
     * @return a <code>String</code> the formatname for the response type
     */
    public String returnFormatName(String formatType)
    {
        // Reverse lookup in three passes of falling priority: DelimitedResponseType, then
        // ResponseType, then any name in a comma-separated Alias. The second-to-last key segment
        // is returned, so the key Response.S.ResponseType gives S.
        Iterator it = responseAttrMap.keySet().iterator();
        while(it.hasNext()) {
            String key = (String)it.next();
            if(key.endsWith(".DelimitedResponseType") && responseAttrMap.get(key).equals(formatType)) {
                String[] token = key.split("\\.");
                if(token.length <= 1) {
                    return key;
                }
                return token[token.length-2];
            }
        }
        it = responseAttrMap.keySet().iterator();
        while(it.hasNext()) {
            String key = (String)it.next();
            if(key.endsWith(".ResponseType") && responseAttrMap.get(key).equals(formatType)) {
                String[] token = key.split("\\.");
                if(token.length <= 1) {
                   return key;
                }
                return token[token.length-2];
             }
        }
        it = responseAttrMap.keySet().iterator();
        while(it.hasNext()) {
            String key = (String)it.next();
            if(key.endsWith(".Alias")) {
                String[] alias = responseAttrMap.get(key).split(",");
                for(int ctr=0; ctr < alias.length; ctr++) {
                    String name = alias[ctr];
                    if(name.equals(formatType)) {
                        String[] token = key.split("\\.");
                        if(token.length <= 1) {
                            return key;
                        }
                        return token[token.length-2];
                    }
                }
            }
        }
        return null;
    }
    /**
     * Parses ISO response data and converts it to XML.
     * <p>
     * It applies the appropriate finanacial ISO template on the ISO source data to
     * generate the response XML.
     * <p>
     *
     * @param responseData a <code>StringBuffer</code> which has the ISO source response data.
     * @param  doMask	indicates whether the fields needs to be masked
     * @param  responseFormat response format defaulted to Response, may change for subformats
     * @param  byteResponseData response stored in byte, required if the response has BitMaps
     * @param duplicateFields a <code>BooleanMap</code> having all the duplicated fields name.
     * @return a <code>org.w3c.dom.Document</code> which is a w3c DOM implementation of the XML result.
     * @exception SpectrumResponseException if the conversion fails.
     */
    public Document convertISOResponseData(StringBuffer responseData, boolean doMask, String responseFormat, byte[] byteResponseData, BooleanMap duplicateFields) throws SpectrumResponseException
    {
        boolean isItBitMap = false;
        Document doc = null;
        XMLUtility xmlDoc;
        Node currNode;
        try {
            String xmlRootName = responseDataMap.get("XMLRootElementName");
            if (xmlRootName == null) {
                xmlRootName = "xml";
            }
            xmlDoc = new XMLUtility();
            doc = xmlDoc.initDocument();
            currNode = xmlDoc.createXML(doc, xmlRootName);
        } catch (XMLUtilityException e) {
            throw new SpectrumResponseException (Error.XML_CREATION_ERROR,
                  "Exception while creating response XML " + e.toString());
        }
        int currPosition = 0;
        boolean isError = false;
        String unformattedData = "";
        int dataLength = responseData.length();
        while(currPosition < dataLength && !isError)
        {
            if((currPosition + maxFormatLength <= dataLength))
            {
                int ctr = 1;
                boolean isFound = false;
                String token = "";
                String currFormat = null;
                while (ctr <= maxFormatLength)
                {
                    // At the configured bitmap offset no token lookup is done, and the bitmap
                    // chain is parsed from there.
                    if(currPosition == bitMapPosition){
                        isFound = true;
                        isItBitMap = true;
                        break;
                    } else {
                        token = responseData.substring(currPosition, currPosition + ctr);
                        if (token != null)
                        {
                            String firstChar = token.substring(0,1);
                            if(firstChar.matches("[0-9\\-]")) {
                                token = "Fmt" + token;
                            }
                            if (firstChar.matches("\\*")) {
                                token = "FmtAstrix" + token.substring(1);
                            }
                        }
                        if(!invalidTokens.contains(responseFormat+ "."+token)) {
                            StringBuffer responseType = new StringBuffer("");
                            currFormat = checkAndReturnFormatName(token, responseData, responseFormat, currPosition, responseType);
                            if(currFormat != null && !responseAttrMap.containsKey(responseFormat + "." + currFormat + ".Alias")) {
                                currFormat = null;
                            }
                            if (currFormat != null)
                            {
                                currFormat = responseFormat + "." + currFormat;
                                isFound = true;
                                break;
                            }
                            // Failed tokens are remembered in the shared set, so later messages on
                            // this instance skip them.
                            invalidTokens.add(responseFormat+ "."+token);
                        }
                        ctr++;
                    }
                }
                if(!isFound) {
                    if(responseAttrMap.containsKey(responseFormat + ".Default.Alias")) {
                        currFormat = responseFormat + ".Default";
                        isFound = true;
                    }
                }
                if(isFound)
                {
                    try {
                        if(isItBitMap){
                            currPosition += parseBitMapFormatData(responseData, responseFormat, currPosition,
                                                              xmlDoc, currNode, doMask, 0, byteResponseData, duplicateFields);
                            isItBitMap = false;
                        } else {
                            String currFormatType = responseAttrMap.get(currFormat + ".FormatType");
                            if(currFormatType != null){
                                // Here Fixed selects the static parser, any other named type
                                // selects the variable parser, and a missing type selects the
                                // static parser.
                                if(currFormatType.equals("Fixed")){
                                      // For Static format with Fixed Length
                                      currPosition += parseStaticFormatData(currFormat, responseData, currPosition,
                                                                    xmlDoc, currNode, doMask, 0, duplicateFields);
                                } else {
                                      // Curent format is variable , so find out each fields and parse it
                                      // It may have few fixed fields and array than can be repeatitive
                                      // The array can either have fixed length or variable
                                      currPosition += parseVariableFormatData(currFormat, responseData, currPosition,
                                                                         xmlDoc, currNode, doMask, duplicateFields);
                                }
                            } else {
                                      // For Static format with Fixed Length
                                      currPosition += parseStaticFormatData(currFormat, responseData, currPosition,
                                                                    xmlDoc, currNode, doMask, 0, duplicateFields);
                            }
                        }
                    } catch (SpectrumResponseException e) {
                        engineLogger.debug(e.toString());
                        isError = true;
                        // After a failure, the rest of the buffer becomes unformatted data.
                        if(currPosition < responseData.length()) {
                            unformattedData += responseData.substring(currPosition);
                            break;
                        }
                    }
                } else {
                    engineLogger.warn("Exception while parsing the data["+ token +"]");
                    unformattedData +=responseData.substring(currPosition);
                    isError = true;
                    break;
                }
            } else {
                String leftOverData = null;
                leftOverData = responseData.substring(currPosition,dataLength);
                // A remainder shorter than maxFormatLength is accepted only if it is exactly the
                // message delimiter.
                if (!leftOverData.equals(resMsgDelimiter)) {
                    unformattedData += leftOverData;
                    isError = true;
                }
                break;
            }
        }
        if(unformattedData == null) {
           unformattedData = "";
        }
		// Unmatched data collected by parseMultiFormatData is appended here and also marks the
		// result as an error.
		if(unknownData != null) {
           unformattedData += unknownData;
		   isError = true;
        }
        xmlDoc.closeXML(currNode, isError ? 1 : 0, unformattedData, isError ? "Unexpected format - Spectrum template is not in sync." : null);
        return doc;
    }
    /**
     * Parses Batch response data and converts it to XML.
     * <p>
     * It applies the appropriate finanacial Batch template on the Spectrum source data to
     * generate the response XML.
     * <p>
     *
     * @param responseData a <code>StringBuffer</code> which has the Spectrum source response data.
     * @param  doMask	indicates whether the fields needs to be masked
     * @param  responseFormat response format default to Response
     * @param length a <code>int</code>
     * @param recDelim a <code>String</code>
     * @param duplicateFields a <code>BooleanMap</code> having all the duplicated fields name.
     * @return a <code>org.w3c.dom.Document</code> which is a w3c DOM implementation of the XML result.
     * @exception SpectrumResponseException if the conversion fails.
     */
    public Document convertBatchResponseData(StringBuffer responseData, boolean doMask, String responseFormat, int length, String recDelim, BooleanMap duplicateFields) throws SpectrumResponseException
    {
        Document doc = null;
        XMLUtility xmlDoc;
        Node currNode;
        try {
            String xmlRootName = responseDataMap.get("XMLRootElementName");
            if (xmlRootName == null) {
                xmlRootName = "xml";
            }
            xmlDoc = new XMLUtility();
            doc = xmlDoc.initDocument();
            currNode = xmlDoc.createXML(doc, xmlRootName);
        } catch (XMLUtilityException e) {
            throw new SpectrumResponseException (Error.XML_CREATION_ERROR,
                  "Exception while creating response XML " + e.toString());
        }
        int currPosition = 0;
        boolean isError = false;
        String unformattedData = "";
        String prevFormat = "";
        int dataLength = responseData.length();
        // This is the record length used to skip records that fail: the caller's length, or
        // defaultFormatLength when that is 0.
        int formatLength = length==0? defaultFormatLength:length;
        while(currPosition < dataLength)
        {
            if((currPosition + maxFormatLength <= dataLength))
            {
                int ctr = 1;
                boolean isFound = false;
                String token = "";
                String currFormat = null;
                while (ctr <= maxFormatLength)
                {
                    token = responseData.substring(currPosition, currPosition + ctr);
                    if (token != null)
                    {
                        String firstChar = token.substring(0,1);
                        if(firstChar.matches("[0-9\\-]")) {
                            token = "Fmt" + token;
                        }
                        if (firstChar.matches("\\*")) {
                            token = "FmtAstrix" + token.substring(1);
                        }
                    }
                    if(!invalidTokens.contains(responseFormat+ "."+token)) {
                        StringBuffer responseType = new StringBuffer("");
                        currFormat = checkAndReturnFormatName(token, responseData, responseFormat, currPosition, responseType);
                        if(currFormat != null  && !responseAttrMap.containsKey(responseFormat + "." + currFormat + ".Alias")) {
                            currFormat = null;
                        }
                        if (currFormat != null)
                        {
                            prevFormat = currFormat;
                            currFormat = responseFormat + "." + currFormat;
                            isFound = true;
                            break;
                        }
                        else if(isValidAdditionalFormat(prevFormat, token)) {
                            isFound = true;
                            currFormat = prevFormat;
                            currFormat = responseFormat + "." + currFormat;
                            break;
                        }
                        invalidTokens.add(responseFormat+ "."+token);
                    }
                    ctr++;
                }
                if(!isFound) {
                    if(responseAttrMap.containsKey(responseFormat + ".Default.Alias")) {
                        currFormat = responseFormat + ".Default";
                        isFound = true;
                    }
                }
                if(isFound)
                {
                    try {
                         // The caller's length includes the record delimiter. The static parser is
                         // offered the length without it, and the delimiter is skipped after the
                         // returned count. For example, length 121 with a 1-character delimiter
                         // offers 120 and advances by 121 when the template has no Length of its
                         // own. recDelim must not be null.
                         currPosition = currPosition + parseStaticFormatData(currFormat, responseData, currPosition,
                                                                      xmlDoc, currNode, doMask, length-recDelim.length(),duplicateFields)+recDelim.length();
                    } catch (SpectrumResponseException e) {
                        engineLogger.debug(e.toString());
                        isError = true;
                        // A failed record is copied to the unformatted data and skipped by one
                        // record length, so later records still convert.
                        if(!((currPosition + formatLength) > responseData.length())) {
                            unformattedData += responseData.substring(currPosition, currPosition+formatLength);
                            currPosition += formatLength;
                        } else {
                            // Not enough data for the format length, so return rest of the data as unformatted
                            unformattedData += responseData.substring(currPosition, responseData.length());
                            break;
                        }
                    }
                } else {
                    engineLogger.warn("Exception while parsing the data["+ token +"] for known format");
                    isError = true;
                    if(!((currPosition + formatLength) > responseData.length())) {
                        unformattedData += responseData.substring(currPosition, currPosition+formatLength);
                        currPosition += formatLength;
                    } else {
                            // Not enough data for the format length, so return rest of the data as unformatted
                          unformattedData += responseData.substring(currPosition, responseData.length());
                          break;
                    }
                }
            } else {
                String leftOverData = null;
                leftOverData = responseData.substring(currPosition,dataLength);
                // A trailing remainder equal to the record delimiter ends the data without error.
                if (!(leftOverData.length() == recDelim.length() && recDelim.equals(leftOverData))) {
                    unformattedData += leftOverData;
                    isError = true;
                }
                break;
            }
        }
        xmlDoc.closeXML(currNode, isError ? 1 : 0, unformattedData, isError ? "Unexpected format - Spectrum template is not in sync." : null);
        return doc;
    }

    /**
     * This method loads the template for the required format on demand.
     */
    private void checkAndLoadTemplate(String formatName)
            throws SpectrumResponseException
    {
        // Nothing to do when every format was loaded at start.
        if (!formatOnDemand){
            return;
        }
        if(cacheFormat.contains(formatName)){
            return;
        }
        try {
            loadTemplate(formatName);
        } catch (XMLUtilityException e) {
            throw new SpectrumResponseException (Error.INIT_ERROR,
                "Exception while loading the Spectrum response template + ["+ formatName + "] from  [" + spectrumSrcFilename + "]" + e.toString());
        }
    }

    /**
     * Gets the MOP from the Order Format Response record
     * @return MOP infromation
     */
    private String returnMOPFromOrderRecord(StringBuffer responseSrc) throws SpectrumResponseException{
        // Records are taken as defaultFormatLength characters plus one delimiter, so 120 gives
        // record starts 0, 121 and 242. A record is scanned only when at least one character
        // follows it.
        for (int position = 0; (position + defaultFormatLength) < responseSrc.length(); position = position + defaultFormatLength + 1) {
            // Only the first character names the record, so the order format name must be one
            // character long to match.
            String formatName = responseSrc.substring(position, position + 1);
            if (formatName.equals(orderRecordFmtName)) {
                checkAndLoadTemplate("Response." + formatName);
                String orderRecord = responseSrc.substring(position, position + defaultFormatLength);
                // Position is 1-based in the template. The MOP field's Position and Length keys
                // must exist, or parseInt throws NumberFormatException.
                int mopPosition = Integer.parseInt(responseDataMap.get("Response." + orderRecordFmtName + "." + mopFieldName + ".Position")) - 1;
                int mopLength = Integer.parseInt(responseDataMap.get("Response." + orderRecordFmtName + "." + mopFieldName + ".Length"));
                if ((mopPosition + mopLength) > orderRecord.length()) {
                    return null;
                }
                return orderRecord.substring(mopPosition, mopPosition + mopLength);
            }
        }
        return null;
    }

    /**
     * This method returns a data with a postion applied
     * @param formatToken format token data which has to parsed
     * @param responseSrc response data as string
     * @param positionData a <code>StringBuffer</code>
     * @param currPosition a <code>int</code>
     */
    private void returnPositionData(String formatToken, StringBuffer responseSrc, StringBuffer positionData, int currPosition)
    {
        // This method is recursive. While the current key has a Position and Length, the data
        // found there is appended as a further key segment. At the end, positionData holds the
        // deepest key that has a FormatName, or else the last key that had a Position.
        if (!responseAttrMap.containsKey("FormatMapping."+"PositionBased." + formatToken + ".Position")) {
            // Example: token T1 with Position 5, Length 2 and data AB at that offset leads to
            // T1.AB if that key has a FormatName, and otherwise leaves T1.
            if (responseDataMap.containsKey("FormatMapping."+"PositionBased." + formatToken + ".FormatName")) {
                positionData.replace(0, positionData.length(), formatToken);
                return;
            } else {
                return;
            }
        }
        int position = Integer.parseInt(responseAttrMap.get("FormatMapping."+"PositionBased." + formatToken + ".Position")) - 1;
        int length = Integer.parseInt(responseAttrMap.get("FormatMapping."+"PositionBased." + formatToken + ".Length"));
        // When the data is too short, positionData keeps its previous value.
        if ((currPosition + position + length) > responseSrc.length()) {
            return;
        }
        String data = responseSrc.substring(currPosition + position, currPosition + position + length);
        if (data != null) {
            String firstChar = data.substring(0, 1);
            if (firstChar.matches("[0-9\\-]")) {
                data = "Fmt" + data;
            }
            positionData.replace(0, positionData.length(), formatToken); // moving the original formatname from the prefix to complete
            returnPositionData(formatToken+"."+data, responseSrc, positionData, currPosition);
        }
    }

    /**
     * Parses name value map and converts it to Error XML.
     * <p>
     * It applies the appropriate finanacial template on the name value map into an
     * error XML.
     * <p>
     *
     * @param nameValue a <code>StringMapIF</code> to be converted
     * @return a <code>org.w3c.dom.Document</code> which is a w3c DOM implementation of the XML result.
     * @exception SpectrumResponseException if the conversion fails.
     */
    public Document convertResponseData(StringMapIF nameValue) throws SpectrumResponseException
    {
        Document doc = null;
        String xmlRootName = responseDataMap.get("XMLRootElementName");
        if (xmlRootName == null) {
            xmlRootName = "xml";
        }
        Node currNode;
        XMLUtility xmlDoc;
        try {
            xmlDoc = new XMLUtility();
            doc = xmlDoc.initDocument();
            currNode = xmlDoc.createXML(doc, xmlRootName);
        } catch (XMLUtilityException e) {
            throw new SpectrumResponseException (Error.XML_CREATION_ERROR,
                  "Exception while creating response XML " + e.toString());
        }
        // The whole map goes under one Error element with status 0.
        xmlDoc.addFormatDataToXML(currNode, "Error", nameValue);
        xmlDoc.closeXML(currNode, 0, null, null);
        return doc;
    }

    /**
     * Parses Spectrum delimited response data and converts it to XML.
     * <p>
     * It applies the appropriate finanacial template on the Spectrum source data to
     * generate the response XML.
     * <p>
     *
     * @param responseData a <code>String</code> which has the Spectrum source response data.
     * @param args instance holding the converter arguments; in masked mode it receives the masked text
     * @param duplicateFields a <code>BooleanMap</code> having all the duplicated fields name.
     * @return a <code>org.w3c.dom.Document</code> which is a w3c DOM implementation of the XML result.
     * @exception SpectrumResponseException if the conversion fails.
     */
    public Document convertDelimResponseData(String responseData, ConverterArgs args, BooleanMap duplicateFields)
        throws SpectrumResponseException
    {
        String delim = args.getFieldDelimiter();
        boolean doMask = args.getMask();
        String format = args.getFormat();
        String recordDelimiter = args.getRecordDelimiter();
        String errorDesc = null;
        boolean error = false;
        String unformatteddata = null;
        Document doc = null;
        Document tempDoc = null;
        Node tempCurrNode = null;
        String formatAliasName = null;
        String xmlRootName = responseDataMap.get("XMLRootElementName");
        if (xmlRootName == null) {
            xmlRootName = "xml";
        }
        Node currNode;
        XMLUtility xmlDoc;
        try {
            xmlDoc = new XMLUtility();
            doc = xmlDoc.initDocument();
            currNode = xmlDoc.createXML(doc, xmlRootName);
        } catch (XMLUtilityException e) {
            throw new SpectrumResponseException (Error.XML_CREATION_ERROR,
                  "Exception while creating response XML " + e.toString());
        }
        String[] data = null;
        
        // Only the first character of the field delimiter is used. The lookahead splits only where
        // an even number of quotes follows, so a,"b,c",d gives three fields.
        if(dfrRegExpression == null) {
            // split on the delimiter only when it is outside of double quotes
            data = responseData.split("\\" + delim.substring(0, 1) + "(?=(?:[^\"]*\"[^\"]*\")*(?![^\"]*\"))");
        } else {
            // In DFRRegExpression each # stands for the delimiter character.
            data = responseData.split("\\" + dfrRegExpression.replace('#', delim.substring(0, 1).charAt(0)));
        }
        if(data.length > 0) {
            if(recordDelimiter != null) {
                // The record delimiter is applied as a regular expression and removed from the
                // last field.
                data[data.length-1] = data[data.length-1].replaceAll(recordDelimiter, "");
            }
        }
        String formatName;
        // If the first field is itself an aliased format name, it decides the format. Otherwise
        // the type is detected from the whole record.
        if(responseAttrMap.containsKey(format + "." + data[0] + ".Alias")) {
            formatName = data[0];
        } else {
            StringBuffer responseType = new StringBuffer("");
            formatName  = returnDelimResponseType(responseData, format, responseType, args.getModule());
        }
        if (formatName != null)
        {
            formatName = format + "." + formatName;
            formatAliasName = responseAttrMap.get(formatName + ".Alias");
            StringMapIF formatData = new StringLinkedHashMap();
            checkAndLoadTemplate(formatName);
            Set fieldList = getAllFields(formatName, doMask, duplicateFields);
            // Each comma-separated DFRStrToRemove entry is a regular expression removed from every
            // field.
            if(dfrStrToRemove != null) {
                String[] removeList = dfrStrToRemove.split(",");
                for(int idx=0; idx < removeList.length; idx++) {
                    for(int ctr=0; ctr < data.length; ctr++) {
                        data[ctr] = data[ctr].replaceAll(removeList[idx],"");
                    }
                }
            }
            int suppressCnt=0;
            int conditionCnt=0;
            int regularCnt=0;
            Iterator it = fieldList.iterator();
            while(it.hasNext()) {
                String str = (String)it.next();
                if(responseDataMap.containsKey(str + ".Suppress")) {
                    suppressCnt++;
                }
                if(responseDataMap.containsKey(str + ".ConditionID")) {
                    conditionCnt++;
                }
            }
            regularCnt = fieldList.size()-suppressCnt-conditionCnt;
            Map conditionMap = new HashMap();
            it = fieldList.iterator();
            while(it.hasNext()) {
                String str = (String)it.next();
                if(responseDataMap.containsKey(str + ".ConditionID")) {
                    String condition = responseDataMap.get(str + ".ConditionID");
                    if(conditionMap.containsKey(condition)) {
                        Integer currVal = (Integer)conditionMap.get(condition);
                        currVal = new Integer(currVal.intValue()+1);
                        conditionMap.put(formatName, currVal);
                    }
                    else{
                        conditionMap.put(condition, new Integer(1));
                    }
                }
            }
            if(responseAttrMap.containsKey(formatName + ".Condition")) {
            // Condition is specified so we have to apply the condition to remove the not required fields
               fieldList = returnValidDFRFldList(formatName.substring(formatName.lastIndexOf(".")+1), data, fieldList, conditionMap);
            }
           
            // Suppress fields might be missing from the record, so remove them from the field list
            // when the record matches the field count without them
            if(suppressCnt > 0 && ((fieldList.size() -suppressCnt) == data.length)) {
                Set temp = new LinkedHashSet(fieldList);
                it = fieldList.iterator();
                while(it.hasNext()) {
                    String str = (String)it.next();
                    if(responseDataMap.containsKey(str + ".Suppress")) {
                        temp.remove(str);
                    }
                }
                fieldList = temp;
            }
            // A count mismatch marks an error, but conversion still goes on with as many columns
            // as both sides have. Extra columns are joined with the delimiter into the unformatted
            // data.
            if(fieldList.size() == 0 || (fieldList.size() != data.length)) {
                engineLogger.debug("Exception while converting the delimiter record, there are total ["+data.length+"] report columns and only ["+fieldList.size()+"] template column definition for ["+formatName+"] format");
                error = true;
                if(data.length < fieldList.size()) {
                    errorDesc = "Delimited record is missing data(s) ";
                } else {
                    for(int ctr=fieldList.size(); ctr < data.length; ctr++) {
                        unformatteddata = unformatteddata == null ? data[ctr] : unformatteddata + delim.substring(0, 1) + data[ctr];
                    }
    
                    errorDesc = "Delimited  record is having more data(s) than expected";
                }
            }
            int itemCnt = data.length;
            
            if(data.length > fieldList.size())
                itemCnt = fieldList.size();
                
            it = fieldList.iterator();
            // Now process the delimited response data based on the order specified in the template
            while (it.hasNext())
            {
                String field = (String) it.next();
                String position = responseDataMap.get(field + ".Index");
                int fieldPosition = 0;
                // Fields with an Index use that 1-based column. Others take the next column after
                // the regular-field count, so with 5 regular fields the first such field reads
                // column 6.
                if(position == null)
                {
                    regularCnt++;
                    fieldPosition = regularCnt - 1;
                }
                else
                {
                    fieldPosition = Integer.parseInt(position) - 1;
                }
                if(fieldPosition >= itemCnt) { // Number of fields in template expectl is more thatn the number of known data in the format
                    continue;
                }
                if(responseAttrMap.containsKey(field + ".Type")) {
                    String type = responseAttrMap.get(field + ".Type");
                    // A MultiColumn field holds a fixed-format record inside one column. It is
                    // parsed into a separate document that is merged under the format node at the
                    // end, and it is left out of the flat map.
                    if(type.equals("MultiColumn")) {
                        if(tempDoc == null) {
                            try {
                                tempDoc = xmlDoc.initDocument();
                                tempCurrNode = xmlDoc.createXML(tempDoc, xmlRootName);
                            } catch (XMLUtilityException e) {
                                throw new SpectrumResponseException (Error.XML_CREATION_ERROR,
                                      "Exception while creating temp response XML " + e.toString());
                            }
                        }
                        // The column holds fixed format data, parse it into the temp document
                        try {
                            String currData = data[fieldPosition];
                            String length = responseAttrMap.get(field+".Length");
                            int fieldLength = length == null ? defaultFormatLength : Integer.parseInt(length);
                            // The buffer is padded with spaces to one past the field length,
                            // because parseStaticFormatData needs one character beyond the format.
                            fieldLength = fieldLength >= currData.length() ? fieldLength : currData.length();
                            StringBuffer buf = new StringBuffer(fieldLength+1);
                            fillWithChar(buf, ' ');
                            buf.replace(0, currData.length(), currData);
                            parseStaticFormatData(field, buf, 0, xmlDoc, tempCurrNode, doMask, 0,duplicateFields);
                            continue;
                        } catch (Exception e) {
                            error = true;
                            engineLogger.info("Error while parsing fixed format data within the delimted report");
                            engineLogger.info(e.toString());
                            unformatteddata = unformatteddata == null ? data[fieldPosition] : unformatteddata + " " + data[fieldPosition];
                            errorDesc = errorDesc == null ? "Error while splitting the data" : errorDesc + " " + "Error while splitting the data";
                        }
                    }
                }
                if(doMask && responseFormatSet.contains(field + ".Mask")){
                    StringBuffer msgBuffer=new StringBuffer(data[fieldPosition]);
                    getMasked(field,msgBuffer);
                    data[fieldPosition] = msgBuffer.toString();
                }
                String currFieldAlias = responseAttrMap.get(field + ".Alias");
                if(currFieldAlias == null) {
                    currFieldAlias = field;
                }
                if (responseAttrMap.containsKey(field+".Hide"))
                {
                   if(!responseAttrMap.get(field+".Hide").toUpperCase().equals("TRUE"))
                     formatData.put(currFieldAlias, data[fieldPosition]);
                } else {
                    formatData.put(currFieldAlias, data[fieldPosition]);
                }
            }
            if (formatAliasName != null) {
                xmlDoc.addFormatDataToXML(currNode, formatAliasName, formatData);
            } else {
                xmlDoc.addFormatDataToXML(currNode, formatName, formatData);
            }
            if(doMask) {
                responseData = "";
                for(int ctr=0; ctr < data.length; ctr++) {
                    responseData += (ctr > 0 ? delim.substring(0, 1) : "") + data[ctr];
                }
                args.setMaskedResponse(responseData);
            }
        } else {
            error = true;
            unformatteddata = unformatteddata == null ? responseData : unformatteddata + responseData;
            errorDesc = errorDesc == null ? "Unexpected format - Spectrum template is not in sync." : errorDesc + "Unexpected format - Spectrum template is not in sync.";
        }
        xmlDoc.closeXML(currNode, error ? 1 : 0, unformatteddata, errorDesc);
        if (tempDoc != null) {
            // Copies the parsed MultiColumn data into the element named formatAliasName.
            mergeXML(tempDoc, doc, formatAliasName, xmlRootName);
        }
        return currNode.getOwnerDocument();
    }

    /**
     * This methods merges one xml node to other only if required.
     *
     * @param from a <code>Document</code> source to be merged.
     * @param to a <code>Document</code> destination to be merged.
     * @param toNodeName node name where the other document has to be added.
     * @param fromNodeName node name from where the current document nodes to be added
     **/
    private void mergeXML(Document from, Document to, String toNodeName, String fromNodeName)
    {
        // Children of the source root are deep-copied into the first node named toNodeName.
        // importNode is needed because DOM nodes cannot be appended to another document directly.
        NodeList nodes = Utils.getXPathNodes(from, "//" + fromNodeName + "/*");
        NodeList tempNodeList = Utils.getXPathNodes(to, "//" + toNodeName);
        if(nodes == null || tempNodeList == null) {
            return; // Invalid we cannot merge
        }
        Node node = tempNodeList.item(0);

        for(int ctr=0; ctr < nodes.getLength(); ctr++) {
            Node t = to.importNode(nodes.item(ctr), true);
            node.appendChild(t);
        }
    }

    /**
     * This methods for the given format return list of field needs to be returned based on the condition
     * @param formatName a <code>String</code> format name/identifier.
     * @param data a <code>String[]</code> record delimted response.
     * @param fieldList a <code>Set</code> having the current field list.
     * @param conditionTable a <code>Map</code> known condition in the record.
     * @return field list a <code>Set</code> to be processed.
     **/
    private Set returnValidDFRFldList(String formatName, String[] data, Set fieldList, Map conditionTable)
    {
        String[] conditionArray = new String[0];
        Set validCondition = new LinkedHashSet();
        // Conditions come from the configurator's DFRCondition entries for this report type, not
        // from the response template.
        int totalCnt = Utils.getXPathNodes(configurator.getDOM(), "//DFRCondition/Condition").getLength();
        for(int ctr=1; ctr <= totalCnt; ctr++) {
            String dfrCondition = Utils.getXPathValue(configurator.getDOM(), "//DFRCondition/Condition["+ctr+"][ReportType='"+formatName+"']/ConditionID/text()");
            if(dfrCondition != null) {
                String fieldPos = Utils.getXPathValue(configurator.getDOM(), "//DFRCondition/Condition["+ctr+"][ReportType='"+formatName+"']/FieldPosition/text()");
                // With FieldPosition, the condition IDs apply only when that 1-based column holds
                // one of the comma-separated FieldValues. Without FieldPosition they always apply.
                if(fieldPos != null) {
                    int pos = Integer.parseInt(fieldPos) - 1; // Get the position value of the support field for this format
                    if(pos >= 0 && pos < data.length) { // make sure that the filed is part of the record to be processed.
                        String fieldVal = Utils.getXPathValue(configurator.getDOM(), "//DFRCondition/Condition["+ctr+"][ReportType='"+formatName+"']/FieldValues/text()");
                        // Now we need to compare the value
                        String fieldValArr[] = fieldVal.split(",");
                        int idx = 0;
                        for(; idx < fieldValArr.length; idx++) {
                            String tempData = fieldValArr[idx];
                            if(tempData.equals(data[pos])) {
                                // This report has the condition, so get the list of conditions to be processed
                                conditionArray = dfrCondition.split(",");
                            }
                        }
                    }
                } else {
                    conditionArray = dfrCondition.split(",");
                }
                for(int idx=0; idx < conditionArray.length; idx++) {
                    String val = conditionArray[idx];
                    if(!validCondition.contains(val)) {
                        validCondition.add(val);
                    }
                }
            }
        }
        // A field stays when it has no ConditionID or when its ConditionID is one of the valid
        // conditions.
        if(validCondition.size() > 0) {
            // Not all the field has to be processed, remove the field which are not valid as per known condition
            Set temp = new LinkedHashSet(fieldList);
            Iterator it = fieldList.iterator();
            while(it.hasNext()) {
                String str = (String)it.next();
                boolean remove = false;
                Iterator itr = validCondition.iterator();
                while(itr.hasNext()) {
                    String val = (String)itr.next();
                    if(responseDataMap.containsKey(str + ".ConditionID") && (!responseDataMap.get(str + ".ConditionID").equals(val))) {
                        // one of the valid condition is not met, should not process that field.
                        continue;
                    } else {
                        remove = true;
                    }
                }
                if(!remove) {
                    temp.remove(str);
                }
            }
            fieldList = temp;
        } else {
            // Since there is no valid condition, no fields with condition should be part of the record
            Set temp = new LinkedHashSet(fieldList);
            Iterator it = fieldList.iterator();
            while(it.hasNext()) {
                String str = (String)it.next();
                if(responseDataMap.containsKey(str + ".ConditionID")) {
                    temp.remove(str);
                }
            }
            fieldList = temp;
        }
        return fieldList;
    }

    /**
     * Returns the response format name, which can  used in the response XML
     * @param responseFormat The existing response format name
     * @return The response format name to use
     */
    public String returnResponseFormat(String responseFormat)
    {
        if(responseAttrMap.containsKey("Response."+responseFormat+".FormatName")) {
            return responseAttrMap.get("Response."+responseFormat+".FormatName");
        }
        return responseFormat;
    }

    /**
     * Returns minimum bytes to read before deciding the response type
     * @return The minimum bytes
     */
    public int returnMinBytesToRead()
    {
        // This is 0 unless this is the Batch instance, where it defaults to 121.
        return minBytesToRead;
    }

      /**
     * This will validate the template current version.
     * Uses the xml source configuration attribute to validate converter SDK version.
     * <p>
     * @return true if the template is compatible with the SDK version.
     */
    private boolean validateTemplateVersion() {
        int SDKVersion = configurator.getVersionValue();
        // -1 marks an absent bound. With no version tags at all, every SDK version passes.
        int minSDKVersion = responseDataMap.get("MinSDKVersion") == null ? -1 : Integer.parseInt(responseDataMap.get("MinSDKVersion"));
        int maxSDKVersion = responseDataMap.get("MaxSDKVersion") == null ? -1 : Integer.parseInt(responseDataMap.get("MaxSDKVersion"));
        String supportedSDKVersion = responseDataMap.get("SupportedSDKVersion");
        if (minSDKVersion == -1 && maxSDKVersion == -1 && supportedSDKVersion == null) {
            // We skip checking if the version tags are not applied.
            return true;
        }
        if (minSDKVersion != -1 && SDKVersion < minSDKVersion) {
            return false; // We are min version check does not pass the check
        }
        if (maxSDKVersion != -1 && SDKVersion > maxSDKVersion) {
            return false; // We are max version check does not pass the check
        }
        // A SupportedSDKVersion list must also name the exact version. With Min 10, Max 20 and the
        // list 12,15, versions 12 and 15 pass but 13 fails.
        if (supportedSDKVersion != null) {
            // We have supported version has been specified and so.....
            String[] versions = supportedSDKVersion.split(",");
            for (int idx=0; idx < versions.length; idx++) {
                if(Integer.parseInt(versions[idx]) == SDKVersion) {
                    return true;
                }
            }
            return false; // invalid version.
        }
        return true;
    }

   /**
    * Load the XML configuration file SpectrumOnlineResponse.xml, SpectrumBatchResponse.xml into the internal maps
    * using  the XMLUtility class
    * for the loaded format.
    */ 
    private synchronized void loadTemplate(String formatName)
            throws XMLUtilityException
    {
        // Synchronized because on-demand loads merge into maps shared by all conversion threads.
        if(formatOnDemand && cacheFormat.contains(formatName)) {
            return;
        }
        try {
            XMLUtility slmParser = new XMLUtility();
            InputStream is = FileHandler.getFileAsInputStream(this, spectrumSrcFilename);
            // On demand, the first load skips the Response subtree and keeps only the common data.
            if(formatOnDemand && formatName == null) {
                slmParser.setExcludeNode("Response");
                // response formats are loaded on demand, so only the common data is loaded here
            }
            if(is != null) {
                // A dotted format name becomes an XPath, so Response.S reads //Response/S.
                slmParser.parseXML(is, (formatName==null)?null:"//"+formatName.replace('.','/'));
            } else {
                slmParser.parseXML(spectrumSrcFilename, (formatName==null)?null:"//"+formatName.replace('.','/'));
            }
            // The first load replaces the maps. Later loads merge into them and record the format
            // as cached.
            if(formatName == null) {
                responseFormatSet = slmParser.getFormatSet();
                responseDataMap = slmParser.getDataMap();
                responseAttrMap = slmParser.getAttrMap();
            } else {
                responseFormatSet.addAll(slmParser.getFormatSet());
                responseDataMap.putAll(slmParser.getDataMap());
                responseAttrMap.putAll(slmParser.getAttrMap());
                cacheFormat.add(formatName);
                engineLogger.info("Loaded [" + formatName + "] response template");
            }
        } catch (XMLUtilityException e) {
            throw e;
        }
    }
}
