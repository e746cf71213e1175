package com.teltavel.sdk;

import com.teltavel.sdk.framework.interfaces.DispatcherIF;
import com.teltavel.sdk.framework.interfaces.RequestIF;
import com.teltavel.sdk.framework.interfaces.SubmissionDescriptorIF;

import java.io.File;

/**
 * Test helper: batch orders and submissions built through the Dispatcher as a user builds them.
 */
public class TestBatch {

    /** An order from a batch template (BatchSale, BatchRefund) with a test card. */
    public static RequestIF order(DispatcherIF dispatcher, String template, String number, long amount) throws Exception {
        RequestIF request = dispatcher.createRequest(template);
        request.setField("MerchantOrderNumber", number);
        request.setField("Amount", amount);
        request.setField("AccountNumber", "4111111111111111");
        request.setField("ExpirationDate", "1230");
        return request;
    }

    /**
     * A submission dir/name.bat under the password "secret" with its header only; not closed.
     */
    public static SubmissionDescriptorIF started(DispatcherIF dispatcher, File dir, String name) throws Exception {
        SubmissionDescriptorIF sub = dispatcher.createSubmission(new File(dir, name + ".bat").getPath(), "secret");
        RequestIF header = dispatcher.createSubmissionHeader("Default");
        header.setField("FileName", name);
        sub.addHeader(header);
        return sub;
    }

    /**
     * A submission dir/name.bat under the password "secret": header, a sale of 1000 (ORDER0001),
     * a refund of 250 (ORDER0002) and the trailer; not closed.
     */
    public static SubmissionDescriptorIF submission(DispatcherIF dispatcher, File dir, String name) throws Exception {
        SubmissionDescriptorIF sub = started(dispatcher, dir, name);
        sub.addRequest(order(dispatcher, "BatchSale", "ORDER0001", 1000));
        sub.addRequest(order(dispatcher, "BatchRefund", "ORDER0002", 250));
        sub.addTrailer(dispatcher.createSubmissionTrailer("Default"));
        return sub;
    }
}
