package com.teltavel.sdk.framework.batch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.teltavel.sdk.comm.CommIF;
import com.teltavel.sdk.framework.exceptions.DispatcherException;
import com.teltavel.sdk.framework.factory.DispatcherFactory;
import com.teltavel.sdk.framework.interfaces.DispatcherIF;
import com.teltavel.sdk.framework.interfaces.NetMode;
import com.teltavel.sdk.framework.interfaces.RequestIF;
import com.teltavel.sdk.framework.interfaces.ResponseIF;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A batch submission as the factory makes and opens it, read back through ResponseDescriptor.
 */
public class SubmissionDescriptorTest
{
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private DispatcherFactory factory = new DispatcherFactory();

	private RequestIF order(String template, String number, long amount) throws Exception
	{
		RequestIF request = factory.makeRequest(template, NetMode.INTRANET);
		request.setField("MerchantOrderNumber", number);
		request.setField("Amount", amount);
		request.setField("AccountNumber", "4111111111111111");
		request.setField("ExpirationDate", "1230");
		return request;
	}

	@Test
	public void submissionIsCreatedReopenedByNameAndClosed() throws Exception
	{
		factory.setNetMode(NetMode.INTRANET);
		File file = new File(temp.getRoot(), "BATCH001.bat");
		SubmissionDescriptor sub = (SubmissionDescriptor) factory.makeSubmission(CommIF.Module.TCP_BATCH, file.getPath(), "secret");
		assertTrue(sub.isBatchOpen());
		assertEquals("BATCH001", sub.getName());
		RequestIF header = factory.makeSubmissionHeader("Default");
		header.setField("FileName", "BATCH001");
		sub.addHeader(header);
		sub.addRequest(order("BatchSale", "ORDER0001", 1000));

		// Left without closing, then opened again by its file name: the totals go on.
		SubmissionDescriptor again = (SubmissionDescriptor) factory.openSubmission(CommIF.Module.TCP_BATCH, file.getPath(), "secret");
		assertTrue(again.isBatchOpen());
		assertTrue(again.getAmounts().equals(new Amounts(1000, 1, 2, 0, 1000)));
		again.addRequest(order("BatchRefund", "ORDER0002", 250));
		again.addTrailer(factory.makeSubmissionTrailer("Default"));
		assertTrue(again.getAmounts().equals(new Amounts(1250, 2, 4, 250, 1000)));

		try
		{
			factory.openSubmission(CommIF.Module.TCP_BATCH, file.getPath(), "wrong");
			fail("a wrong password must not open the batch");
		}
		catch (DispatcherException ex)
		{
			assertEquals(DispatcherIF.Error.DECRYPTION_FAILURE, ex.getError());
		}

		again.close();
		assertFalse(again.isBatchOpen());
		// A closed batch stays closed.
		assertFalse(factory.openSubmission(CommIF.Module.TCP_BATCH, file.getPath(), "secret").isBatchOpen());

		ResponseDescriptor rd = new ResponseDescriptor(file, "secret", CommIF.Module.TCP_BATCH);
		assertEquals(2, rd.getOrderCount());
		assertEquals("BATCH001", rd.getName());
		assertEquals("ORDER0001", rd.getNextOrder().getField("MerchantOrderNumber"));
		ResponseIF second = rd.getNextOrder();
		assertEquals("ORDER0002", second.getField("MerchantOrderNumber"));
		assertEquals(250, second.getLongField("Amount"));
		assertNull(rd.getNextOrder());
		assertEquals("ORDER0002", rd.getLastOrder().getField("MerchantOrderNumber"));
		assertEquals("ORDER0001", rd.getPreviousOrder().getField("MerchantOrderNumber"));
		assertFalse(rd.hasPreviousOrder());
		rd.close();
	}
}
