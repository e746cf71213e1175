package com.teltavel.sdk.converter;

/**
 * Checked exception of the converters. It carries a ConverterIF.Error code.
 */
public class ConverterException extends Exception {

	static final long serialVersionUID = -6214783020947466912L;

	private ConverterIF.Error error = null;

	public ConverterException(ConverterIF.Error error, String text) {
		super(text);
		this.error = error;
	}

	public ConverterException(ConverterIF.Error error, String text, Throwable thrwbl) {
		super(text, thrwbl);
		this.error = error;
	}

	/**
	 * @return the error code
	 */
	public ConverterIF.Error getError() {
		return this.error;
	}
}
