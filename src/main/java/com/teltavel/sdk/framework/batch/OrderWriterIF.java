package com.teltavel.sdk.framework.batch;

import com.teltavel.sdk.framework.exceptions.SubmissionException;
import com.teltavel.sdk.framework.interfaces.RequestIF;

/**
 * Adds orders to a batch file.
 */
public interface OrderWriterIF
{
	/**
	 * Writes a request as records followed by an order separator.
	 * @param request the request
	 * @param position -1 to write at the end, or the byte offset to write the records at
	 * @param skipTotals true for a special record such as the header or trailer: its separator
	 * is an "Sp" one and the totals do not change
	 * @param writeEOF unused
	 * @param amounts the totals so far; they are not changed
	 * @return the new totals; the caller counts the order
	 * @throws SubmissionException if the request cannot be converted or written
	 */
	public Amounts addOrder(RequestIF request, long position, boolean skipTotals, boolean writeEOF, Amounts amounts)
		throws SubmissionException;
}
