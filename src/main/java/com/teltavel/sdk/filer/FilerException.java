package com.teltavel.sdk.filer;

/**
 * Checked exception of the file layer. It carries a FilerIF.Error code along with its message and
 * cause.
 */
public class FilerException extends Exception
{
	static final long serialVersionUID = -5403364216738155287L;

	private FilerIF.Error error = FilerIF.Error.NO_ERROR;

	public FilerException(FilerIF.Error error, String message)
	{
		super(message);
		this.error = error;
	}

	public FilerException(FilerIF.Error error, String message, Throwable cause)
	{
		super(message, cause);
		this.error = error;
	}

	/**
	 * @return the error code
	 */
	public FilerIF.Error getError()
	{
		return error;
	}

	/**
	 * Compared with a FilerIF.Error, this tells whether the exception carries that code, which is
	 * how SubmissionException maps a filer error. Any other object is compared by identity.
	 */
	public boolean equals(Object o)
	{
		if (o instanceof FilerIF.Error)
			return error.equals(o);
		return super.equals(o);
	}
}
