package com.teltavel.sdk.framework.interfaces;

import com.teltavel.sdk.framework.exceptions.SubmissionException;

/**
 * A response file opened for reading: its header, orders, totals and trailer, record by record.
 * Its Error type comes from ResponseErrorIF and is the same class as ResponseIF.Error.
 */
public interface ResponseDescriptorIF extends ResponseErrorIF
{
    /**
     * @return the batch name read from the response file
     * @throws SubmissionException when the file cannot be read
     */
    public String getName() throws SubmissionException;

    /**
     * Closes the file. The descriptor can be opened again with open().
     */
    public void close();

    /**
     * @throws SubmissionException when the file cannot be opened
     */
    public void open() throws SubmissionException;

    /**
     * @return the path of the response file
     */
    public String getFileName();

    /**
     * @return the response type read from the file header
     */
    public String getResponseType();

    /**
     * @return the name the file had on the SFTP server, or null
     */
    public String getSFTPFilename();

    /**
     * @return the next record as text, or null at the end of the file
     * @throws SubmissionException when the record cannot be read
     */
    public String getNextRecord() throws SubmissionException;

    /**
     * @return the next record converted to a response, or null at the end of the file
     * @throws SubmissionException when the record cannot be read or converted
     */
    public ResponseIF getNextParsedRecord() throws SubmissionException;

    /**
     * Moves the reader back to the first record.
     * @throws SubmissionException when the file cannot be read
     */
    public void resetReader() throws SubmissionException;

    /**
     * @return true when another record follows
     */
    public boolean hasNextRecord();

    /**
     * @return the next record converted to a request
     * @throws SubmissionException when the record cannot be read or converted
     */
    public RequestIF getNextRequest() throws SubmissionException;

    /**
     * @return the next order
     * @throws SubmissionException when the order cannot be read
     */
    public ResponseIF getNextOrder() throws SubmissionException;

    /**
     * @return the last order of the file
     * @throws SubmissionException when the order cannot be read
     */
    public ResponseIF getLastOrder() throws SubmissionException;

    /**
     * @return the order before the current one
     * @throws SubmissionException when the order cannot be read
     */
    public ResponseIF getPreviousOrder() throws SubmissionException;

    /**
     * @return true when another order follows
     * @throws SubmissionException when the file cannot be read
     */
    public boolean hasNextOrder() throws SubmissionException;

    /**
     * @return true when an order precedes the current one
     */
    public boolean hasPreviousOrder();

    /**
     * @return the number of orders in the file
     * @throws SubmissionException when the file cannot be read
     */
    public int getOrderCount() throws SubmissionException;

    /**
     * @return the header record
     * @throws SubmissionException when the record cannot be read
     */
    public ResponseIF getHeader() throws SubmissionException;

    /**
     * @return the totals record
     * @throws SubmissionException when the record cannot be read
     */
    public ResponseIF getTotals() throws SubmissionException;

    /**
     * @return the batch totals record
     * @throws SubmissionException when the record cannot be read
     */
    public ResponseIF getBatchTotals() throws SubmissionException;

    /**
     * @return the trailer record
     * @throws SubmissionException when the record cannot be read
     */
    public ResponseIF getTrailer() throws SubmissionException;
}
