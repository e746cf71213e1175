package com.teltavel.sdk.framework.batch;

import com.teltavel.sdk.converter.ConverterArgs;
import com.teltavel.sdk.converter.ConverterManagerIF;
import com.teltavel.sdk.filer.FileWriterIF;
import com.teltavel.sdk.filer.FilerException;
import com.teltavel.sdk.filer.OrderSeparator;
import com.teltavel.sdk.framework.exceptions.RequestException;
import com.teltavel.sdk.framework.exceptions.SubmissionException;
import com.teltavel.sdk.framework.interfaces.RequestIF;
import com.teltavel.sdk.framework.interfaces.SubmissionDescriptorIF;

import org.apache.log4j.Logger;

/**
 * Used to add an order to a batch. Requests will be added, one at a time, by this
 * class.
 *
 */
public class OrderWriter
	implements OrderWriterIF {

	private FileWriterIF writer = null;
	private ConverterManagerIF converter = null;
	private Logger eCommerceLogger = null;
	private Logger logger = null;
	private int recordSize = 121;
	// The position after the record last written at an explicit position.
	private long nextPosition = -1;
	
	public OrderWriter ( FileWriterIF filer, ConverterManagerIF converter, String timeStampFN, Logger eCommLogger, Logger logger ) {
		this.writer = filer;
		this.converter = converter;
		this.eCommerceLogger = eCommLogger;
		this.logger = logger;
		
		// Records are split at the converter's record length, replacing the 121 default.
		this.recordSize = this.converter.getRecordLength();
	}	
	
	public Amounts addOrder ( RequestIF request, long position, boolean skipTotals, boolean writeEOF, Amounts amounts )
		throws SubmissionException {
	
		// Works on a copy, so the caller's Amounts is never changed; callers must keep the
		// returned value.
		amounts = new Amounts(amounts);
		String payload = request.getRawData();
		ConverterArgs args = null;
		
		try
		{
			// The conversion gives the amounts for the totals, also for raw data.
			args = this.converter.convertRequest(request, false);
			// Raw data is written as it is, and not to the e-commerce log.
			if ( payload == null ) {
				payload = args.getRequest();
				
				if ( eCommerceLogger.isDebugEnabled() ) {
					// The masked conversion runs only when debug is enabled, so the unmasked
					// payload never reaches the e-commerce log.
					String maskedPayload = this.converter.convertRequest(request, true).getMaskedRequest();
					eCommerceLogger.debug ( "["+maskedPayload+"]" );
				}
			}
		}
		catch ( RequestException ex ) {
			// Request errors keep their own message; other failures get a prefixed message below.
			throw makeException(SubmissionDescriptorIF.Error.CONVERSION_ERROR, ex.getMessage(), ex);
		}
		catch ( Exception ce ) {
			throw makeException(SubmissionDescriptorIF.Error.CONVERSION_ERROR, "The request could not be converted, error="+ce.getMessage(), ce);
		}

		// Update the total order count and monetary values.
		if (position == -1 && !skipTotals )
			updateTotals ( amounts, request.getType(), amounts.orders, args );

		// Find out how many orders we are adding to the file.
		String [] records = splitOrderPayload ( payload );

		// Head to the end of the file.
		int recordsWritten = 0;
		try
		{
			// A failed seek is ignored and writing continues from the current position.
			writer.seekToEnd();
		} catch (FilerException ex) {
			// Ignored; writing continues at the current position.
		}

		// Write the order and continue processing. At an explicit position each record goes after
		// the one before it.
		for (int i = 0; i < records.length; i++) {			
			boolean successful = writeRecord(records[i], position, writeEOF );
			if ( position != -1 )
				position = nextPosition;
			// Only records the writer reports as written are counted in the separator and in the
			// record total.
			if ( successful ) {
				recordsWritten++;
				amounts.records++;
			}
		}
		
		// Update the header with the new information.
		try
		{
			OrderSeparator sep = new OrderSeparator();
			if (skipTotals) {
				// Type "Sp" carries the order count unchanged; otherwise the count includes this
				// order. For example, orders 4 gives 5 in the separator. amounts.orders itself is
				// never incremented here, so the caller must advance it.
				sep.setType( "Sp" );
				sep.setOrderCount( amounts.orders );
			} else {
				sep.setOrderCount( amounts.orders + 1 );
			}
			// Size is this order's written records; it is 0 for an empty payload.
			sep.setSize( recordsWritten);
			sep.setRecordCount( amounts.records );
			sep.setTotalRefunds( amounts.refunds );
			sep.setTotalSales( amounts.sales );
			sep.setTotals( amounts.totals );						
			writer.writeRecord((sep.toString()).getBytes(), false );
		}
		catch (FilerException ex) {
			// A failed header write aborts with an exception, even though the records above may
			// already be on disk.
			throw new SubmissionException(ex, "Failed to update the header.");
		}
		
		return amounts;
	}

	/**
	 * Write a record to the file. If the position is -1, it is written at the current
	 * file position. Otherwise the writer seeks to the position, writes the record and
	 * then returns to its original position; nextPosition is then the position after the record.
	 * @param payload	The record data to write.
	 * @param position	Any record position, or -1.
	 * @param writeEOFRecords Unused.
	 * @return	True if the record was successfully added, False otherwise.
	 * @throws SubmissionException
	 */
	private boolean writeRecord ( String payload, long position, boolean writeEOFRecords ) 
		throws SubmissionException {
		
		try {
			boolean recordWritten = false;
			long original = 0;
			
			// Remember where we are before moving to the requested position.
			if ( position != -1 ) {
				// The original position is saved so the writer can return there after writing at
				// an explicit position.
				original = writer.getPosition();
				writer.seek(position);
			}
					
			// getBytes uses the platform default charset.
			recordWritten = writer.writeRecord(payload.getBytes());
			if ( position != -1 )
				nextPosition = writer.getPosition();
			
			// Reset the file back to its original position
			if ( position != -1 && original != position )
				writer.seek(original);
				
			return recordWritten;
		}
		catch ( FilerException fe ) {
			throw new SubmissionException(fe);
		}
	}

	/**
	 * Update the current total of the batch with data from the request.
	 * @param amounts	The totals to update.
	 * @param requestType	The type of the request being applied.
	 * @param originalOrders	The original order count before the update.
	 * @param args	The return data from the converter, contains order totals and type.
	 */
	private void updateTotals ( Amounts amounts, String requestType, long originalOrders, ConverterArgs args )
		throws SubmissionException	{

		// Every amount adds to totals; only Refund and Sales types also add to their own totals.
		amounts.totals += args.getLongData();

		if ( args.getOrderType().equals(ConverterArgs.AmtType.Refund) )
			amounts.refunds += args.getLongData();
		else if ( args.getOrderType().equals(ConverterArgs.AmtType.Sales) )
			amounts.sales += args.getLongData();

		StringBuffer buffer = new StringBuffer("Added a new Request named \"");
		buffer.append(requestType);
		// Log lines after the first are separated by carriage returns.
		buffer.append("\" to the submission file.\nCurrent Totals:\r    Total Orders: ");
		// Reported as originalOrders+1 to include the order being added.
		buffer.append(originalOrders+1);
		buffer.append("\r    Total Records: ");
		buffer.append(amounts.records);
		buffer.append("\r    Total Amount: ");
		buffer.append(amounts.totals);
		buffer.append("\r    Total Sales Amount: ");
		buffer.append(amounts.sales);
		buffer.append("\r    Total Refund Amount: ");
		buffer.append(amounts.refunds);
		logger.debug(buffer.toString());

	}
	
	/**
	 * Splits a record-length order up into records of length recordSize.
	 * @param order	The order to split.
	 * @return	Split up payload.
	 * @throws SubmissionException
	 */
	private String [] splitOrderPayload ( String order ) 
		throws SubmissionException {
		
		// A partial last record is counted, so the length check below refuses it. With recordSize
		// 121, a payload of 242 characters gives 2 records, and one of 250 or 100 characters is
		// refused.
		int recordCount = (order.length() + recordSize - 1) / recordSize;		
		String [] records = new String[recordCount];

		for ( int i = 0; i < recordCount; i++ ) {
			if ( order.length() < recordSize )
				throw makeException ( SubmissionDescriptorIF.Error.INVALID_RECORD_LENGTH, "A record in the payload is of an incorrect length.", false );

			records[i] = order.substring(0,recordSize);
			if ( recordSize < order.length() )
				order = order.substring(recordSize);
		}
		return records;
	}

	
	/**
	 * Make a new submission exception with the error message provided. Log the message for later review.
	 * @param error	The error code.
	 * @param message A description of the error.
	 * @param debug	True to log at debug level, False to log as an error.
	 * @return	A submission exception with the specified data.
	 */
	private SubmissionException makeException ( SubmissionDescriptorIF.Error error, String message, boolean debug ) 
	{
		// When debug is true the message is logged at debug level instead of error.
		if (debug)
			logger.debug(message);
		else
			logger.error(message);

		return new SubmissionException(error, message);
	}

	
	/**
	 * Make exception from the error and cause provided. Will log the error for later review.
	 * @param error	The error code.
	 * @param message	A message to associate with the error.
	 * @param cause	The underlying cause of the error.
	 * @return	A SubmissionException with the specified data.
	 */
	private SubmissionException makeException ( SubmissionDescriptorIF.Error error, String message, Throwable cause ) {
		logger.error(message, cause);						
		return new SubmissionException(error, message, cause);
	}	
	
	
		
}
