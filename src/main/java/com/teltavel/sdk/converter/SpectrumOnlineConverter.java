/*
 * Adapts the online Spectrum request and response helpers, in two variants, to the converter
 * interface. The network mode given at construction decides which helper pairs exist: the Online
 * pair, the PNSOnline pair, or both for any mode other than PNS_INTERNET, INTERNET or INTRANET.
 * Each conversion picks its path from the net mode on the args: a null mode uses the Online pair
 * on string data, and PNS_INTERNET uses the PNSOnline pair on byte arrays. Helper error codes are
 * translated into converter error codes, and the batch-oriented methods return 0, null or do
 * nothing.
 */
package com.teltavel.sdk.converter;

import com.teltavel.sdk.common.BooleanMap;
import com.teltavel.sdk.common.StringLinkedHashMap;
import com.teltavel.sdk.common.StringMapIF;
import com.teltavel.sdk.framework.interfaces.NetMode;

import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Document;

/**
 * Holds up to four helpers; which ones are non-null depends on the constructor used, and each
 * method uses only the pair its path needs.
 */
public
class SpectrumOnlineConverter
implements ConverterIF {
  private SpectrumRequest spectrumOnlineRequest;
  private SpectrumResponse spectrumOnlineResponse; 
  /**
   * Set only by the NetMode constructor, for PNS_INTERNET or any mode other than INTERNET or
   * INTRANET; it is null after the no-argument constructor.
   */
  private SpectrumResponse spectrumPNSOnlineResponse;
  private SpectrumRequest spectrumPNSOnlineRequest;

    /**
     * Creates only the Online pair, so the PNS_INTERNET paths need an instance built with the
     * NetMode constructor.
     */
    public SpectrumOnlineConverter() throws ConverterException {
        try {
            this.spectrumOnlineRequest  = SpectrumRequest.getInstance("Online");
            this.spectrumOnlineResponse = SpectrumResponse.getInstance("Online");
        } catch (com.teltavel.sdk.converter.SpectrumResponseException spre) {
        if (spre.getError().equals(SpectrumResponse.Error.INIT_ERROR))
            throw new ConverterException (ConverterIF.Error.REQ_INITIALIZATION_ERROR, spre.toString(), spre);
        else if (spre.getError().equals(SpectrumResponse.Error.XML_PARSER_ERROR))
           throw new ConverterException (ConverterIF.Error.RES_XML_PARSER_ERROR, spre.toString(), spre);
        } catch (com.teltavel.sdk.converter.SpectrumRequestException spre) {
            if (spre.getError().equals(SpectrumRequest.Error.INIT_ERROR))
                throw new ConverterException (ConverterIF.Error.REQ_INITIALIZATION_ERROR, spre.toString(), spre);
            else if (spre.getError().equals(SpectrumRequest.Error.XML_PARSER_ERROR))
               throw new ConverterException (ConverterIF.Error.RES_XML_PARSER_ERROR, spre.toString(), spre);
        } 
    }
    
	/**
	 * A convenience constructor that allows the user to pass in
	 * what protocol is suppose to be used.
	 * 
	 * @param mode the network mode
	 * @throws ConverterException
	 */
	public SpectrumOnlineConverter(NetMode mode) throws ConverterException
	{
		try {		
			// PNS_INTERNET gets only the PNSOnline pair, and INTERNET or INTRANET gets only the
			// Online pair. Any other mode gets both pairs, so either conversion path can run.
			if(mode.equals(NetMode.PNS_INTERNET))
			{
				this.spectrumPNSOnlineRequest = SpectrumRequest.getInstance("PNSOnline");
				this.spectrumPNSOnlineResponse = SpectrumResponse.getInstance("PNSOnline");				
			}
			else if(mode.equals(NetMode.INTERNET) || mode.equals(NetMode.INTRANET))  
			{
				this.spectrumOnlineRequest  = SpectrumRequest.getInstance("Online");
				this.spectrumOnlineResponse = SpectrumResponse.getInstance("Online");
			} else {	//not sure which protocol is used
				this.spectrumOnlineRequest  = SpectrumRequest.getInstance("Online");
				this.spectrumOnlineResponse = SpectrumResponse.getInstance("Online");
				this.spectrumPNSOnlineRequest = SpectrumRequest.getInstance("PNSOnline");
				this.spectrumPNSOnlineResponse = SpectrumResponse.getInstance("PNSOnline");	
			}
        } catch (com.teltavel.sdk.converter.SpectrumResponseException spre) {
        // Translates errors in the same way as the no-argument constructor.
        if (spre.getError().equals(SpectrumResponse.Error.INIT_ERROR))
            throw new ConverterException (ConverterIF.Error.REQ_INITIALIZATION_ERROR, spre.toString(), spre);
        else if (spre.getError().equals(SpectrumResponse.Error.XML_PARSER_ERROR))
           throw new ConverterException (ConverterIF.Error.RES_XML_PARSER_ERROR, spre.toString(), spre);
        } catch (com.teltavel.sdk.converter.SpectrumRequestException spre) {
            if (spre.getError().equals(SpectrumRequest.Error.INIT_ERROR))
                throw new ConverterException (ConverterIF.Error.REQ_INITIALIZATION_ERROR, spre.toString(), spre);
            else if (spre.getError().equals(SpectrumRequest.Error.XML_PARSER_ERROR))
               throw new ConverterException (ConverterIF.Error.RES_XML_PARSER_ERROR, spre.toString(), spre);
        } 		
	}

    /**
     * Matching goes through the Online request helper, or the PNS one when only that pair exists.
     */
    public boolean
    messageMatches (String req, String resp) {
        return (spectrumOnlineRequest != null ? spectrumOnlineRequest : spectrumPNSOnlineRequest).messageMatches (req, resp);
    }

    /**
     * Chooses the path by the net mode on the args. A mode that is neither null nor PNS_INTERNET
     * matches no branch and leaves the args unchanged.
     */
    public void
    convertResponse (ConverterArgs response) throws ConverterException {
        try {
            BooleanMap duplicateFields = new BooleanMap();
            StringBuffer responseData = null;
            if(response.getNetMode() == null)
            {
	            // The unmasked conversion runs first on this buffer and records duplicate fields.
	            // The masked conversion then runs on the same buffer, and the buffer's contents
	            // afterwards are stored as the masked text.
	            responseData = new StringBuffer(response.getResponse());
	            if (response.getMask()) {
	                response.setRespDoc(spectrumOnlineResponse.convertResponseData (responseData, false, duplicateFields));
	                response.setMaskedRespDoc(spectrumOnlineResponse.convertResponseData (responseData, response.getMask(), null));
	                response.setMaskedResponse(responseData.toString());
	            } else {
	                response.setRespDoc(spectrumOnlineResponse.convertResponseData(responseData, response.getMask(), duplicateFields));
	            }
	            // The response format is looked up through the Online request helper, using the
	            // converted buffer text.
	            response.setFormat (spectrumOnlineRequest.getRequestFormat(responseData.toString()));
            }
			else if(response.getNetMode().equals(NetMode.PNS_INTERNET))
			{
				// new String(byte[]) decodes with the platform default charset.
				String data = new String(response.getRespByteArray());
				responseData = new StringBuffer(data);
				// The helper's response-message delimiter is appended to the text before
				// conversion, and the raw byte array is passed alongside it unchanged.
				responseData.append(spectrumPNSOnlineResponse.getResMsgDelimiter());	
				if (response.getMask()) {
					// Unlike the legacy path, this path stores the duplicate-field map on the
					// args. In both branches the plain document is built with masking off.
					response.setRespDoc(spectrumPNSOnlineResponse.convertISOResponseData(responseData, false, "Response", response.getRespByteArray(), duplicateFields));
					response.setDuplicateFields(duplicateFields);
					response.setMaskedRespDoc(spectrumPNSOnlineResponse.convertISOResponseData(responseData, response.getMask(), "Response", response.getRespByteArray(), null));
					response.setMaskedResponse(responseData.toString());
				} else {
					response.setRespDoc(spectrumPNSOnlineResponse.convertISOResponseData(responseData, false, "Response", response.getRespByteArray(), duplicateFields));
					response.setDuplicateFields(duplicateFields);
				}
			}
        } catch (com.teltavel.sdk.converter.SpectrumResponseException spre) {
            // Only XML_CREATION_ERROR is kept distinct, as in the batch converter.
            if (spre.getError().equals(SpectrumResponse.Error.XML_CREATION_ERROR))
                throw new ConverterException (ConverterIF.Error.RES_XML_CREATION_ERROR, spre.toString(), spre);
            else
                throw new ConverterException (ConverterIF.Error.UNKNOWN_ERROR, spre.toString(), spre);                
        }
        
    }
    
    /**
     * Parsing is the same for every mode. The net mode then picks the legacy string path or the
     * PNS_INTERNET byte path, and any other mode parses the document but sets nothing on the args.
     */
    public void
    convertRequest (ConverterArgs request) throws ConverterException {
        try {
            String outboundMsg = "";
            StringMapIF requestDataMap = new StringLinkedHashMap();
            StringMapIF requestAttrMap = new StringLinkedHashMap();
            // This starting set is replaced by the parser's format set below.
            Set requestFormatSet = new HashSet();
            XMLUtility inputParser = new XMLUtility();
            inputParser.parseXML(request.getRequestDoc(), null);
            requestDataMap = inputParser.getDataMap();
            requestFormatSet = inputParser.getFormatSet();
            requestAttrMap = inputParser.getAttrMap();
            if(request.getNetMode() == null)
            {	//legacy online usage
	            // Repeated formats go through the combined validate-and-convert call on the whole
	            // document. The last argument is false here, where the batch converter passes
	            // true.
	            if (inputParser.gotDuplicateFormat()) {
	            	outboundMsg = spectrumOnlineRequest.validateAndConvertData(
	                        request.getRequestDoc(), inputParser.getAllFormatList(),
	                        requestAttrMap.get("Request.Version"),
	                        request.getMask(),
	                        false);
	                
	            } else {
	                spectrumOnlineRequest.validateData(
	                        requestDataMap,requestFormatSet,requestAttrMap.get("Request.Version"));
	                outboundMsg = spectrumOnlineRequest.convertRequestData(
	                        requestDataMap,requestFormatSet,request.getMask(),false);
	            }
	            
	            /*
	             * Appending the message delimiter, using the public interface of
	             * the online SpectrumRequest.
	             */
	            request.setRequest (outboundMsg + spectrumOnlineRequest.getReqMsgDelimiter());
	            // The format is read back from the final text, delimiter included.
	            request.setFormat (spectrumOnlineRequest.getRequestFormat (request.getRequest()));
	            if (request.getMask()) {
	                request.setMaskedRequest(request.getRequest());
	                request.setMaskedReqDoc(((Document)request.getRequestDoc().cloneNode(true)));
	                spectrumOnlineRequest.maskRequestSource(request.getMaskedReqDoc());
	            }
            }
			else if(request.getNetMode().equals(NetMode.PNS_INTERNET))
			{	//for PNS-internet usage
				
				// This path validates and converts from the flattened maps only, with no separate
				// branch for repeated formats.
				spectrumPNSOnlineRequest.validateData(requestDataMap, requestFormatSet, requestAttrMap.get("Request.Version"));		
				// getBytes() encodes with the platform default charset. Only the byte array is set
				// here; the format and the masked text are read from it.
				request.setReqByteArray(spectrumPNSOnlineRequest.convertISORequestData(requestDataMap,requestFormatSet,request.getMask(),false).getBytes());
				String sentRequest = new String(request.getReqByteArray());
				request.setFormat (spectrumPNSOnlineRequest.getRequestFormat (sentRequest));
				// Masking deep-clones the document and masks the copy, as on the legacy path; the
				// byte array itself is left as converted.
				if (request.getMask()) {
					request.setMaskedRequest(sentRequest);
					request.setMaskedReqDoc(((Document)request.getRequestDoc().cloneNode(true)));
					spectrumPNSOnlineRequest.maskRequestSource(request.getMaskedReqDoc());
				}
			}
        } 
        catch (XMLUtilityException xue) {
            throw new ConverterException (ConverterIF.Error.REQ_XML_PARSER_ERROR, xue.toString(), xue);     
        }
        catch (com.teltavel.sdk.converter.SpectrumRequestException sre) {
            // This mapping also turns XML_PARSER_ERROR into REQ_XML_PARSER_ERROR, which the batch
            // converter reports as UNKNOWN_ERROR.
            if (sre.getError().equals(SpectrumRequest.Error.FORMAT_NOT_FOUND_ERROR))
                throw new ConverterException (ConverterIF.Error.REQ_FORMAT_NOT_FOUND_ERROR, sre.toString(), sre);              
            else if (sre.getError().equals(SpectrumRequest.Error.BAD_DATA_ERROR))
                throw new ConverterException (ConverterIF.Error.REQ_BAD_DATA_ERROR, sre.toString(), sre);              
            else if (sre.getError().equals(SpectrumRequest.Error.MISSING_ATTR_ERROR))
                throw new ConverterException (ConverterIF.Error.REQ_BAD_DATA_ERROR, sre.toString(), sre);              
            else if (sre.getError().equals(SpectrumRequest.Error.LENGTH_ERROR))
                throw new ConverterException (ConverterIF.Error.REQ_BAD_DATA_ERROR, sre.toString(), sre);              
            else if (sre.getError().equals(SpectrumRequest.Error.UNKNOWN_VER_ERROR))
                throw new ConverterException (ConverterIF.Error.REQ_UNKNOWN_VER_ERROR, sre.toString(), sre);       
            else if (sre.getError().equals(SpectrumRequest.Error.XML_PARSER_ERROR))
                throw new ConverterException (ConverterIF.Error.REQ_XML_PARSER_ERROR, sre.toString(), sre); 
            else
                throw new ConverterException (ConverterIF.Error.UNKNOWN_ERROR, sre.toString(), sre);       
        }
    }
    
  /**
   * Returns 0 for every instance.
   */
  public int
  getBatchRecordLength() {
    return 0;
  }

    /**
     * Resets every helper that was created; which ones exist depends on the constructor used.
     */
    public void
    reset() {
        if (spectrumOnlineRequest != null)
            spectrumOnlineRequest.reset();
        if (spectrumOnlineResponse != null)
            spectrumOnlineResponse.reset();
        if (spectrumPNSOnlineRequest != null)
            spectrumPNSOnlineRequest.reset();
        if (spectrumPNSOnlineResponse != null)
            spectrumPNSOnlineResponse.reset();
    }

  /**
   * Leaves the args unchanged, so valid, format and delimiters keep whatever values they had.
   */
  public void
  getResponseAttr(ConverterArgs response) {
  }
  
/**
 * Returns 0 for every instance.
 */
public int getMinBytesToRead() {
	return 0;
}

/**
 * Returns null for every instance, unlike the batch converter.
 */
public String getFileTerminator() {
	return null;
}  
}
