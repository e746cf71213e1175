package com.teltavel.sdk.framework.exceptions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import com.teltavel.sdk.comm.CommException;
import com.teltavel.sdk.comm.CommIF;
import com.teltavel.sdk.converter.ConverterException;
import com.teltavel.sdk.converter.ConverterIF;
import com.teltavel.sdk.filer.FilerException;
import com.teltavel.sdk.filer.FilerIF;
import com.teltavel.sdk.framework.interfaces.DispatcherIF;
import com.teltavel.sdk.framework.interfaces.RequestIF;
import com.teltavel.sdk.framework.interfaces.ResponseIF;
import com.teltavel.sdk.framework.interfaces.SubmissionDescriptorIF;

import java.util.Arrays;

import org.junit.Test;

/**
 * The error codes the error paths rest on: what a lower layer's exception becomes once it is
 * wrapped on its way up to the caller.
 */
public class ExceptionMappingTest {

    @Test
    public void dispatcherExceptionMapsTheWrappedError() {
        // Mapped by constant: the CommIF and DispatcherIF names of INITIALIZATION_FAILURE differ.
        assertSame(DispatcherIF.Error.READ_TIMEOUT,
                new DispatcherException(new CommException(CommIF.Error.READ_TIMEOUT, "t")).getError());
        assertSame(DispatcherIF.Error.INITIALIZATION_FAILURE,
                new DispatcherException(new CommException(CommIF.Error.INITIALIZATION_FAILURE, "i")).getError());
        assertSame(DispatcherIF.Error.UNKNOWN_ERROR,
                new DispatcherException(new CommException(CommIF.Error.UNKNOWN_FAILURE, "u")).getError());

        DispatcherException de = new DispatcherException(new FilerException(FilerIF.Error.FILE_NOT_FOUND, "gone"));
        assertSame(DispatcherIF.Error.FILE_NOT_FOUND, de.getError());
        assertEquals("gone", de.getMessage());
        assertSame(DispatcherIF.Error.DECRYPTION_FAILURE,
                new DispatcherException(new FilerException(FilerIF.Error.DECRYPTION_ERROR, "d"), "m").getError());

        // SFTPBatchProcessor tests for INVALID_RESPONSE_TYPE after this wrap.
        SubmissionException se = new SubmissionException(SubmissionDescriptorIF.Error.INVALID_RESPONSE_TYPE, "r");
        assertSame(DispatcherIF.Error.INVALID_RESPONSE_TYPE, new DispatcherException(se).getError());
        assertSame(DispatcherIF.Error.TEMPLATE_NOT_FOUND, new DispatcherException(
                new RequestException(RequestIF.Error.TEMPLATE_NOT_FOUND, "t")).getError());
        assertSame(DispatcherIF.Error.BAD_REQUEST_DATA, new DispatcherException(
                new ConverterException(ConverterIF.Error.REQ_BAD_DATA_ERROR, "b")).getError());
    }

    @Test
    public void submissionExceptionMapsFilerErrorsNamesAndResponseErrors() {
        assertSame(SubmissionDescriptorIF.Error.FILE_EXISTS,
                new SubmissionException(new FilerException(FilerIF.Error.FILE_EXISTS, "e")).getError());
        assertSame(SubmissionDescriptorIF.Error.INITIALIZATION_ERROR,
                new SubmissionException(new FilerException(FilerIF.Error.INIT_FAILURE, "i")).getError());

        // OutgoingFile and ResponseDescriptor pass the names of filer and response errors.
        assertSame(SubmissionDescriptorIF.Error.FILE_READ_ERROR, new SubmissionException(
                FilerIF.Error.FILE_READ_ERROR.toString(), "r", null).getError());
        assertSame(SubmissionDescriptorIF.Error.CONVERSION_ERROR, new SubmissionException(
                ResponseIF.Error.CONVERSION_ERROR.toString(), "c", null).getError());
        assertSame(SubmissionDescriptorIF.Error.UNKNOWN_ERROR,
                new SubmissionException("NoSuchError", "n", null).getError());

        // A response that cannot be built while a response file is read.
        assertSame(SubmissionDescriptorIF.Error.INITIALIZATION_ERROR, new SubmissionException(
                new ResponseException(ResponseIF.Error.INITIALIZATION_ERROR, "x")).getError());
    }

    @Test
    public void errorCodesCompareWithAnyObjectAndAreFoundByTheirNames() {
        // An unset error, a code of another layer or a name in a list is simply not equal.
        assertFalse(DispatcherIF.Error.NO_ERROR.equals(null));
        assertFalse(DispatcherIF.Error.INVALID_FIELD.equals(RequestIF.Error.INVALID_FIELD));
        assertFalse(Arrays.asList(new Object[] { "NoError" }).contains(RequestIF.Error.NO_ERROR));

        // Each request error is found again by the name it carries.
        assertSame(RequestIF.Error.XML_LOAD_ERROR, RequestIF.Error.getError(RequestIF.Error.XML_LOAD_ERROR.toString()));
        assertSame(RequestIF.Error.FORMAT_DOES_NOT_EXISTS,
                RequestIF.Error.getError(RequestIF.Error.FORMAT_DOES_NOT_EXISTS.toString()));
    }
}
