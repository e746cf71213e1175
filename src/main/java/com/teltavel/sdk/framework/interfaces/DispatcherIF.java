package com.teltavel.sdk.framework.interfaces;

import com.teltavel.sdk.comm.CommIF;
import com.teltavel.sdk.framework.exceptions.DispatcherException;

/**
 * Contract for a dispatcher. It creates and sends submissions, builds requests and processes them,
 * receives responses, sends heartbeats, and reloads its configuration. After dispose() the
 * instance must not be used again.
 */
public interface DispatcherIF 
{
    /**
     * Dispatcher error codes. They are used where there may not be an exception
     * to return to the client.
     */
    public static class Error
    {
        private final String name;
        /**
         * This counter is shared by every Error constant. It is bumped once per constructor call,
         * so the static initializer's run order decides each constant's ordinal.
         */
        private static int nextOrdinal = 0;
        /**
         * The ordinal comes from the counter when the object is built. Inserting or moving a
         * constant above another shifts that other constant's ordinal. Appending at the end keeps
         * existing values.
         */
        private final int ordinal = nextOrdinal++;

        /**
         * The constructor is private, so the constants declared below are the only Error
         * instances.
         */
        private Error(String name)
        {
            this.name = name;
        }

        /**
         * Returns the CamelCase name given at construction, for example "NoError". This is not the
         * Java field name.
         */
        public String toString()
        {
            return name;
        }

        /**
         * Orders constants by declaration position. A null argument throws NullPointerException,
         * and any non-Error argument throws ClassCastException.
         */
        public int compareTo(Object o)
        {
            return ordinal - ((Error)o).ordinal;
        }

        /**
         * Equality is ordinal equality through compareTo. Null or an object of another type is
         * never equal.
         */
        public boolean equals(Object o)
        {
            if (o instanceof Error && compareTo(o) == 0)
                return true;
            return false;
        }

        // Ordinals are assigned in declaration order, starting at 0
        public int getOrdinal()
        {
            return ordinal;
        }

	    /**
	     * Declaration order fixes the ordinals. NO_ERROR is 0, UNKNOWN_ERROR is 1, and INVALID_PID
	     * is 30.
	     */
	    public static final Error NO_ERROR                  = new Error("NoError");
	    public static final Error UNKNOWN_ERROR             = new Error("UnknownError");
	    public static final Error CONVERTER_ERROR           = new Error("ConverterError");
	    public static final Error CONVERTER_NOT_FOUND       = new Error("ConverterNotFound");
	    public static final Error INVALID_HEARTBEAT         = new Error("InvalidHeartbeat");
	    public static final Error NO_RESPONSE_RECEIVED_ERROR= new Error("NoResponseReceived");
	    public static final Error INVALID_REQUEST           = new Error("InvalidRequest");
	    public static final Error INVALID_COMM_MODULE       = new Error("InvalidCommModule");
	    public static final Error INITIALIZATION_ERROR      = new Error("InitializationError");
	    public static final Error BATCH_NOT_OPEN            = new Error("BatchNotOpen");
	    public static final Error BATCH_NOT_CLOSED          = new Error("BatchNotClosed");
	    public static final Error REQUEST_ERROR             = new Error("RequestError");
	    public static final Error CONVERSION_ERROR          = new Error("ConversionError");
	    public static final Error INVALID_HEADER            = new Error("InvalidHeader");
	    public static final Error CREATE_RESPONSE_ERROR     = new Error("CreateResponseError");
	    public static final Error INVALID_FILE_NAME         = new Error("InvalidFileName");
	    public static final Error INVALID_RECORD_LENGTH     = new Error("InvalidRecordLength");
	    public static final Error NO_MORE_ORDERS            = new Error("NoMoreOrders");
	    public static final Error READ_ONLY_ERROR           = new Error("ReadOnlyError");
	    public static final Error INVALID_AMOUNT            = new Error("InvalidAmount");
	    public static final Error INVALID_SUBMISSION_REQUEST= new Error("InvalidSubmissionRequest");
	    public static final Error INVALID_FILE_TYPE         = new Error("InvalidFileType");
	    public static final Error FILE_ALREADY_OPEN         = new Error("FileAlreadyOpen");
	    public static final Error FILE_NOT_OPEN             = new Error("FileNotOpen");
	    public static final Error FILE_WRITE_ERROR          = new Error("FileWriteError");
	    public static final Error FILE_WRITE_INCOMPLETE     = new Error("FileWriteIncomplete");
	    public static final Error INCOMPLETE_RESPONSE       = new Error("IncompleteResponse");
	    public static final Error INVALID_FILE_POSITION     = new Error("InvalidFilePosition");
	    public static final Error INVALID_ORDER_SEPARATOR   = new Error("InvalidOrderSeparator");
	    public static final Error INVALID_RESPONSE_TYPE     = new Error("InvalidResponseType");
	    public static final Error INVALID_PID               = new Error("InvalidPID");


        /**
         * NOT_SUPPORTED follows INVALID_PID, so its ordinal is 31. Every constant below it counts
         * on from there.
         */
        public static final Error NOT_SUPPORTED             = new Error("NotSupported");
	
	    public static final Error RULE_ENGINE_INIT_FAILED   = new Error("RuleEngineInitFailed");
	    public static final Error SFTP_SECURITY_MGR_MISSING = new Error("SFTPSecurityManagerMissing");
	    public static final Error TCP_SECURITY_MGR_MISSING  = new Error("TCPSecurityManagerMissing");
	    public static final Error HTTPS_SECURITY_MGR_MISSING= new Error("HTTPSSecurityManagerMissing");
	
	    /**
	     * These names repeat those in RequestIF.Error, but they are separate objects with their
	     * own ordinals. Passing a RequestIF.Error to equals here returns false instead of
	     * matching.
	     */
	    public static final Error TEMPLATE_NOT_FOUND        = new Error("TemplateNotFound");
	    public static final Error FIELD_NOT_FOUND           = new Error("FieldNotFound");
	    public static final Error FIELD_MISSING             = new Error("FieldMissing");
	    public static final Error TEMPLATE_NOT_LOADED       = new Error("TemplateNotLoaded");
	    public static final Error INVALID_FIELD             = new Error("InvalidField");
	    public static final Error FORMAT_ALREADY_EXISTS     = new Error("FormatAlreadyExists");
	    public static final Error INTERNAL_ERROR            = new Error("InternalError");
	    public static final Error XML_LOAD_ERROR            = new Error("XMLLoadError");
	    public static final Error INVALID_OPERATION         = new Error("InvalidOperation");
	    public static final Error INVALID_TEMPLATE          = new Error("InvalidTemplate");
	    public static final Error FORMAT_DOES_NOT_EXISTS    = new Error("FormatDoesNotExist");
	    public static final Error FORMAT_VALIDATION_ERROR   = new Error("FormatValidationError");
	    public static final Error REMOVED_FROM_TEMPLATE     = new Error("RemovedFromTemplate");
	    public static final Error READ_ONLY_FIELD           = new Error("ReadOnlyField");
	
	    public static final Error FATAL_CONFIG_ERROR        = new Error("FatalConfigurationError");
	    public static final Error FILE_CREATION_FAILURE     = new Error("FileCreationFailure");
	    public static final Error FILE_NOT_FOUND            = new Error("FileNotFound");
	    public static final Error FILE_READ_ERROR           = new Error("FileReadError");
	    public static final Error FILE_EXISTS               = new Error("FileExists");
	    public static final Error CONNECT_FAILURE           = new Error("ConnectFailure");
	    public static final Error HTTPS_FAILURE             = new Error("HTTPSFailure");
	    public static final Error WRITE_FAILURE             = new Error("WriteFailure");
	    public static final Error READ_FAILURE              = new Error("ReadFailure");
	    public static final Error MODULE_UNAVAILABLE        = new Error("ModuleUnavailable");
	    /**
	     * INITIALIZATION_FAILURE ("InitFailure") is a different constant from INITIALIZATION_ERROR
	     * above. The two never compare equal.
	     */
	    public static final Error INITIALIZATION_FAILURE    = new Error("InitFailure");
	    public static final Error SELECT_FAILURE            = new Error("SelectFailure");
	    public static final Error CLOSE_FAILURE             = new Error("CloseFailure");
	    public static final Error ARGUMENT_MISMATCH         = new Error("ArgumentMismatch");
	    public static final Error MAX_THREADS_EXCEEDED      = new Error("MaxThreadsExceeded");
	    public static final Error RESPONSE_FAILURE          = new Error("ResponseFailure");
	
	    /* Security errors */
	    public static final Error INVALID_SECURITY_MANAGER  = new Error("InvalidSecurityManager");
	
	    public static final Error INVALID_PARAMETER         = new Error("InvalidParameter");
	    public static final Error PROPERTY_NOT_FOUND        = new Error("PropertyNotFound");
        public static final Error PROXY_EXCEPTION           = new Error("ProxyException");
        public static final Error PROXY_TIMEOUT_TO_STRATUS  = new Error("ProxyTimeoutToStratus");
        public static final Error DECRYPTION_FAILURE        = new Error("DecryptionFailure");
        public static final Error ENCRYPTION_FAILURE        = new Error("EncryptionFailure");
        public static final Error INVALID_DELIMITER         = new Error("InvalidDelimiter");
        public static final Error TRANSACTION_INCONSISTENCY = new Error("TransactionInconsistency");
        public static final Error DELETE_FAILURE            = new Error("DeleteFailure");
	            
	    public static final Error GATEWAY_FAILURE           = new Error("GatewayFailure");

        /* SFTP errors */
        public static final Error UNKNOWN_SFTP_DIRECTROY    = new Error("UnknownSFTPDirectory");
        public static final Error UNKNOWN_SFTP_FILENAME     = new Error("UnknownSFTPFilename");

        /* Timeout and trust errors */
        public static final Error CONNECT_TIMEOUT           = new Error("ConnectTimeout");
        public static final Error READ_TIMEOUT              = new Error("ReadTimeout");
        public static final Error WRITE_TIMEOUT             = new Error("WriteTimeout");
        public static final Error TRUST_FAILURE             = new Error("TrustFailure");

        /* Request/response data errors */
        public static final Error BAD_REQUEST_DATA          = new Error("BadRequestData");
        public static final Error REQUEST_FORMAT_NOT_FOUND  = new Error("RequestFormatNotFound");
        public static final Error MISSING_REQUEST_ATTR      = new Error("MissingRequestAttr");
        public static final Error UNKNOWN_VERSION           = new Error("UnknownVersion");
        public static final Error XML_PARSER_ERROR          = new Error("XMLParserError");
        public static final Error XML_CREATION_ERROR        = new Error("XMLCreationError");
        public static final Error BAD_RESPONSE_DATA         = new Error("BadResponseData");
        public static final Error RESPONSE_FORMAT_NOT_FOUND = new Error("ResponseFormatNotFound");

        /* PNS errors */
        public static final Error PNS_UID_IN_USE            = new Error("PNSUIDInUse");
        public static final Error PNS_INVALID_UID           = new Error("PNSInvalidUID");

    }

	

/**
 * @param batchID		unique batch ID
 * @param type			submission type
 * 
 * @throws DispatcherException
 */
public SubmissionDescriptorIF createSubmission(String batchID, String type) throws DispatcherException;

/**
 * @param batchID		unique batch ID
 * @param type			submission type
 * 
 * @throws DispatcherException
 */
public SubmissionDescriptorIF openSubmission(String batchID, String type) throws DispatcherException;

/**
 * @param type			submission type
 * 
 * @throws DispatcherException
 */
public RequestIF createSubmissionHeader(String type) throws DispatcherException;

/**
 * @param type			submission type
 * @throws DispatcherException
 */
public RequestIF createSubmissionTrailer(String type) throws DispatcherException;
	
/**
 * @param type			submission type
 * @throws DispatcherException
 */
public RequestIF createRFR(String type) throws DispatcherException;

/**
 * @param submission	SubmissionDescriptor object
 * @param mode			CommIF mode object
 * @throws DispatcherException
 */
public void sendSubmission(SubmissionDescriptorIF submission, CommIF.Module mode) throws DispatcherException;

/**
 * @param submission SubmissionDescriptor object
 * @throws DispatcherException
 */
public void sendSubmission(SubmissionDescriptorIF submission) throws DispatcherException;
	
/**
 * @param request			Request object
 * @param type				type of Response
 * @param mode				CommIF mode object
 * 
 * @throws DispatcherException
 */
public ResponseDescriptorIF receiveResponse(RequestIF  request, String type, CommIF.Module mode) throws DispatcherException;

/**
 * @param request Request object
 * @param type type of Response
 *
 * @throws DispatcherException
 */
public ResponseDescriptorIF receiveResponse(RequestIF  request, String type) throws DispatcherException;

/**
 * @param submission		submission string
 * @param mode				mode object
 * 
 * @throws DispatcherException
 */
public ResponseDescriptorIF receiveResponse(String submission, CommIF.Module mode) throws DispatcherException;

/**
 * @param submission			submission string
 * 
 * @throws DispatcherException
 */
public ResponseDescriptorIF receiveResponse(String submission) throws DispatcherException;

/**
 * @param file				String containing file name
 * @param responseType		response type
 * 
 * @throws DispatcherException
 */
public ResponseDescriptorIF openDescriptor(String file, String responseType) throws DispatcherException;

/**
 * @param requestType		request type
 * @throws DispatcherException
 */
public RequestIF createRequest(String requestType) throws DispatcherException;

/**
 * @param request			Request object
 * @param module			CommIF mode object
 * @throws DispatcherException
 */
public ResponseIF processRequest(RequestIF request, com.teltavel.sdk.comm.CommIF.Module module) throws DispatcherException;

/**
 * @param request			Request object
 * @throws DispatcherException
 */
public ResponseIF processRequest(RequestIF request) throws DispatcherException;
	
/**
 * @param request			Request object
 * @param mode				CommIF mode object
 * @throws DispatcherException
 */
public ResponseIF sendHeartbeat(RequestIF request, CommIF.Module mode) throws DispatcherException;

/**
 * This method removes the dispatcher instance from the internal instance list
 * and frees up all the resources held by the dispatcher.
 * Calling this method will invalidate the current instance
 * 
 */
public void dispose();

/**
 * This method reloads the configuration properties.
 * 
 * @throws DispatcherException
 */
public void reloadConfiguration() throws DispatcherException;


/**
 * This method reloads the configuration properties from the specified
 * xml config file.
 *
 * @throws DispatcherException
 */
public void reloadConfiguration(String configLoc) throws DispatcherException;

}
