/*
 * Builds an encrypted batch file in the older record layout and checks three things about it.
 * OutgoingFile reads it back record by record and decrypts it whole, and a wrong password fails.
 * ConvertBatch turns it into a file that ResponseDescriptor and FileReader read with order
 * separators. writeLegacyFile supplies the input for both tests, and the second test checks the
 * errors ConvertBatch prints for bad arguments instead of writing output.
 */
package com.teltavel.sdk.batchconverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.teltavel.sdk.comm.CommIF;
import com.teltavel.sdk.filer.FileReader;
import com.teltavel.sdk.filer.OrderSeparator;
import com.teltavel.sdk.framework.batch.ResponseDescriptor;
import com.teltavel.sdk.framework.exceptions.SubmissionException;
import com.teltavel.sdk.framework.interfaces.ResponseIF;
import com.teltavel.sdk.framework.interfaces.SubmissionDescriptorIF;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A batch file of the older format, written here as AESFilerLegacy documents it, read by
 * OutgoingFile and converted by ConvertBatch into a batch file with order separators.
 */
public class ConvertBatchTest
{
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/**
	 * Five records, each padded to 120 characters and ended by a carriage return, 121 characters
	 * in all; the two S records are the orders, ORDER1 for 1000 and ORDER2 for 250.
	 */
	private static final String[] RECORDS = {
		String.format("%-120s\r", "PID=123456 HDR BATCH001"),
		String.format("%-120s\r", String.format("S%-22s%012dAU", "ORDER1", 1000)),
		String.format("%-120s\r", String.format("S%-22s%012dRF", "ORDER2", 250)),
		String.format("%-120s\r", "T000000002000000000012500000000001000000000000250"),
		String.format("%-120s\r", "PID=123456 END") };

	/**
	 * Each record: a 16 byte IV and the AES/CBC/PKCS5 cipher text under the first 16 bytes of
	 * SHA-256 of the password; then a clear end record filled to the record size.
	 */
	private File writeLegacyFile(String password) throws Exception
	{
		// Only the first 16 of the 32 digest bytes become the key, as the SecretKeySpec below
		// takes offset 0 and length 16.
		byte[] key = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (String record : RECORDS)
		{
			byte[] iv = new byte[16]; // a fixed IV, so that the wrong password below fails every time
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, 0, 16, "AES"), new IvParameterSpec(iv));
			out.write(iv);
			// A 121-byte record pads to 128 bytes of cipher text, so each record takes 16 + 128 =
			// 144 bytes, the size the end record is filled to.
			out.write(cipher.doFinal(record.getBytes()));
		}
		out.write(String.format("%-144s", "EOFEOFEOF").getBytes());
		File file = new File(temp.getRoot(), "legacy.bat");
		Files.write(file.toPath(), out.toByteArray());
		return file;
	}

	@Test
	public void legacyBatchIsReadAndConverted() throws Exception
	{
		File legacy = writeLegacyFile("secret");
		OutgoingFileIF reader = new OutgoingFile(legacy.getPath(), "secret");
		for (String record : RECORDS)
			assertEquals(record, new String(reader.getNextRecord()));
		// After the five records the clear end record is still ahead: hasNextRecord reports true,
		// yet getNextRecord returns null for it.
		assertTrue(reader.hasNextRecord());
		assertNull(reader.getNextRecord());
		reader.close();

		// decrypted whole: each record and a new line, up to the end record
		File clear = new File(temp.getRoot(), "legacy.txt");
		new OutgoingFile(legacy.getPath(), "secret").decryptFile(clear);
		// The records keep their own carriage return, so each line of the clear file ends in a
		// carriage return and a new line.
		assertEquals(String.join("\n", RECORDS) + "\n", Files.readString(clear.toPath()));

		// Construction with the wrong password does not throw; the error is expected only at the
		// first read.
		OutgoingFileIF wrong = new OutgoingFile(legacy.getPath(), "wrong");
		try
		{
			wrong.getNextRecord();
			fail("a wrong password must fail");
		}
		catch (SubmissionException ex)
		{
			assertEquals(SubmissionDescriptorIF.Error.DECRYPTION_ERROR, ex.getError());
		}
		wrong.close();

		// BATCH001 has eight characters, the most ConvertBatch accepts.
		File converted = new File(temp.getRoot(), "BATCH001");
		ConvertBatch.main(new String[] { legacy.getPath(), converted.getPath(), "secret" });
		ResponseDescriptor rd = new ResponseDescriptor(converted, "secret", CommIF.Module.TCP_BATCH);
		assertEquals("Batch", rd.getResponseType());
		// The two S records give the count of 2, and their amounts give the totals checked below,
		// 1000 + 250 = 1250.
		assertEquals(2, rd.getOrderCount());
		assertEquals("BATCH001", rd.getName());
		assertEquals("ORDER1", rd.getNextOrder().getField("MerchantOrderNumber"));
		assertEquals("ORDER2", rd.getNextOrder().getField("MerchantOrderNumber"));
		// After the second order getNextOrder returns null, yet getLastOrder still reaches ORDER2
		// afterwards.
		assertNull(rd.getNextOrder());
		ResponseIF totals = rd.getTotals();
		assertEquals(1250, totals.getLongField("FileAmountTotal"));
		assertEquals("ORDER2", rd.getLastOrder().getField("MerchantOrderNumber"));
		rd.close();

		// "Sp" after the header and the T record; the trailer's carries the T record's totals
		FileReader file = new FileReader(converted.getPath(), "secret", null);
		assertFalse(file.getFileHeader().isBatchClosed());
		file.getNextRecord();
		assertEquals("Sp", file.getOrderSeparator().getType());
		assertEquals("Sp", new OrderSeparator(new String(file.getRecordFromEnd(3))).getType());
		OrderSeparator trailer = new OrderSeparator(new String(file.getRecordFromEnd(1)));
		assertEquals("Sp", trailer.getType());
		// The trailer counts all five records of the legacy file and its two orders.
		assertEquals(5, trailer.getRecordCount());
		assertEquals(2, trailer.getOrderCount());
		assertEquals(1250, trailer.getTotals());
		assertEquals(totals.getLongField("FileAmountSales"), trailer.getTotalSales());
		assertEquals(totals.getLongField("FileAmountRefunds"), trailer.getTotalRefunds());
		file.close();
	}

	@Test
	public void convertBatchRefusesBadFileNames() throws Exception
	{
		File legacy = writeLegacyFile("secret");
		File existing = temp.newFile("EXISTS");
		File missing = new File(temp.getRoot(), "MISSING");
		// Each argument line has one fault: a nine-character output name, an output file that
		// already exists, or an input file that does not exist.
		String[][] lines = { { legacy.getPath(), new File(temp.getRoot(), "NINECHARS").getPath(), "secret" },
				{ legacy.getPath(), existing.getPath(), "secret" },
				{ missing.getPath(), new File(temp.getRoot(), "OUT").getPath(), "secret" } };
		String[] errors = { "ERROR: The output file name can't be longer than 8 characters.",
				"ERROR: The output file already exists. Choose another filename.",
				"ERROR: The input file does not exist." };
		PrintStream stdout = System.out;
		try
		{
			for (int i = 0; i < lines.length; i++)
			{
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				System.setOut(new PrintStream(out));
				ConvertBatch.main(lines[i]);
				assertEquals(errors[i], out.toString().trim());
			}
		}
		finally
		{
			// Restored in finally so a failed assertion does not leave later tests writing into
			// the captured stream.
			System.setOut(stdout);
		}
		// Only legacy.bat and EXISTS remain, so no call wrote an output file, and the existing
		// file was left empty.
		assertEquals(2, temp.getRoot().list().length);
		assertEquals(0, existing.length());
	}
}
