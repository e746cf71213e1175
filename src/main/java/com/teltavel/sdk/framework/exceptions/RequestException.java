package com.teltavel.sdk.framework.exceptions;

import com.teltavel.sdk.framework.interfaces.RequestIF;

/**
 * Checked exception that carries a RequestIF.Error code along with its message and cause. It is
 * raised while a request template is loaded, filled in or validated.
 */
public class RequestException extends Exception {

    /**
     * Keep this fixed so serialized instances stay compatible with the class as it changes.
     */
    static final long serialVersionUID = 4177345925617208347L;

    /**
     * Default for any constructor that does not assign its own value.
     */
    RequestIF.Error error = RequestIF.Error.NO_ERROR;

    public RequestException(RequestIF.Error error, String message) {
        super(message);
        this.error = error;
    }

    /**
     * The cause may be null.
     */
    public RequestException(RequestIF.Error error, String message, Throwable cause) {
        super(message, cause);
        this.error = error;
    }

    /**
     * Used where no error code is known, for example when the request document cannot be
     * loaded. The error is INTERNAL_ERROR, the same fallback RequestIF.Error.getError uses.
     */
    public RequestException(String message, Throwable cause) {
        super(message, cause);
        this.error = RequestIF.Error.INTERNAL_ERROR;
    }

    /**
     * @return the error
     */
    public RequestIF.Error getError() {
        return error;
    }
}
