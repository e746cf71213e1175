/*
 * Copies the records of a password-protected batch file into a new batch file created with the
 * same password, and inserts separator records that mark order groups and header or trailer
 * boundaries. main checks the arguments and paths and builds the output header from the
 * converter's "Response" attributes. It then reads records until the reader returns null,
 * classifying each one by its leading text. The flags sepWritten, mRecord and headerWritten and
 * the counters count, orders and size carry state from one loop pass to the next. Totals parsed
 * from a "T" record feed writeTrailerSeparator when a later "PID" record arrives.
 */
package com.teltavel.sdk.batchconverter;

import com.teltavel.sdk.comm.CommIF;
import com.teltavel.sdk.common.FileName;
import com.teltavel.sdk.configurator.Configurator;
import com.teltavel.sdk.converter.ConverterArgs;
import com.teltavel.sdk.converter.ConverterManagerIF;
import com.teltavel.sdk.filer.FileHeader;
import com.teltavel.sdk.filer.FileWriter;
import com.teltavel.sdk.filer.FileWriterIF;
import com.teltavel.sdk.filer.OrderSeparator;
import com.teltavel.sdk.framework.batch.Amounts;
import com.teltavel.sdk.framework.factory.DispatcherFactory;
import com.teltavel.sdk.framework.factory.DispatcherFactoryIF;
import com.teltavel.sdk.framework.interfaces.NetMode;
import com.teltavel.sdk.framework.interfaces.ResponseIF;

import java.io.File;

public class ConvertBatch 
{
	public static void main(String[] args) throws Exception
	{
		@SuppressWarnings("unused")
		Configurator config = Configurator.getInstance();
		String input_file;
		String output_file;
		String password;
		// Fewer than three arguments prints the usage text and returns before any file is touched;
		// arguments past the third are ignored.
		if(args.length < 3)
		{
			printError("Not enough args");
			return;
		}
		input_file = args[0];
		output_file = args[1];
		password = args[2];
		
		// The eight-character limit applies to the name that FileName.getName extracts from the
		// output path, not to the whole path.
		if(FileName.getName(output_file).length() > 8)
		{
			System.out.println("ERROR: The output file name can't be longer than 8 characters.");
			return;
		}
		
		File ofile = new File(output_file);
		if(ofile.exists())
		{
			System.out.println("ERROR: The output file already exists. Choose another filename.");
			return;
		}
		
		File file = new File(input_file);
		if(!file.exists())
		{
			System.out.println("ERROR: The input file does not exist.");
			return;
		}
		
		DispatcherFactoryIF factory = new DispatcherFactory();
		OutgoingFileIF reader = new OutgoingFile(input_file, password);
		FileWriterIF writer = new FileWriter(CommIF.Module.TCP_BATCH, NetMode.INTRANET, factory);
		ConverterManagerIF converter = factory.makeConverterMgr(CommIF.Module.TCP_BATCH, NetMode.INTRANET);
		
		ConverterArgs convArgs = converter.getResponseAttr("Response", CommIF.Module.TCP_BATCH);
		FileHeader fileHeader = new FileHeader();
		fileHeader.setBatchClosed(false);
		fileHeader.setRecordDelimiter(convArgs.getRecordDelimiter());
		fileHeader.setFileType("Batch");
		fileHeader.setFormatName(convArgs.getFormat());
		fileHeader.setFieldDelimiter(convArgs.getFieldDelimiter());
		fileHeader.setLineLength(convArgs.getIntData());
		
		writer.createFile(output_file, password, fileHeader);
		
		try
		{
			// count is every record the writer accepted, orders counts "Or" separators, and size
			// counts records since the last separator; separator records add to none of them.
			byte[] record = null;
			Amounts amounts = null;
			
			boolean mRecord = false;
			boolean sepWritten = true;
			boolean headerWritten = false;
			String prevRecord = null;
			long count =0; 
			long orders = 0;
			long size = 0;
			
			// Trace for the records PID, M, S, M, T: PID is followed by Sp(count 1, orders 0, size
			// 1). M and S add no separator, because an S after an M stays in the same order. The
			// second M first writes Or(3, 1, 2). T writes Or(4, 2, 1), then itself, then Sp(5, 2,
			// 1).
			while((record = reader.getNextRecord()) != null)
			{
				String rec = new String(record);
				
				if(rec.startsWith("PID") || rec.startsWith("T") || rec.startsWith("B"))
				{	
					if(rec.startsWith("T"))
					{
						amounts = getTotals(rec, converter, factory);
					}
					
					// A group that ended without a separator is closed here with an "Or"
					// separator, and orders is pre-incremented to number it.
					if(!sepWritten)
					{
						size = writeSeparator(count, ++orders, size, "Or", writer);
					}
					
					if(writer.writeRecord(record))
					{
						count++;
						size++;
					}
					
					// Only a "PID" that follows an earlier PID, T or B record gets the trailer
					// separator, and its totals come from the last T record parsed.
					if(headerWritten && rec.startsWith("PID"))
					{
						// Write single trailer separator record
						writeTrailerSeparator(prevRecord, count, amounts, writer);
					}
					else
					{
						size = writeSeparator(count,orders, size, "Sp", writer);
					}
					sepWritten = true;
					mRecord = false;
					headerWritten = true;
				}
				else if(rec.startsWith("M"))
				{	
					if(!sepWritten)
					{
						size = writeSeparator(count,++orders, size, "Or", writer);
					}
					
					if(writer.writeRecord(record))
					{
						count++;
						size++;
					}
					mRecord = true;
					sepWritten = false;
				}
				else if(rec.startsWith("S"))
				{	
					// An S record straight after an M gets no separator, so an M and its following
					// S records form one order.
					if(!sepWritten && !mRecord)
					{
						size = writeSeparator(count,++orders, size, "Or", writer);
					}
					
					if(writer.writeRecord(record))
					{
						count++;
						size++;
					}
					mRecord = false;
					sepWritten = false;
				}
				else 
				{
					// Records with any other prefix get no separator of their own but leave
					// sepWritten false, so the next PID, T, B, M or S record starts with an "Or"
					// separator.
					if(writer.writeRecord(record))
					{
						count++;
						size++;
					}
					mRecord = false;
					sepWritten = false;
				}
				prevRecord = rec;
			}
		}
		catch(Exception ex)
		{
			// Failures inside the loop are printed and not rethrown; the finally block still
			// closes both reader and writer, which keeps whatever was already written.
			ex.printStackTrace();
		}
		finally
		{
			reader.close();
			writer.close();
		}
	}
	
	/**
	 * Parses the trailer through the "Response" format with a carriage-return delimiter and copies
	 * its order count, amount total, sales and refunds into a new Amounts.
	 */
	private static Amounts getTotals(String record, ConverterManagerIF converter, DispatcherFactoryIF factory) throws Exception
	{
		ConverterArgs args = converter.convertResponse(record, "Response", "\r");
		
		ResponseIF trailer = factory.makeResponse(args.getRespDoc(), record, null, args.getDuplicateFields());
		
		Amounts amounts = new Amounts();
		amounts.orders = trailer.getLongField("FileOrderCount");
		amounts.totals = trailer.getLongField("FileAmountTotal");
		amounts.sales = trailer.getLongField("FileAmountSales");
		amounts.refunds = trailer.getLongField("FileAmountRefunds");
		
		return amounts;
	}
	
	/**
	 * Always returns 0, and callers store that in size so the per-group record count restarts
	 * after every separator.
	 */
	private static long writeSeparator(long count, long orders, long size, String type, FileWriterIF writer) throws Exception
	{
		OrderSeparator sep = new OrderSeparator();
		sep.setRecordCount(count);
		sep.setOrderCount(orders);
		sep.setSize(size);
		sep.setType(type);
		writer.writeRecord(sep.toString().getBytes(), false);
		return 0;
	}
	
	/**
	 * The order count and money totals come from the parsed trailer rather than the running
	 * counters, size is fixed at 1, and the caller's size is left unchanged.
	 */
	private static void writeTrailerSeparator(String record, long count, Amounts amounts, FileWriterIF writer) throws Exception
	{	
		OrderSeparator sep = new OrderSeparator();
		sep.setRecordCount(count);
		sep.setSize(1);
		sep.setOrderCount(amounts.orders);
		sep.setTotalRefunds(amounts.refunds);
		sep.setTotals(amounts.totals);
		sep.setTotalSales(amounts.sales);
		sep.setType("Sp");
		writer.writeRecord(sep.toString().getBytes(), false);
	}
	
	private static void printError(String error)
	{
		System.out.println();
		System.out.println("Error: "+error);
		System.out.println("Syntax: ConvertBatch inputfile outputfile password");
	}
}
