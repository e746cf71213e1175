/*
 * Runs TCP batch work through the Dispatcher in INTRANET mode against a TcpBatchGateway on a free
 * port. The tests build, reopen and close password-encrypted batch files, write raw records with
 * the factory's writers, send submissions, and fetch responses with RFR and RFS requests. Setup
 * rewrites the configured port, adds two named header entries (PGP, which asks for a PGP response,
 * and STATUS), and points Incoming at a temporary folder where received responses are saved. The
 * gateway records each stream it receives, and the tests poll that list because arrival is not
 * synchronized with the send call. Batch files use the password secret and responses use
 * respsecret.
 */
package com.teltavel.sdk.tcpbatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.teltavel.sdk.TestBatch;
import com.teltavel.sdk.TestConfig;
import com.teltavel.sdk.comm.CommIF;
import com.teltavel.sdk.filer.FileReaderIF;
import com.teltavel.sdk.filer.FileWriterIF;
import com.teltavel.sdk.framework.Dispatcher;
import com.teltavel.sdk.framework.Request;
import com.teltavel.sdk.framework.SecurityManager;
import com.teltavel.sdk.framework.batch.Amounts;
import com.teltavel.sdk.framework.batch.OrderWriterIF;
import com.teltavel.sdk.framework.batch.SubmissionDescriptor;
import com.teltavel.sdk.framework.exceptions.DispatcherException;
import com.teltavel.sdk.framework.exceptions.SubmissionException;
import com.teltavel.sdk.framework.factory.DispatcherFactory;
import com.teltavel.sdk.framework.interfaces.DispatcherIF;
import com.teltavel.sdk.framework.interfaces.NetMode;
import com.teltavel.sdk.framework.interfaces.ResponseDescriptorIF;
import com.teltavel.sdk.framework.interfaces.ResponseIF;
import com.teltavel.sdk.framework.interfaces.SubmissionDescriptorIF;

import java.io.File;

import gateway.TcpBatchGateway;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Batch submissions over TCP through the Dispatcher (INTRANET, TCP_BATCH), against the TCP batch
 * stand-in on a free loopback port.
 */
public class TcpBatchTest
{
	/**
	 * A fresh temporary root for each test, holding the configuration, the batch files and the
	 * incoming folder.
	 */
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private TcpBatchGateway gateway;
	private Dispatcher dispatcher;
	private File incoming;

	@Before
	public void start() throws Exception
	{
		gateway = TcpBatchGateway.start(0);
		incoming = temp.newFolder("incoming");
		// The second triple replaces the closing tag with two new HeaderInfo elements plus the tag
		// itself, so they end up inside TCPBatchConfig. Their ids are the names later passed to
		// createRFR and createRFS.
		String config = TestConfig.write(temp.newFolder("config"),
			"TCPBatchConfig.xml", "<Port>\\d+</Port>", "<Port>" + gateway.getPort() + "</Port>",
			"TCPBatchConfig.xml", "</TCPBatchConfig>",
			"<HeaderInfo id=\"PGP\"><PID>123456</PID><ResponseFormat>PGP</ResponseFormat></HeaderInfo>"
				+ "<HeaderInfo id=\"STATUS\"><PID>123456</PID></HeaderInfo></TCPBatchConfig>",
			"SpectrumConfig.xml", "<Incoming>incoming</Incoming>", "<Incoming>" + incoming.getPath() + "</Incoming>");
		// INTRANET mode selects the TCP batch records and converters used throughout.
		dispatcher = new Dispatcher(NetMode.INTRANET);
		dispatcher.reloadConfiguration(config);
	}

	@After
	public void stop() throws Exception
	{
		// The dispatcher is released before the gateway it talks to is closed.
		dispatcher.reloadConfiguration();
		dispatcher.dispose();
		gateway.close();
	}

	/**
	 * Builds and closes BATCH001: a sale of 1000 and a refund of 250.
	 */
	private SubmissionDescriptorIF submission() throws Exception
	{
		SubmissionDescriptorIF sub = TestBatch.submission(dispatcher, temp.getRoot(), "BATCH001");
		// Closing finishes the batch file so it can be sent; no more orders can be added after
		// this.
		sub.close();
		return sub;
	}

	private SecurityManager manager() throws Exception
	{
		SecurityManager manager = dispatcher.createSecurityManager(CommIF.Module.TCP_BATCH);
		// The password that received responses are encrypted with when saved, and that
		// openDescriptor needs later.
		manager.setAESPassword("respsecret");
		return manager;
	}

	private void assertResponse(ResponseDescriptorIF rd) throws Exception
	{
		assertEquals("BATCH001", rd.getName());
		assertEquals("HDR", rd.getHeader().getField("ControlCode"));
		assertEquals(2, rd.getOrderCount());
		ResponseIF first = rd.getNextOrder();
		assertEquals("ORDER0001", first.getField("MerchantOrderNumber"));
		assertEquals(1000, first.getLongField("Amount"));
		assertEquals("00", first.getField("ResponseCode"));
		ResponseIF second = rd.getNextOrder();
		assertEquals("ORDER0002", second.getField("MerchantOrderNumber"));
		assertEquals("RF", second.getField("ActionCode"));
		assertNull(rd.getNextOrder());
		// After jumping to the last order, stepping back reaches the first one, and there is
		// nothing before that.
		assertEquals("ORDER0002", rd.getLastOrder().getField("MerchantOrderNumber"));
		assertEquals("ORDER0001", rd.getPreviousOrder().getField("MerchantOrderNumber"));
		assertFalse(rd.hasPreviousOrder());
		// 1250 is the sale of 1000 plus the refund of 250. The batch totals count both orders but
		// put only the 1000 under sales.
		assertEquals(1250, rd.getTotals().getLongField("FileAmountTotal"));
		assertEquals(250, rd.getTotals().getLongField("FileAmountRefunds"));
		assertEquals(2, rd.getBatchTotals().getLongField("BatchOrderCount"));
		assertEquals(1000, rd.getBatchTotals().getLongField("BatchAmountSales"));
		assertEquals("END", rd.getTrailer().getField("ControlCode"));
	}

	@Test
	public void submissionIsBuiltReopenedByNameAndClosed() throws Exception
	{
		// A started batch whose file stays open for further orders.
		SubmissionDescriptorIF sub = TestBatch.started(dispatcher, temp.getRoot(), "BATCH002");
		String name = sub.getFileName();
		sub.addRequest(TestBatch.order(dispatcher, "BatchSale", "ORDER0001", 1000));

		try
		{
			// Reopening with a wrong password fails while the first descriptor is still open.
			dispatcher.openSubmission(name, "wrong");
			fail("a wrong password must not open the batch");
		}
		catch (DispatcherException ex)
		{
			assertEquals(DispatcherIF.Error.DECRYPTION_FAILURE, ex.getError());
		}
		SubmissionDescriptorIF again = dispatcher.openSubmission(name, "secret");
		// The reopened descriptor recovers the running amounts from the file, so they equal those
		// after the single sale of 1000.
		assertTrue(((SubmissionDescriptor) again).getAmounts().equals(new Amounts(1000, 1, 2, 0, 1000)));
		again.addRequest(TestBatch.order(dispatcher, "BatchRefund", "ORDER0002", 250));
		again.addTrailer(dispatcher.createSubmissionTrailer("Default"));
		again.close();
		// Closing adds nothing after the trailer, and later additions are refused.
		assertFalse(again.isBatchOpen());
		try
		{
			again.addRequest(TestBatch.order(dispatcher, "BatchSale", "ORDER0003", 5));
			fail("an order was added to a closed batch");
		}
		catch (SubmissionException ex)
		{
			assertEquals(SubmissionDescriptorIF.Error.BATCH_NOT_OPEN, ex.getError());
		}
	}

	/**
	 * Orders given as their records: counted in the totals, refused unless whole records, and
	 * written one after the other at an explicit position.
	 */
	@Test
	public void rawOrdersAreWrittenWholeAndCounted() throws Exception
	{
		String xml = TestBatch.order(dispatcher, "BatchSale", "ORDER0003", 700).getXML();
		// One order record padded to 120 characters plus its CR, 121 in all; the raw-record path
		// expects whole records of this size.
		String record = String.format("%-120s\r", "SORDER0003             000000000700AU4111111111111111   1230");
		SubmissionDescriptorIF sub = TestBatch.started(dispatcher, temp.getRoot(), "BATCH003");
		String name = sub.getFileName();
		sub.addRequest(new Request(xml, record, NetMode.INTRANET));
		assertTrue(((SubmissionDescriptor) sub).getAmounts().equals(new Amounts(700, 1, 2, 0, 700)));
		try
		{
			// A whole record plus 10 stray characters is 131 characters, not a multiple of 121, so
			// the order is refused before anything is written.
			sub.addRequest(new Request(xml, record + "SORDER0004", NetMode.INTRANET));
			fail("an order with a partial record was added");
		}
		catch (SubmissionException ex)
		{
			assertEquals(SubmissionDescriptorIF.Error.INVALID_RECORD_LENGTH, ex.getError());
		}
		sub.close();

		DispatcherFactory factory = new DispatcherFactory();
		FileWriterIF writer = factory.makeFileWriter(CommIF.Module.TCP_BATCH, NetMode.INTRANET);
		// Reopens the closed batch file directly through a file writer, with no descriptor.
		writer.openFile(new File(name), "secret", false);
		// The position the writer starts at, recorded so the next orders can be written there
		// again.
		long end = writer.getPosition();
		OrderWriterIF orders = factory.makeOrderWriter(writer,
			factory.makeConverterMgr(CommIF.Module.TCP_BATCH, NetMode.INTRANET), "secret");
		// Position -1 writes at the current position, here appending two copies of the ORDER0003
		// record. The amounts returned include them and are passed to the next call.
		Amounts amounts = orders.addOrder(new Request(xml, record + record, NetMode.INTRANET), -1, true, false, new Amounts());
		String first = record.replace("SORDER0003", "SORDER0005");
		String second = record.replace("SORDER0003", "SORDER0006");
		// Writing at the recorded position overwrites the two records just appended. The file
		// therefore reads header, the original ORDER0003, ORDER0005 and ORDER0006, with no
		// duplicate.
		orders.addOrder(new Request(xml, first + second, NetMode.INTRANET), end, true, false, amounts);
		writer.close();
		FileReaderIF reader = factory.makeFileReader(new File(name), "secret", "BATCH003");
		// The header written when the batch was started comes first.
		assertTrue(new String(reader.getNextRecord()).startsWith("PID=123456 HDR BATCH003"));
		assertEquals(record, new String(reader.getNextRecord()));
		assertEquals(first, new String(reader.getNextRecord()));
		assertEquals(second, new String(reader.getNextRecord()));
		reader.close();
	}

	@Test
	public void submissionIsSentAsItsRecords() throws Exception
	{
		SubmissionDescriptorIF sub = submission();
		dispatcher.sendSubmission(sub);

		StringBuffer records = new StringBuffer();
		// Reads the sent batch file back as clear records with its password.
		FileReaderIF reader = new DispatcherFactory().makeFileReader(new File(sub.getFileName()), "secret", "BATCH001");
		while (reader.hasNextRecord())
			records.append(new String(reader.getNextRecord()));
		reader.close();
		// Header, two orders and trailer, each 120 characters plus CR.
		assertEquals(4 * 121, records.length());
		assertTrue(records.toString().startsWith("PID=123456 HDR BATCH001"));
		// The gateway received exactly the file's records followed by the end-of-submission
		// marker.
		assertEquals(records + "EOFEOFEOF\r\r", waitForReceived(1));
	}

	@Test
	public void responseIsReceivedForAnRFR() throws Exception
	{
		dispatcher.sendSubmission(submission());
		// Waits until the submission has arrived, so the RFR finds a response waiting.
		waitForReceived(1);
		ResponseDescriptorIF rd = dispatcher.receiveResponse(dispatcher.createRFR("RFR"), manager());
		// The received response is saved in the incoming folder under the batch name with
		// .response.
		assertEquals(new File(incoming, "BATCH001.response").getPath(), rd.getFileName());
		assertResponse(rd);
		rd.close();
		// Nothing more to answer: no response yet.
		assertNull(dispatcher.receiveResponse(dispatcher.createRFR("RFR"), manager()));
	}

	@Test
	public void rfsIsAnswered() throws Exception
	{
		// No submission is needed: the RFS alone is sent and answered.
		ResponseDescriptorIF rd = dispatcher.receiveResponse(dispatcher.createRFS("STATUS"), manager());
		// The RFS goes out as a record carrying the configured PID and the STATUS id.
		assertTrue(gateway.getReceived().get(0).toString().startsWith("PID=123456 RFS STATUS"));
		assertEquals("STATUS", rd.getName());
		// A status answer carries no orders and a zero file order count.
		assertEquals(0, rd.getOrderCount());
		assertEquals(0, rd.getTotals().getLongField("FileOrderCount"));
		rd.close();
	}

	@Test
	public void savedResponseIsOpenedWithItsPassword() throws Exception
	{
		dispatcher.sendSubmission(submission());
		waitForReceived(1);
		dispatcher.receiveResponse(dispatcher.createRFR("RFR"), manager()).close();

		String saved = new File(incoming, "BATCH001.response").getPath();
		// The saved response is encrypted with the manager's AES password, so that password opens
		// it.
		ResponseDescriptorIF rd = dispatcher.openDescriptor(saved, "respsecret");
		assertEquals("BATCH001", rd.getName());
		assertEquals("ORDER0002", rd.getLastOrder().getField("MerchantOrderNumber"));
		rd.close();
		try
		{
			dispatcher.openDescriptor(saved, "wrong");
			fail("the response opened with a wrong password");
		}
		catch (DispatcherException ex)
		{
			// A wrong password is reported as an invalid parameter here, not as the decryption
			// failure returned for a submission.
			assertEquals(DispatcherIF.Error.INVALID_PARAMETER, ex.getError());
		}
	}

	@Test
	public void pgpResponseIsDecryptedBeforeItIsRead() throws Exception
	{
		dispatcher.sendSubmission(submission());
		waitForReceived(1);
		// The merchant key and the gateway key that signs the response are those of the configuration.
		ResponseDescriptorIF rd = dispatcher.receiveResponse(dispatcher.createRFR("PGP"), manager());
		// The RFR is the second stream, after the submission.
		assertTrue(waitForReceived(2).startsWith("PID=123456 RFR PGP"));
		assertResponse(rd);
		rd.close();
	}

	/**
	 * Waits for the stand-in to have received the given number of streams and returns the last.
	 */
	private String waitForReceived(int count) throws Exception
	{
		// Polls for up to 100 × 50 ms, which is 5 s. If fewer streams have arrived by then, the
		// get below throws and fails the test.
		for (int i = 0; i < 100 && gateway.getReceived().size() < count; i++)
			Thread.sleep(50);
		return (String) gateway.getReceived().get(count - 1);
	}
}
