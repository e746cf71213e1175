package com.teltavel.sdk.framework.interfaces;

/**
 * Holds the one Error type of the response side. ResponseIF and ResponseDescriptorIF both extend
 * this interface, so ResponseIF.Error and ResponseDescriptorIF.Error name the same class. A
 * ResponseException raised while a response record is built can then be compared with the
 * ResponseDescriptorIF.Error constants, as SubmissionException does, instead of throwing
 * ClassCastException in equals.
 */
public interface ResponseErrorIF
{
    /**
     * Response error codes.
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

        public static final Error NO_ERROR              = new Error("NoError");
        public static final Error INITIALIZATION_ERROR  = new Error("InitializationError");
        public static final Error NULL_VALUE            = new Error("NullValue");
        public static final Error INVALID_FIELD         = new Error("InvalidField");
        public static final Error BATCH_NOT_OPEN        = new Error("BatchNotOpen");
        public static final Error REQUEST_ERROR         = new Error("RequestError");
        public static final Error CONVERSION_ERROR      = new Error("ConversionError");
        public static final Error INVALID_HEADER        = new Error("InvalidHeader");
        public static final Error CREATE_RESPONSE_ERROR = new Error("CreateResponseError");
        public static final Error INVALID_FILE_NAME     = new Error("InvalidFileName");
        public static final Error INVALID_RECORD_LENGTH = new Error("InvalidRecordLength");
        public static final Error NO_MORE_ORDERS        = new Error("NoMoreOrders");
        public static final Error INVALID_AMOUNT        = new Error("InvalidAmount");
        public static final Error INCOMPLETE_RESPONSE   = new Error("IncompleteResponse");
        public static final Error FILE_NOT_FOUND        = new Error("FileNotFound");
        public static final Error FILE_READ_ERROR       = new Error("FileReadError");
        public static final Error DECRYPTION_ERROR      = new Error("DecryptionError");
    }
}
