/*
 * Writes encrypted record files with FileWriter into a temporary folder and reads them back. The
 * first test writes records one at a time with OrderSeparator records between them, then walks the
 * file with FileReader forwards, from its end and backwards, checking where orders are complete.
 * The second test feeds a received stream in 100-character pieces and checks that
 * ResponseDescriptor splits the resulting file into two orders with totals. Writer and reader
 * share the password "secret" and the one DispatcherFactory field.
 */
package com.teltavel.sdk.filer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.teltavel.sdk.comm.CommIF;
import com.teltavel.sdk.framework.batch.ResponseDescriptor;
import com.teltavel.sdk.framework.factory.DispatcherFactory;
import com.teltavel.sdk.framework.interfaces.NetMode;
import com.teltavel.sdk.framework.interfaces.ResponseIF;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Encrypted record files written by FileWriter (records given, or a received stream), read back
 * by FileReader and ResponseDescriptor.
 */
public class FileWriterReaderTest
{
	/**
	 * Each test gets a fresh root directory that is deleted after the test, so file names may
	 * repeat across tests.
	 */
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private DispatcherFactory factory = new DispatcherFactory();

	/**
	 * Pads to 120 characters and adds a carriage return, giving the 121-byte records that the
	 * headers declare; for example "MMEMO" becomes 5 characters, 115 spaces and "\r". Longer text
	 * is not cut, because %-120s only pads.
	 */
	private static String rec(String text)
	{
		return String.format("%-120s\r", text);
	}

	/**
	 * Arguments go to the setters in order: record count, order count, size and totals. The
	 * separator is returned as its toString bytes and is written with the false flag, apart from
	 * the data records.
	 */
	private static byte[] sep(String type, long records, long orders, long size, long totals)
	{
		OrderSeparator sep = new OrderSeparator();
		sep.setType(type);
		sep.setRecordCount(records);
		sep.setOrderCount(orders);
		sep.setSize(size);
		sep.setTotals(totals);
		return sep.toString().getBytes();
	}

	@Test
	public void recordsAndSeparatorsReadBackForwardsAndBackwards() throws Exception
	{
		File file = new File(temp.getRoot(), "batch.aes");
		FileHeader header = new FileHeader();
		header.setFileType("Batch");
		header.setFormatName("Response");
		header.setRecordDelimiter("\r");
		// 121 is the 120 padded characters plus the one-character "\r" delimiter that rec appends.
		header.setLineLength(121);
		FileWriterIF writer = new FileWriter(CommIF.Module.TCP_BATCH, NetMode.INTRANET, factory);
		writer.createFile(file.getPath(), "secret", header);
		String[] data = { rec("PID=123456 HDR BATCH001"), rec("SORDER1"), rec("MMEMO"), rec("SORDER2"), rec("PID=123456 END") };
		writer.writeRecord(data[0].getBytes());
		// The separator values track the records written so far; the last one, sep("Sp", 5, 2, 1,
		// 300), gives the 5 records and 2 orders that the reader reports.
		writer.writeRecord(sep("Sp", 1, 0, 1, 0), false);
		writer.writeRecord(data[1].getBytes());
		writer.writeRecord(sep("Or", 2, 1, 1, 100), false);
		writer.writeRecord(data[2].getBytes());
		writer.writeRecord(data[3].getBytes());
		writer.writeRecord(sep("Or", 4, 2, 2, 300), false);
		writer.writeRecord(data[4].getBytes());
		writer.writeRecord(sep("Sp", 5, 2, 1, 300), false);
		writer.close();
		// A second close is expected to return without throwing.
		writer.close();

		// Opened with the same password and the batch name "BATCH001", which the first record
		// carries.
		FileReaderIF reader = new FileReader(file, "secret", "BATCH001", factory);
		assertEquals("Batch", reader.getFileHeader().getFileType());
		assertEquals("\r", reader.getFileHeader().getRecordDelimiter());
		assertNull(reader.getFileHeader().getFieldDelimiter());
		assertEquals(2, reader.getOrderCount());
		assertEquals(5, reader.getRecordCount());
		// True exactly for the records that a separator follows in the file; MMEMO at index 2 is
		// the only one without.
		boolean[] complete = { true, true, false, true, true };
		for (int i = 0; i < data.length; i++)
		{
			assertTrue(reader.hasNextRecord());
			assertEquals(data[i], new String(reader.getNextRecord()));
			assertEquals(complete[i], reader.isOrderComplete());
		}
		// After the last record, the current separator is the final one written, with totals 300.
		assertEquals(300, reader.getOrderSeparator().getTotals());
		assertTrue(reader.isEOF());
		assertFalse(reader.hasNextRecord());
		assertNull(reader.getNextRecord());
		// Yields data[3] although only one data record follows it, so the position counted from
		// the end includes separator records.
		assertEquals(data[3], new String(reader.getRecordFromEnd(4)));

		// Skipping one record past the last one places the reader so that the backward loop starts
		// with data[4].
		reader.skipToLastRecord();
		reader.skipRecords(1);
		for (int i = data.length - 1; i >= 0; i--)
			assertEquals(data[i], new String(reader.getPreviousRecord()));
		// Reading back past the first record gives null and leaves the first separator written,
		// sep("Sp", 1, 0, 1, 0), current.
		assertNull(reader.getPreviousRecord());
		assertEquals("Sp", reader.getOrderSeparator().getType());
		assertEquals(0, reader.getOrderSeparator().getOrderCount());
		// After a reset, the first record read with true reports its order as not complete, unlike
		// the plain forward read above.
		reader.resetReader();
		assertArrayEquals(data[0].getBytes(), reader.getNextRecord(true));
		assertFalse(reader.isOrderComplete());
		reader.close();

		try
		{
			// Parsing a data record as a separator must fail with INVALID_ORDER_SEPARATOR.
			new OrderSeparator(data[1]);
			fail("a data record is no separator");
		}
		catch (FilerException ex)
		{
			assertEquals(FilerIF.Error.INVALID_ORDER_SEPARATOR, ex.getError());
		}
	}

	@Test
	public void receivedStreamIsSplitIntoOrders() throws Exception
	{
		File file = new File(temp.getRoot(), "rec.response");
		FileHeader header = new FileHeader();
		// This header sets no file type or format name; the response type "Response" checked below
		// must therefore come from the stream itself.
		header.setBatchClosed(false);
		header.setLineLength(121);
		FileWriterIF writer = new FileWriter(CommIF.Module.TCP_BATCH, NetMode.INTRANET, factory);
		writer.createFile(file, "secret", header);
		// Six 121-character records plus a final "\r" make 727 characters. The detail records
		// carry amounts 1000 and 250, which later add up to 1250.
		String stream = rec("PID=123456 HDR BATCH001") + rec(String.format("S%-22s%012dAU", "ORDER1", 1000)) + rec("MMEMO")
			+ rec(String.format("S%-22s%012dRF", "ORDER2", 250)) + rec("T000000002000000000012500000000001000000000000250")
			+ rec("PID=123456 END") + "\r";
		// Pieces of any size, and an empty one while the sender is quiet.
		for (int i = 0; i < stream.length(); i += 100)
		{
			// With 727 characters the loop writes 8 pieces, the last one 27 characters long; end
			// of file must stay false until the piece holding the end record is written.
			assertFalse(writer.isEOF());
			writer.writeRecord(stream.substring(i, Math.min(i + 100, stream.length())).getBytes());
			// An empty write between pieces has to be accepted without changing the writer's
			// state.
			writer.writeRecord(new byte[0]);
		}
		assertTrue(writer.isEOF());
		writer.close();
		assertEquals("Response", writer.getResponseType());
		// Two orders arrived, so the file is not empty of data.
		assertFalse(writer.hasNoData());

		// Reopens the finished file with the same password and module.
		ResponseDescriptor rd = new ResponseDescriptor(file, "secret", CommIF.Module.TCP_BATCH);
		assertEquals("Response", rd.getResponseType());
		assertEquals(2, rd.getOrderCount());
		assertEquals("BATCH001", rd.getName());
		ResponseIF first = rd.getNextOrder();
		assertEquals("ORDER1", first.getField("MerchantOrderNumber"));
		assertEquals("ORDER2", rd.getNextOrder().getField("MerchantOrderNumber"));
		// Null after both orders have been read.
		assertNull(rd.getNextOrder());
		// 1000 + 250 = 1250.
		assertEquals(1250, rd.getTotals().getLongField("FileAmountTotal"));
		rd.close();
	}
}
