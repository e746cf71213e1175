package com.teltavel.sdk.batchconverter;

import com.teltavel.sdk.filer.FilerException;
import com.teltavel.sdk.framework.interfaces.SecurityManagerIF;

/**
 * Raw access to an encrypted batch file of the older format: the caller reads records of the size
 * the filer gives and has each one decrypted.
 */
public interface FilerLegacyIF
{
	public void setFilename(String filename);

	/**
	 * @return the path of the file
	 */
	public String getFilename();

	public void openFile(String filename) throws FilerException;

	public void closeFile() throws FilerException;

	/**
	 * @return the size of the file in bytes
	 */
	public long size() throws FilerException;

	/**
	 * @return the number of bytes read so far, the position in the file
	 */
	public long bytesRead() throws FilerException;

	/**
	 * @param clearSize the size of a clear record
	 * @return the number of bytes a record of that size takes in the file
	 */
	public int getRecordSize(int clearSize);

	/**
	 * @return the next bytes of the file, as they are
	 */
	public byte[] read(int size) throws FilerException;

	/**
	 * Decrypts one record.
	 * @return the clear record
	 * @throws FilerException DECRYPTION_ERROR if it does not decrypt with the password
	 */
	public String decrypt(byte[] encrypted, String password) throws FilerException;

	public void seek(long position) throws FilerException;

	public void setSecurityManager(SecurityManagerIF security);

	public SecurityManagerIF getSecurityManager();
}
