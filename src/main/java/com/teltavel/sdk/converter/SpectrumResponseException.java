/*
 * Exception that pairs a SpectrumResponse.Error code with its message and optional cause; the
 * converters read the code with getError to pick a converter error code.
 */
package com.teltavel.sdk.converter;

public class SpectrumResponseException
    extends Exception {

	static final long serialVersionUID = 1180719422558445014L;

    /**
     * Package-private, so code in the same package can read or set it directly as well as through
     * the accessors.
     */
    SpectrumResponse.Error error = null;
    
    
    public SpectrumResponseException(SpectrumResponse.Error error, String text, Throwable t) {
        super(text, t);
        this.error = error;
    }

    public SpectrumResponseException(SpectrumResponse.Error error, String text) {
        super(text);
        this.error = error;
    }

    /**
     * Replaces the code and returns the one it replaced.
     */
    public SpectrumResponse.Error setError(SpectrumResponse.Error error) {
        SpectrumResponse.Error old = this.error;
        this.error = error;
        return old;
    }

    public SpectrumResponse.Error getError() {
        return this.error;
    }


}
