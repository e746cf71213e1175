package com.teltavel.sdk.framework.interfaces;

import com.teltavel.sdk.framework.exceptions.SubmissionException;

/**
 * A batch submission: an encrypted file of orders that is built, closed and then sent. The
 * Dispatcher creates or opens it, and the batch processors close and send it.
 */
public interface SubmissionDescriptorIF
{
    /**
     * Submission error codes. The names are the same as those of FilerIF.Error and
     * ResponseDescriptorIF.Error, because SubmissionException matches an error carried as text
     * against them. Where DispatcherIF.Error has the same constant, the name and the position
     * in the declaration order are the same too.
     */
    public static class Error
    {
        private final String name;
        private static int nextOrdinal = 0;
        private final int ordinal = nextOrdinal++;

        private Error(String name)
        {
            this.name = name;
        }

        /**
         * Returns the CamelCase name given at construction, for example "NoError". Error names
         * carried as text are matched against it.
         */
        public String toString()
        {
            return name;
        }

        public int compareTo(Object o)
        {
            return ordinal - ((Error)o).ordinal;
        }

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

        public static final Error NO_ERROR                = new Error("NoError");
        public static final Error UNKNOWN_ERROR           = new Error("UnknownError");
        public static final Error INVALID_REQUEST         = new Error("InvalidRequest");
        public static final Error INITIALIZATION_ERROR    = new Error("InitializationError");
        public static final Error BATCH_NOT_OPEN          = new Error("BatchNotOpen");
        public static final Error REQUEST_ERROR           = new Error("RequestError");
        public static final Error CONVERSION_ERROR        = new Error("ConversionError");
        public static final Error INVALID_HEADER          = new Error("InvalidHeader");
        public static final Error CREATE_RESPONSE_ERROR   = new Error("CreateResponseError");
        public static final Error INVALID_FILE_NAME       = new Error("InvalidFileName");
        public static final Error INVALID_RECORD_LENGTH   = new Error("InvalidRecordLength");
        public static final Error NO_MORE_ORDERS          = new Error("NoMoreOrders");
        public static final Error INVALID_AMOUNT          = new Error("InvalidAmount");
        public static final Error INVALID_FILE_TYPE       = new Error("InvalidFileType");
        public static final Error FILE_ALREADY_OPEN       = new Error("FileAlreadyOpen");
        public static final Error FILE_NOT_OPEN           = new Error("FileNotOpen");
        public static final Error FILE_WRITE_ERROR        = new Error("FileWriteError");
        public static final Error FILE_WRITE_INCOMPLETE   = new Error("FileWriteIncomplete");
        public static final Error INCOMPLETE_RESPONSE     = new Error("IncompleteResponse");
        public static final Error INVALID_FILE_POSITION   = new Error("InvalidFilePosition");
        public static final Error INVALID_ORDER_SEPARATOR = new Error("InvalidOrderSeparator");
        public static final Error INVALID_RESPONSE_TYPE   = new Error("InvalidResponseType");
        public static final Error NOT_SUPPORTED           = new Error("NotSupported");
        public static final Error RULE_ENGINE_INIT_FAILED = new Error("RuleEngineInitFailed");
        public static final Error FILE_CREATION_FAILURE   = new Error("FileCreationFailure");
        public static final Error FILE_NOT_FOUND          = new Error("FileNotFound");
        public static final Error FILE_READ_ERROR         = new Error("FileReadError");
        public static final Error FILE_EXISTS             = new Error("FileExists");
        public static final Error DECRYPTION_ERROR        = new Error("DecryptionError");
        public static final Error ENCRYPTION_ERROR        = new Error("EncryptionError");
    }

    /**
     * Adds the header record, made by the dispatcher's createSubmissionHeader.
     * @throws SubmissionException when the batch is not open or the record cannot be written
     */
    public void addHeader(RequestIF header) throws SubmissionException;

    /**
     * Adds an order.
     * @throws SubmissionException when the batch is not open or the order cannot be written
     */
    public void addRequest(RequestIF request) throws SubmissionException;

    /**
     * Adds the trailer record, made by the dispatcher's createSubmissionTrailer.
     * @throws SubmissionException when the batch is not open or the record cannot be written
     */
    public void addTrailer(RequestIF trailer) throws SubmissionException;

    /**
     * @return the batch name, the key the submission is registered under
     */
    public String getName();

    /**
     * @return the full path of the submission file
     */
    public String getFileName();

    /**
     * @return the password of the submission file
     */
    public String getPassword();

    /**
     * @return true while the batch file is open for adding orders
     */
    public boolean isBatchOpen();

    /**
     * Finishes and closes the batch file, so it is complete for sending.
     */
    public void close();
}
