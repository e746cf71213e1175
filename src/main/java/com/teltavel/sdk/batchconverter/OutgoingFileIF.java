package com.teltavel.sdk.batchconverter;

import com.teltavel.sdk.framework.exceptions.SubmissionException;
import com.teltavel.sdk.framework.interfaces.SecurityManagerIF;

import java.io.File;

/**
 * Reads an encrypted batch file of the older format (see AESFilerLegacy) record by record.
 */
public interface OutgoingFileIF
{
	/**
	 * @return true if another record can be read
	 */
	public boolean hasNextRecord();

	/**
	 * @return the next decrypted record, or null at the end marker
	 */
	public byte[] getNextRecord() throws SubmissionException;

	public void close();

	/**
	 * Goes back to the first record.
	 */
	public void resetReader() throws SubmissionException;

	public void setSecurityManager(SecurityManagerIF security);

	public SecurityManagerIF getSecurityManager();

	/**
	 * @return the name of the file, without path and extension
	 */
	public String getFileName();

	public String getFilePath();

	/**
	 * Decrypts the whole file into a clear text file, one record a line.
	 */
	public void decryptFile(File outputFile) throws SubmissionException;

	public void decryptFile(String outputFName) throws SubmissionException;

	/**
	 * Closes and deletes the file.
	 */
	public void deleteFile();
}
