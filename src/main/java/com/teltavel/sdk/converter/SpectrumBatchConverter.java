/*
 * Adapts the batch Spectrum request and response helpers to the converter interface and translates
 * their error codes into converter error codes. convertRequest parses the request document,
 * validates it and converts it into outbound record text, then stores the record count, order
 * type, amount and file terminator on the same args object. getResponseAttr reads a response to
 * fill in its format, delimiters and record length, and convertResponse uses those values on the
 * args to build the response document. Both helpers are obtained in the constructor and used by
 * every later call, until reset is called on them.
 */
package com.teltavel.sdk.converter;

import com.teltavel.sdk.common.BooleanMap;
import com.teltavel.sdk.common.StringLinkedHashMap;
import com.teltavel.sdk.common.StringMapIF;
import com.teltavel.sdk.configurator.Configurator;

import java.util.LinkedHashSet;
import java.util.Set;

import org.w3c.dom.Document;

/**
 * Holds one batch request helper and one batch response helper, and every conversion and attribute
 * lookup goes through these two fields.
 */
public class SpectrumBatchConverter implements ConverterIF {
  private SpectrumRequest spectrumBatchRequest;
  private SpectrumResponse spectrumBatchResponse;

    /**
     * Helper start-up failures become converter errors: an initialization error maps to
     * REQ_INITIALIZATION_ERROR and an XML parser error maps to RES_XML_PARSER_ERROR, whichever
     * helper raised it.
     */
    public SpectrumBatchConverter() throws ConverterException {
        try {
            // The request helper is obtained first, so if it throws, the response helper is never
            // requested.
            this.spectrumBatchRequest  = SpectrumRequest.getInstance("Batch");
            spectrumBatchResponse = SpectrumResponse.getInstance("Batch");
        } catch (com.teltavel.sdk.converter.SpectrumResponseException spre) {
            if (spre.getError().equals(SpectrumResponse.Error.INIT_ERROR))
                throw new ConverterException (ConverterIF.Error.REQ_INITIALIZATION_ERROR, spre.toString(), spre);
            else if (spre.getError().equals(SpectrumResponse.Error.XML_PARSER_ERROR))
                throw new ConverterException (ConverterIF.Error.RES_XML_PARSER_ERROR, spre.toString(), spre);
        } catch (com.teltavel.sdk.converter.SpectrumRequestException spre) {
            if (spre.getError().compareTo(SpectrumRequest.Error.INIT_ERROR) == 0)
                throw new ConverterException (ConverterIF.Error.REQ_INITIALIZATION_ERROR, spre.toString(), spre);
            else if (spre.getError().compareTo(SpectrumRequest.Error.XML_PARSER_ERROR) == 0)
                throw new ConverterException(ConverterIF.Error.RES_XML_PARSER_ERROR, spre.toString(), spre);
        }
    }

  /**
   * Any request and response pair counts as a match, because no pairing check is made for batch
   * messages.
   */
  public boolean
  messageMatches(String req,String resp) {
    return true;
  }


  /**
   * Builds the response document from raw text, unless the args already carry a data table, in
   * which case that table is converted directly. Raw text takes one of four paths, chosen by the
   * mask flag and by whether a field delimiter is set. A masked run fills only the masked document
   * and masked text, not the plain document.
   */
  public void
  convertResponse(ConverterArgs response) throws ConverterException {
    try {
        // Passed only to the unmasked conversions; the masked ones get null, so no duplicate-field
        // tracking happens when masking.
        BooleanMap duplicateFields = new BooleanMap();

        // Raw text is converted only when no data table is present. For example, a format of
        // Detail becomes Response.Detail, while a format already starting with Response is left as
        // it is.
        if (response.getDataTable() == null) {
            // Making sure that format has the prepend of "Response"
            if (!response.getFormat().startsWith("Response"))
                response.setFormat ("Response." + response.getFormat());

            // The fixed-length converter receives this buffer itself, and the masked text is read
            // back from it after conversion. The delimited converter receives only a String copy
            // and sets the masked text on the args itself.
            StringBuffer responseData = new StringBuffer(response.getResponse());

            if (response.getMask()) {
                // A null field delimiter means fixed-length records. The record length comes from
                // intData, which getResponseAttr sets to the format length plus the record
                // delimiter length.
                if (response.getFieldDelimiter() == null) {
                    response.setMaskedRespDoc (spectrumBatchResponse.convertBatchResponseData(
                                responseData, response.getMask(), response.getFormat(),
                                response.getIntData(), response.getRecordDelimiter(),
                                null));
                    response.setMaskedResponse (responseData.toString());
                } else {
                    // The delimited converter receives the whole args object, so it reads the
                    // delimiters and format from it and sets the masked text there itself.
                    response.setMaskedRespDoc (spectrumBatchResponse.convertDelimResponseData(
                                responseData.toString(), response, null));
                }
            } else {
                if (response.getFieldDelimiter() == null) {
                    response.setRespDoc(spectrumBatchResponse.convertBatchResponseData(
                                responseData, response.getMask(), response.getFormat(),
                                response.getIntData(), response.getRecordDelimiter (),
                                duplicateFields));
                } else {
                    response.setRespDoc(spectrumBatchResponse.convertDelimResponseData(
                                responseData.toString(), response, duplicateFields));
                }
            }
        } else {
            // Let the Spectrum Response handle the existing DataTable.
            response.setRespDoc (spectrumBatchResponse.convertResponseData(response.getDataTable())); 
        }
    } catch (com.teltavel.sdk.converter.SpectrumResponseException spre) {
    // Only XML_CREATION_ERROR keeps its own converter code; every other response error becomes
    // UNKNOWN_ERROR.
    if (spre.getError().equals (SpectrumResponse.Error.XML_CREATION_ERROR))
      throw new ConverterException (ConverterIF.Error.RES_XML_CREATION_ERROR, spre.toString(), spre);
    else
      throw new ConverterException (ConverterIF.Error.UNKNOWN_ERROR, spre.toString(), spre);    
  }

}
  
  /**
   * Parses the request document into data, attribute and format collections and converts them into
   * the outbound batch record text. It then derives the record count and, for unmasked runs, the
   * order type and amount from that text.
   */
  public void
  convertRequest(ConverterArgs request) throws ConverterException {
    try {
        // These starting instances are replaced by the parser's own collections a few lines below.
        StringMapIF requestDataMap = new StringLinkedHashMap();
        StringMapIF requestAttrMap = new StringLinkedHashMap();
        Set requestFormatSet = new LinkedHashSet();
        XMLUtility inputParser = new XMLUtility();
        inputParser.parseXML (request.getRequestDoc(), null);
        requestDataMap = inputParser.getDataMap();
        requestFormatSet = inputParser.getFormatSet();
        requestAttrMap = inputParser.getAttrMap();
		// A repeated format takes the combined path, which works on the whole document and the
		// full format list. Otherwise the flattened maps are validated first and then converted.
		// The last argument is true here, where the online converter passes false.
		if (inputParser.gotDuplicateFormat()) {
			request.setRequest(spectrumBatchRequest.validateAndConvertData(
					request.getRequestDoc(), inputParser.getAllFormatList(),
					requestAttrMap.get("Request.Version"),
					request.getMask(),
					true));
		} else {
			// Validation runs before conversion, so a failure throws before any request text is
			// set on the args.
			spectrumBatchRequest.validateData(requestDataMap, requestFormatSet,
					requestAttrMap.get("Request.Version"));

			request.setRequest(spectrumBatchRequest.convertRequestData(
					requestDataMap, requestFormatSet, request.getMask(), true));
		}
        // The record count is derived from the converted text and kept in intData for the caller.
        request.setIntData (spectrumBatchRequest.getTotalRecord (request.getRequest()));
        // Masked runs copy the request text and deep-clone the document, so masking acts on the
        // copy and the request document is untouched. Order type and amount are not computed on
        // masked runs.
        if (request.getMask()) {
            request.setMaskedRequest (request.getRequest());
            request.setMaskedReqDoc((Document)request.getRequestDoc().cloneNode(true));
            spectrumBatchRequest.maskRequestSource (request.getMaskedReqDoc());
        } else {
             //either sales or refund, but not sales and refund.
            request.setOrderType (ConverterArgs.AmtType.None);
            request.setLongData (0);
            // Order type is decided only for order records with a positive amount. A nonzero
            // refund amount gives Refund; otherwise a nonzero sales amount gives Sales; otherwise
            // the type is None. For example, amount 500 with refund 0 and sales 500 gives Sales,
            // and amount 500 with refund 200 gives Refund whatever the sales amount.
            if (spectrumBatchRequest.isOrderRecord(request.getRequest())) {
                request.setLongData (spectrumBatchRequest.getAmount(request.getRequest()));
                if (request.getLongData() > 0) {
                    long refundAmt = spectrumBatchRequest.getRefundAmount (request.getRequest());
                    if (refundAmt == 0) {
                        long salesAmt = spectrumBatchRequest.getSalesAmount (request.getRequest());
                        if (salesAmt == 0)
                            request.setOrderType (ConverterArgs.AmtType.None);
                        else
                            request.setOrderType (ConverterArgs.AmtType.Sales);
                    } else {
                        request.setOrderType (ConverterArgs.AmtType.Refund);
                    }
                }
            }
        }
        // The file terminator is set on every successful run, masked or not.
        request.setFileTerminator (spectrumBatchRequest.returnFileTerminator());
    }
    catch (XMLUtilityException xue) {
        throw new ConverterException (ConverterIF.Error.REQ_XML_PARSER_ERROR, xue.toString(), xue);              
    }  
    catch (com.teltavel.sdk.converter.SpectrumRequestException sre) {
        // Missing attributes and length errors are reported as REQ_BAD_DATA_ERROR alongside bad
        // data, and any code not listed becomes UNKNOWN_ERROR.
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
        else
            throw new ConverterException (ConverterIF.Error.UNKNOWN_ERROR, sre.toString(), sre);                     
    }
  }
    
  /**
   * Full record length is the helper's record length plus the length of the format delimiter; for
   * example, a 120-character record with a one-character delimiter gives 121.
   */
  public int 
  getBatchRecordLength() {
    return (spectrumBatchRequest.getBatchRecordLength() + spectrumBatchRequest.returnFmtDelimiter().length());
  }

    /**
     * Each helper is reset only if the field holds one.
     */
    public void
    reset() {
        if (spectrumBatchRequest != null)
            spectrumBatchRequest.reset();
        if (spectrumBatchResponse != null)
            spectrumBatchResponse.reset();
    }

  /**
   * Works out the response format and the framing values a reader needs. The valid flag starts
   * false, turns true only when a format is found, and turns false again on an exception. Every
   * exception is swallowed, so callers learn of failure only through valid.
   */
  public void 
  getResponseAttr(ConverterArgs response) throws ConverterException {
    try {
        StringBuffer responseType = new StringBuffer("");
        String format;
        response.setValid(false);

        // With response text, the type is read from that text, and the helper may also write a
        // type string into responseType. Without text, the format is looked up by the name already
        // held in strData.
        if (response.getResponse() != null)
            format = spectrumBatchResponse.returnResponseType (response.getResponse(), null, responseType);
        else
            // Try to get format by using format string
            format = spectrumBatchResponse.returnFormatName (response.getStrData());

        // If the fixed-format lookup finds nothing, the text is tried again as a delimited
        // response for the module. No retry happens when only strData was given.
        if ((format == null) && (response.getResponse() != null))
            format = spectrumBatchResponse.returnDelimResponseType (
                    response.getResponse(), null, responseType, response.getModule());
        
        if (format != null) {
            response.setValid(true);
            response.setFileTerminator (spectrumBatchResponse.returnFileTerminator (
                        format, response.getModule()));
    
            // The field delimiter is looked up only from response text, so a lookup by name keeps
            // whatever delimiter the args already carry.
            if (response.getResponse() != null)
                response.setFieldDelimiter (spectrumBatchResponse.returnFieldDelimiter (
                            response.getResponse(), format, response.getModule()));
            response.setRecordDelimiter (spectrumBatchResponse.returnRecordDelimiter (
                        format, response.getModule()));

            // A type string found in the text fills strData only when none was given, and it takes
            // precedence over the format's own type chosen below.
            if ((response.getStrData() == null) && (responseType.length() > 0))
                response.setStrData (responseType.toString());

            // Fixed-length formats get a record length of format length plus record delimiter
            // length; for example, 200 plus a two-character delimiter gives 202. Delimited formats
            // get 0. returnFormatType is passed false for fixed-length formats and true for
            // delimited ones.
            if (response.getFieldDelimiter() == null) {
                response.setIntData (spectrumBatchResponse.returnFormatLength(format) + 
                        response.getRecordDelimiter().length());
                if (response.getStrData() == null)
                    response.setStrData (spectrumBatchResponse.returnFormatType (format, false));
            } else {
                response.setIntData (0);
                if (response.getStrData() == null)
                    response.setStrData (spectrumBatchResponse.returnFormatType (format, true));
            }
    
            response.setFormat (spectrumBatchResponse.returnResponseFormat(format));
            response.setSkipWrite (spectrumBatchResponse.skipWrite(format));
        }
        // Printing is wrapped in its own try, so a logging failure does not reach the outer catch
        // and clear valid.
        try {
            response.print(Configurator.getInstance().getCommonEngineLogger());
        } catch (Exception ce) {
            // Logging failures are ignored.
        }
    } catch (Exception e) {
        // catch all types of exceptions and ignore, reporting the failure through valid.
        response.setValid(false);
    }
  }
  public int 
  getMinBytesToRead() {
      return spectrumBatchResponse.returnMinBytesToRead();
  }
  /**
   * Returns the request helper's terminator, the same value that convertRequest stores on the
   * args.
   */
  public String
  getFileTerminator () {
      return spectrumBatchRequest.returnFileTerminator();
  }
  
}
