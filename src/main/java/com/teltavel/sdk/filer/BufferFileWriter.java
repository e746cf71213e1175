/*
 * Collects the records written as text in a StringBuffer instead of a file, so a caller can format
 * records and read the result back through toString. createFile clears the buffer, and getPosition
 * and size both report the buffer's current character count. Members that would need a real file
 * throw NOT_SUPPORTED or return null.
 */
package com.teltavel.sdk.filer;

import java.io.File;
import java.io.FileDescriptor;

/**
 * Keeps what is written in memory; toString() returns it. It has no file: the members about one
 * fail with NOT_SUPPORTED or return nothing.
 */
public class BufferFileWriter extends WriterBase
{
	private StringBuffer buffer = new StringBuffer();

	public BufferFileWriter()
	{
	}

	public void createFile(File file, String password, FileHeader header) throws FilerException
	{
		// The file, password and header are ignored; clearing the buffer lets one writer be reused
		// for a fresh text.
		buffer.setLength(0);
	}

	public void createFile(String fileName, String password, FileHeader header) throws FilerException
	{
		buffer.setLength(0);
	}

	public void openFile(File file, String password, boolean rewrite) throws FilerException
	{
		throw notSupported();
	}

	public boolean writeRecord(byte[] record, boolean data) throws FilerException
	{
		// The bytes are decoded with the platform's default charset, so getPosition and size count
		// characters, which can differ from the bytes written.
		buffer.append(new String(record));
		// An empty record appends nothing and reports false.
		return record.length > 0;
	}

	public byte[] getRecordTerminator()
	{
		// With no terminator, records are appended back to back with nothing between them.
		return null;
	}

	/**
	 * Keeps the text.
	 */
	public void close() throws FilerException
	{
	}

	public void seekToEnd() throws FilerException
	{
	}

	public long getPosition() throws FilerException
	{
		return buffer.length();
	}

	public void seek(long position) throws FilerException
	{
		throw notSupported();
	}

	public boolean hasNoData()
	{
		return buffer.length() == 0;
	}

	public String getFormatName()
	{
		return null;
	}

	public File getFile()
	{
		return null;
	}

	public String getFileName()
	{
		return null;
	}

	public String getResponseType()
	{
		return null;
	}

	public FileDescriptor getFD() throws FilerException
	{
		throw notSupported();
	}

	public long size()
	{
		return buffer.length();
	}

	public int getMinBytesToRead()
	{
		return 0;
	}

	public boolean isEOF()
	{
		return false;
	}

	/**
	 * @return the text written
	 */
	public String toString()
	{
		return buffer.toString();
	}

	/**
	 * It only builds the exception; each caller throws it.
	 */
	private FilerException notSupported()
	{
		return new FilerException(FilerIF.Error.NOT_SUPPORTED, "A buffer has no file.");
	}
}
