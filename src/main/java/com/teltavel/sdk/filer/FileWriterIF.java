package com.teltavel.sdk.filer;

import com.teltavel.sdk.framework.interfaces.SFTPSecurityManagerIF;

import java.io.File;
import java.io.FileDescriptor;

/**
 * Writes a batch or response file: records given one by one, or a received stream of data that
 * the writer splits into records itself.
 */
public interface FileWriterIF
{
	/**
	 * Creates a new file with a header.
	 */
	public void createFile(File file, String password, FileHeader header) throws FilerException;

	public void createFile(String fileName, String password, FileHeader header) throws FilerException;

	/**
	 * Opens an existing file.
	 * @param file the file
	 * @param password the password of its records
	 * @param rewrite true to write from its first record on, over what is there; false to leave
	 * the position at the end of the file
	 */
	public void openFile(File file, String password, boolean rewrite) throws FilerException;

	/**
	 * Writes a data record, or a piece of a received stream.
	 * @return true if a data record was written
	 */
	public boolean writeRecord(byte[] record) throws FilerException;

	/**
	 * Writes a record.
	 * @param record the record
	 * @param data true for a data record, false for a separator record (an OrderSeparator)
	 * @return true if a data record was written
	 */
	public boolean writeRecord(byte[] record, boolean data) throws FilerException;

	/**
	 * @return the bytes that end a received stream, or null if there are none
	 */
	public byte[] getRecordTerminator();

	/**
	 * Finishes and closes the file. Closing a closed writer does nothing.
	 */
	public void close() throws FilerException;

	public void seekToEnd() throws FilerException;

	public long getPosition() throws FilerException;

	public void seek(long position) throws FilerException;

	/**
	 * @return true if no data record was written
	 */
	public boolean hasNoData();

	public String getFormatName();

	public File getFile();

	/**
	 * @return the path of the file
	 */
	public String getFileName();

	/**
	 * @return the type of the file written, for example "Response"
	 */
	public String getResponseType();

	public void setSecurityManager(SFTPSecurityManagerIF manager);

	public SFTPSecurityManagerIF getSecurityManager();

	public String getSFTPFilename();

	public void setSFTPFilename(String name);

	/**
	 * @return a descriptor to write the file through
	 */
	public FileDescriptor getFD() throws FilerException;

	/**
	 * @return the size of the file in bytes
	 */
	public long size();

	/**
	 * @return the number of bytes of a received stream needed to tell its type
	 */
	public int getMinBytesToRead();

	/**
	 * @return true when the end of a received stream has been written
	 */
	public boolean isEOF();
}
