// A plain stand-in for the payment gateway, which can't be had here (see the class comment).
package gateway;

import com.teltavel.sdk.common.Utils;

/**
 * A plain stand-in for the payment gateway, which can't be had here: builds the batch response
 * file that the gateway returns for a submission, in the layout of
 * $SPECTRUM_HOME/converter/SpectrumBatchResponse.xml.
 * <p>
 * The response has the submission's header record, one approved S record for each S order
 * (the order's own columns 1-60, then ResponseCode "00" and an authorization code), a B batch
 * totals and a T file totals record computed from those orders, and the submission's trailer
 * record. Every record is 120 characters followed by the record delimiter: CR as sent over TCP,
 * where the file ends with the terminator CR CR; LF in the clear text of a PGP response
 * (SFTPRecordDelimiter), with no terminator, which PGPFileConverter adds as it reads.
 */
public class BatchResponse
{
	/** The record delimiter of the response records. */
	public static final String CR = "\r";

	/** The file terminator that follows the last record. */
	public static final String TERMINATOR = "\r\r";

	/** The end of a submission sent over TCP. */
	public static final String SUBMISSION_END = "EOFEOFEOF\r\r";

	/**
	 * The answer to an RFR when no response is waiting: CRs only (an empty response file), as
	 * many as the SDK reads before it looks at the data (MinDataForAnalysis).
	 */
	public static final String NO_RESPONSE = "\r".repeat(121);

	/**
	 * Builds the response file for a submission, as sent over TCP.
	 * @param submission the clear text of the submission: its records, each ended by CR or LF,
	 * optionally followed by EOFEOFEOF CR CR
	 * @return the response file text: records ended by CR, then CR CR
	 */
	public static String build(String submission)
	{
		return build(submission, CR, TERMINATOR);
	}

	/**
	 * Builds the response file for a submission.
	 * @param submission the clear text of the submission, as for build(String)
	 * @param delimiter the record delimiter, CR for TCP, LF for the clear text of a PGP response
	 * @param terminator what follows the last record: CR CR for TCP, "" for a PGP response
	 * @return the response file text
	 */
	public static String build(String submission, String delimiter, String terminator)
	{
		int end = submission.indexOf(SUBMISSION_END);
		if (end >= 0)
			submission = submission.substring(0, end);
		String[] records = submission.split("[\r\n]+");
		StringBuffer orders = new StringBuffer();
		String header = null;
		String trailer = null;
		long count = 0;
		long sales = 0;
		long refunds = 0;
		for (int i = 0; i < records.length; i++)
		{
			String rec = records[i];
			if (rec.startsWith("PID="))
			{
				if (header == null)
					header = rec;
				else
					trailer = rec;
			}
			else if (rec.startsWith("S"))
			{
				count++;
				String columns = OnlineMessages.fit(rec, 60);
				long amount = Long.parseLong(columns.substring(23, 35).trim());
				if ("RF".equals(columns.substring(35, 37)))
					refunds += amount;
				else
					sales += amount;
				orders.append(record(columns + "00" + zeros(count, 6), delimiter));
			}
		}
		String totals = zeros(count, 9) + zeros(sales + refunds, 14) + zeros(sales, 14) + zeros(refunds, 14);
		return record(header, delimiter) + orders + record("B" + totals, delimiter) + record("T" + totals, delimiter)
			+ record(trailer, delimiter) + terminator;
	}

	private static String record(String text, String delimiter)
	{
		return OnlineMessages.fit(text == null ? "" : text, 120) + delimiter;
	}

	private static String zeros(long value, int length)
	{
		return Utils.padLeft(String.valueOf(value), '0', length);
	}
}
