/*
 * Carries a SubmissionDescriptorIF.Error code alongside the usual message and cause, translating
 * failures from the filer and response layers, or from an error name, into that one code set.
 * Constructors either take the code directly or derive it through a run of independent if checks
 * against the source, where a later match overwrites an earlier one. The filer and name
 * constructors start from null and fall back to UNKNOWN_ERROR when nothing matches. The response
 * constructor instead keeps the field's NO_ERROR default when nothing matches. getError and
 * setError expose the code after construction, and setError hands back the code it replaced.
 */
package com.teltavel.sdk.framework.exceptions;

import com.teltavel.sdk.filer.FilerException;
import com.teltavel.sdk.filer.FilerIF;
import com.teltavel.sdk.framework.interfaces.ResponseDescriptorIF;
import com.teltavel.sdk.framework.interfaces.SubmissionDescriptorIF;

/**
 * Being an Exception it is Serializable, so the error field travels with a serialized instance.
 */
public class SubmissionException extends Exception {

    /**
     * Fixed so serialized instances stay readable while the fields remain compatible; changing it
     * makes earlier serialized forms fail to deserialize.
     */
    static final long serialVersionUID = -1847979826911065535L;
    /**
     * Runs after super() in every constructor, so any constructor that assigns nothing keeps
     * NO_ERROR.
     */
    SubmissionDescriptorIF.Error error = SubmissionDescriptorIF.Error.NO_ERROR;

    /**
     * Message and cause are null; the assignment only repeats the initializer's NO_ERROR.
     */
    public SubmissionException() {
        super();
        error = SubmissionDescriptorIF.Error.NO_ERROR;
    }

    /**
     * The code is stored as given, null included, so getError can return null.
     */
    public SubmissionException(SubmissionDescriptorIF.Error error, String message, Throwable cause) {
        super(message, cause);
        this.error = error;
    }

    /**
     * The cause must be non-null, since its message is read before delegating; that message
     * becomes this exception's message.
     */
    public SubmissionException(FilerException cause) {
        this(cause, cause.getMessage());
    }

    public SubmissionException(FilerException cause, String message) {
        super(message, cause);
        // Cleared first so that the check at the end can tell whether any mapping applied,
        // replacing the NO_ERROR default.
        error = null;
        // Each check hands a FilerIF.Error constant to the cause's equals, so a match depends on
        // how FilerException defines equality; because the checks are plain ifs, the last match
        // would win if several applied.
        if (cause.equals(FilerIF.Error.DECRYPTION_ERROR)) {
            error = SubmissionDescriptorIF.Error.DECRYPTION_ERROR;
        }
        if (cause.equals(FilerIF.Error.ENCRYPTION_ERROR)) {
            error = SubmissionDescriptorIF.Error.ENCRYPTION_ERROR;
        }
        if (cause.equals(FilerIF.Error.FILE_ALREADY_OPEN)) {
            error = SubmissionDescriptorIF.Error.FILE_ALREADY_OPEN;
        }
        if (cause.equals(FilerIF.Error.FILE_CREATION_FAILURE)) {
            error = SubmissionDescriptorIF.Error.FILE_CREATION_FAILURE;
        }
        if (cause.equals(FilerIF.Error.FILE_EXISTS)) {
            error = SubmissionDescriptorIF.Error.FILE_EXISTS;
        }
        if (cause.equals(FilerIF.Error.FILE_NOT_FOUND)) {
            error = SubmissionDescriptorIF.Error.FILE_NOT_FOUND;
        }
        if (cause.equals(FilerIF.Error.FILE_NOT_OPEN)) {
            error = SubmissionDescriptorIF.Error.FILE_NOT_OPEN;
        }
        if (cause.equals(FilerIF.Error.FILE_READ_ERROR)) {
            error = SubmissionDescriptorIF.Error.FILE_READ_ERROR;
        }
        if (cause.equals(FilerIF.Error.FILE_WRITE_ERROR)) {
            error = SubmissionDescriptorIF.Error.FILE_WRITE_ERROR;
        }
        if (cause.equals(FilerIF.Error.FILE_WRITE_INCOMPLETE)) {
            error = SubmissionDescriptorIF.Error.FILE_WRITE_INCOMPLETE;
        }
        // The only pairing here whose names differ: the filer's INIT_FAILURE becomes
        // INITIALIZATION_ERROR.
        if (cause.equals(FilerIF.Error.INIT_FAILURE)) {
            error = SubmissionDescriptorIF.Error.INITIALIZATION_ERROR;
        }
        if (cause.equals(FilerIF.Error.INVALID_FILE_POSITION)) {
            error = SubmissionDescriptorIF.Error.INVALID_FILE_POSITION;
        }
        if (cause.equals(FilerIF.Error.INVALID_FILE_TYPE)) {
            error = SubmissionDescriptorIF.Error.INVALID_FILE_TYPE;
        }
        if (cause.equals(FilerIF.Error.INVALID_ORDER_SEPARATOR)) {
            error = SubmissionDescriptorIF.Error.INVALID_ORDER_SEPARATOR;
        }
        if (cause.equals(FilerIF.Error.INVALID_RESPONSE_TYPE)) {
            error = SubmissionDescriptorIF.Error.INVALID_RESPONSE_TYPE;
        }
        if (cause.equals(FilerIF.Error.NO_ERROR)) {
            error = SubmissionDescriptorIF.Error.NO_ERROR;
        }
        if (cause.equals(FilerIF.Error.NOT_SUPPORTED)) {
            error = SubmissionDescriptorIF.Error.NOT_SUPPORTED;
        }
        if (cause.equals(FilerIF.Error.RULE_ENGINE_INIT_FAILED)) {
            error = SubmissionDescriptorIF.Error.RULE_ENGINE_INIT_FAILED;
        }
        // Nothing matched, so the code becomes UNKNOWN_ERROR rather than null.
        if (error == null) {
            error = SubmissionDescriptorIF.Error.UNKNOWN_ERROR;
        }
    }

    /**
     * The cause must be non-null and must report a non-null error, since getError().equals is
     * called directly and would throw NullPointerException otherwise.
     */
    public SubmissionException(ResponseException cause) {
        super(cause.getMessage(), cause);
        // Fourteen response codes map to same-named submission codes; any other value leaves the
        // initializer's NO_ERROR, because this constructor never clears the field.
        if (cause.getError().equals(ResponseDescriptorIF.Error.BATCH_NOT_OPEN)) {
            error = SubmissionDescriptorIF.Error.BATCH_NOT_OPEN;
        }
        if (cause.getError().equals(ResponseDescriptorIF.Error.CONVERSION_ERROR)) {
            error = SubmissionDescriptorIF.Error.CONVERSION_ERROR;
        }
        if (cause.getError().equals(ResponseDescriptorIF.Error.CREATE_RESPONSE_ERROR)) {
            error = SubmissionDescriptorIF.Error.CREATE_RESPONSE_ERROR;
        }
        if (cause.getError().equals(ResponseDescriptorIF.Error.DECRYPTION_ERROR)) {
            error = SubmissionDescriptorIF.Error.DECRYPTION_ERROR;
        }
        if (cause.getError().equals(ResponseDescriptorIF.Error.FILE_NOT_FOUND)) {
            error = SubmissionDescriptorIF.Error.FILE_NOT_FOUND;
        }
        if (cause.getError().equals(ResponseDescriptorIF.Error.FILE_READ_ERROR)) {
            error = SubmissionDescriptorIF.Error.FILE_READ_ERROR;
        }
        if (cause.getError().equals(ResponseDescriptorIF.Error.INCOMPLETE_RESPONSE)) {
            error = SubmissionDescriptorIF.Error.INCOMPLETE_RESPONSE;
        }
        if (cause.getError().equals(ResponseDescriptorIF.Error.INITIALIZATION_ERROR)) {
            error = SubmissionDescriptorIF.Error.INITIALIZATION_ERROR;
        }
        if (cause.getError().equals(ResponseDescriptorIF.Error.INVALID_AMOUNT)) {
            error = SubmissionDescriptorIF.Error.INVALID_AMOUNT;
        }
        if (cause.getError().equals(ResponseDescriptorIF.Error.INVALID_FILE_NAME)) {
            error = SubmissionDescriptorIF.Error.INVALID_FILE_NAME;
        }
        if (cause.getError().equals(ResponseDescriptorIF.Error.INVALID_HEADER)) {
            error = SubmissionDescriptorIF.Error.INVALID_HEADER;
        }
        if (cause.getError().equals(ResponseDescriptorIF.Error.INVALID_RECORD_LENGTH)) {
            error = SubmissionDescriptorIF.Error.INVALID_RECORD_LENGTH;
        }
        if (cause.getError().equals(ResponseDescriptorIF.Error.NO_MORE_ORDERS)) {
            error = SubmissionDescriptorIF.Error.NO_MORE_ORDERS;
        }
        if (cause.getError().equals(ResponseDescriptorIF.Error.REQUEST_ERROR)) {
            error = SubmissionDescriptorIF.Error.REQUEST_ERROR;
        }
    }

    /**
     * Derives the code from a textual name, such as one carried across a boundary where only the
     * string survives.
     */
    public SubmissionException(String name, String message, Throwable cause) {
        super(message, cause);

        // Cleared so that an unrecognized name ends as UNKNOWN_ERROR at the bottom instead of
        // NO_ERROR.
        error = null;

        // If the enum keeps the default toString, the name must equal a constant's name exactly:
        // "FILE_EXISTS" yields FILE_EXISTS, while "file_exists" or a null name matches nothing and
        // ends as UNKNOWN_ERROR.
        if (exceptionNameMatches(SubmissionDescriptorIF.Error.BATCH_NOT_OPEN, name)) {
            error = SubmissionDescriptorIF.Error.BATCH_NOT_OPEN;
        }
        if (exceptionNameMatches(SubmissionDescriptorIF.Error.CONVERSION_ERROR, name)) {
            error = SubmissionDescriptorIF.Error.CONVERSION_ERROR;
        }
        if (exceptionNameMatches(SubmissionDescriptorIF.Error.CREATE_RESPONSE_ERROR, name)) {
            error = SubmissionDescriptorIF.Error.CREATE_RESPONSE_ERROR;
        }
        if (exceptionNameMatches(SubmissionDescriptorIF.Error.DECRYPTION_ERROR, name)) {
            error = SubmissionDescriptorIF.Error.DECRYPTION_ERROR;
        }
        if (exceptionNameMatches(SubmissionDescriptorIF.Error.ENCRYPTION_ERROR, name)) {
            error = SubmissionDescriptorIF.Error.ENCRYPTION_ERROR;
        }
        if (exceptionNameMatches(SubmissionDescriptorIF.Error.FILE_CREATION_FAILURE, name)) {
            error = SubmissionDescriptorIF.Error.FILE_CREATION_FAILURE;
        }
        if (exceptionNameMatches(SubmissionDescriptorIF.Error.FILE_EXISTS, name)) {
            error = SubmissionDescriptorIF.Error.FILE_EXISTS;
        }
        if (exceptionNameMatches(SubmissionDescriptorIF.Error.FILE_NOT_FOUND, name)) {
            error = SubmissionDescriptorIF.Error.FILE_NOT_FOUND;
        }
        if (exceptionNameMatches(SubmissionDescriptorIF.Error.FILE_READ_ERROR, name)) {
            error = SubmissionDescriptorIF.Error.FILE_READ_ERROR;
        }
        if (exceptionNameMatches(SubmissionDescriptorIF.Error.FILE_WRITE_ERROR, name)) {
            error = SubmissionDescriptorIF.Error.FILE_WRITE_ERROR;
        }
        if (exceptionNameMatches(SubmissionDescriptorIF.Error.INITIALIZATION_ERROR, name)) {
            error = SubmissionDescriptorIF.Error.INITIALIZATION_ERROR;
        }
        if (exceptionNameMatches(SubmissionDescriptorIF.Error.INVALID_AMOUNT, name)) {
            error = SubmissionDescriptorIF.Error.INVALID_AMOUNT;
        }
        if (exceptionNameMatches(SubmissionDescriptorIF.Error.INVALID_FILE_NAME, name)) {
            error = SubmissionDescriptorIF.Error.INVALID_FILE_NAME;
        }
        if (exceptionNameMatches(SubmissionDescriptorIF.Error.INVALID_HEADER, name)) {
            error = SubmissionDescriptorIF.Error.INVALID_HEADER;
        }
        if (exceptionNameMatches(SubmissionDescriptorIF.Error.INVALID_RECORD_LENGTH, name)) {
            error = SubmissionDescriptorIF.Error.INVALID_RECORD_LENGTH;
        }
        if (exceptionNameMatches(SubmissionDescriptorIF.Error.INVALID_REQUEST, name)) {
            error = SubmissionDescriptorIF.Error.INVALID_REQUEST;
        }
        if (exceptionNameMatches(SubmissionDescriptorIF.Error.NO_ERROR, name)) {
            error = SubmissionDescriptorIF.Error.NO_ERROR;
        }
        if (exceptionNameMatches(SubmissionDescriptorIF.Error.REQUEST_ERROR, name)) {
            error = SubmissionDescriptorIF.Error.REQUEST_ERROR;
        }

        // Reached with null only when none of the eighteen names above matched.
        if (error == null) {
            error = SubmissionDescriptorIF.Error.UNKNOWN_ERROR;
        }
    }

    /**
     * Same as the three-argument form but with no cause; a null error is stored as is.
     */
    public SubmissionException(SubmissionDescriptorIF.Error error, String message) {
        super(message);
        this.error = error;
    }

    /**
     * @return the error
     */
    public SubmissionDescriptorIF.Error getError() {
        return error;
    }

    /**
     * @param error
     *            the error to set
     */
    public SubmissionDescriptorIF.Error setError(SubmissionDescriptorIF.Error error) {
        // The prior value is returned so a caller can restore it after a temporary change.
        SubmissionDescriptorIF.Error prev = this.error;
        this.error = error;
        return prev;
    }

    private boolean exceptionNameMatches(SubmissionDescriptorIF.Error error, String name) {
        // String.equals is case-sensitive and returns false for a null name, so a null name never
        // matches; error itself must be non-null, since toString is called on it.
        if (error.toString().equals(name)) {
            return true;
        }
        return false;
    }
}
