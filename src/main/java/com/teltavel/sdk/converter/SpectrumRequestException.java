/*
 * Exception that carries a SpectrumRequest.Error code beside its message and optional cause; the
 * converters read the code with getError to choose a converter error.
 */
package com.teltavel.sdk.converter;

public class SpectrumRequestException extends Exception {

	static final long serialVersionUID = 3568128989884483763L;

	private SpectrumRequest.Error error = null;

    /**
     * Leaves the code null, so converters comparing it fall through to their last branch.
     */
    public SpectrumRequestException() {}

    public SpectrumRequestException(SpectrumRequest.Error error, String text) {
        super(text);
        this.error = error;
    }


    public SpectrumRequestException(SpectrumRequest.Error error, String text, Throwable thrwbl) {
        super(text, thrwbl);
        this.error = error;
    }


    /**
     * Replaces the error code and returns the previous one, which may be null.
     */
    public SpectrumRequest.Error setError(SpectrumRequest.Error error) {
        SpectrumRequest.Error old = this.error;
        this.error = error;
        return old;
    }

    public SpectrumRequest.Error getError() {
        return this.error;
    }
}
