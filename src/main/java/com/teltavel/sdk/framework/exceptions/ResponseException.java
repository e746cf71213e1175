package com.teltavel.sdk.framework.exceptions;

import com.teltavel.sdk.framework.interfaces.ResponseIF;

/**
 * Checked exception that carries a ResponseIF.Error code along with its message and cause. It is
 * raised while a response is built or one of its fields is read.
 */
public class ResponseException extends Exception {

    /**
     * Keep this fixed so serialized instances stay compatible with the class as it changes.
     */
    static final long serialVersionUID = -2920406311577489425L;

    /**
     * Default for any constructor that does not assign its own value.
     */
    ResponseIF.Error error = ResponseIF.Error.NO_ERROR;

    public ResponseException(ResponseIF.Error error, String message) {
        super(message);
        this.error = error;
    }

    public ResponseException(ResponseIF.Error error, String message, Throwable cause) {
        super(message, cause);
        this.error = error;
    }

    /**
     * @return the error
     */
    public ResponseIF.Error getError() {
        return error;
    }
}
