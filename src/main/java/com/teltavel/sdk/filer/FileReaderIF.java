package com.teltavel.sdk.filer;

import com.teltavel.sdk.framework.interfaces.SFTPSecurityManagerIF;

import java.io.File;
import java.io.FileDescriptor;

/**
 * Reads a batch or response file record by record, forwards and backwards, and keeps track of
 * the order separators it passes. Positions are byte offsets into the file.
 */
public interface FileReaderIF
{
	public File getFile();

	public FileHeader getFileHeader();

	/**
	 * @return true if another data record remains
	 */
	public boolean hasNextRecord();

	/**
	 * Returns the next data record. The separator records before it, and one separator record
	 * right after it, are read as well; the last one read is the current order separator, and
	 * isOrderComplete() tells whether one followed this record.
	 * @return the record, its record delimiter included, or null at the end of the file
	 */
	public byte[] getNextRecord() throws FilerException;

	/**
	 * Returns the next data record.
	 * @param single true to read only up to the end of that record, without looking at the
	 * separator that may follow it
	 * @return the record or null at the end of the file
	 */
	public byte[] getNextRecord(boolean single) throws FilerException;

	/**
	 * Closes the file. The names of the file still work afterwards.
	 */
	public void close();

	/**
	 * Moves to the last record of the file.
	 */
	public void skipToLastRecord() throws FilerException;

	/**
	 * Moves forwards over a number of records, separators included.
	 */
	public void skipRecords(int count) throws FilerException;

	/**
	 * @return the separator last read; one with all counts 0 before any was read
	 */
	public OrderSeparator getOrderSeparator();

	/**
	 * Returns the data record before the current position and moves to its start. A separator
	 * record passed on the way becomes the current order separator.
	 * @return the record or null at the start of the file
	 */
	public byte[] getPreviousRecord() throws FilerException;

	/**
	 * @return the number of orders of the file, from its last separator
	 */
	public long getOrderCount();

	public long getPosition() throws FilerException;

	/**
	 * Moves back to the first record and forgets the separators read.
	 */
	public void resetReader() throws FilerException;

	/**
	 * Moves to a byte offset.
	 */
	public void skipTo(long position) throws FilerException;

	public String getPassword();

	public String getSubmissionName();

	public void setSubmissionName(String name);

	/**
	 * @return the number of data records of the file, from its last separator
	 */
	public long getRecordCount();

	public long size() throws FilerException;

	/**
	 * Returns a record counted from the end of the file, 1 being the last one, separators
	 * included. The position does not change.
	 * @return the record or null if there is no such record
	 */
	public byte[] getRecordFromEnd(int index) throws FilerException;

	/**
	 * @return true when the last record has been read
	 */
	public boolean isEOF();

	/**
	 * @return true if a separator followed the record last read
	 */
	public boolean isOrderComplete();

	public boolean isOpen();

	/**
	 * @return the name of the file, without its path
	 */
	public String getFileName();

	public String getFilePath();

	public String getSFTPFilename();

	public void setSFTPFilename(String name);

	public boolean isSFTPFileNameSet();

	/**
	 * Flags whether the name given at creation is the name to use on the SFTP server.
	 */
	public void isSFTPFileNameSet(boolean set);

	public void setSecurityManager(SFTPSecurityManagerIF manager);

	public SFTPSecurityManagerIF getSecurityManager();

	/**
	 * @return a descriptor to read the file from
	 */
	public FileDescriptor getFD() throws FilerException;
}
