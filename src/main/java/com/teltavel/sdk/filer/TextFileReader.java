package com.teltavel.sdk.filer;

import com.teltavel.sdk.framework.factory.DispatcherFactoryIF;

import java.io.File;
import java.io.IOException;

/**
 * Gives a plain file, such as a PGP file to upload, to the comm layer, which reads it through its
 * descriptor. It has no records: the members that read records fail with NOT_SUPPORTED or
 * report an empty file.
 */
public class TextFileReader extends ReaderBase
{
	private FileHeader header = new FileHeader();

	/**
	 * @param file the file
	 * @param factory the factory
	 * @throws FilerException FILE_NOT_FOUND if the file does not exist
	 */
	public TextFileReader(File file, DispatcherFactoryIF factory) throws FilerException
	{
		if (!file.isFile())
			throw new FilerException(FilerIF.Error.FILE_NOT_FOUND, "The file " + file + " does not exist.");
		this.file = file;
	}

	public FileHeader getFileHeader()
	{
		return header;
	}

	public boolean hasNextRecord()
	{
		return false;
	}

	public byte[] getNextRecord() throws FilerException
	{
		throw notSupported();
	}

	public byte[] getNextRecord(boolean single) throws FilerException
	{
		throw notSupported();
	}

	public void close()
	{
		try
		{
			if (stream != null)
				stream.close();
		}
		catch (IOException ex)
		{
			// Nothing left to do with it.
		}
		stream = null;
	}

	public void skipToLastRecord() throws FilerException
	{
		throw notSupported();
	}

	public void skipRecords(int count) throws FilerException
	{
		throw notSupported();
	}

	public byte[] getPreviousRecord() throws FilerException
	{
		throw notSupported();
	}

	public long getOrderCount()
	{
		return 0;
	}

	public long getPosition() throws FilerException
	{
		throw notSupported();
	}

	public void resetReader() throws FilerException
	{
		throw notSupported();
	}

	public void skipTo(long position) throws FilerException
	{
		throw notSupported();
	}

	/**
	 * @return null, the file is not encrypted by the SDK
	 */
	public String getPassword()
	{
		return null;
	}

	public long getRecordCount()
	{
		return 0;
	}

	public long size() throws FilerException
	{
		return file.length();
	}

	public byte[] getRecordFromEnd(int index) throws FilerException
	{
		throw notSupported();
	}

	public boolean isEOF()
	{
		return true;
	}

	public boolean isOrderComplete()
	{
		return false;
	}

	public boolean isOpen()
	{
		return file.isFile();
	}

	/**
	 * @return the submission name when it is flagged as the SFTP name, else the name of the file
	 */
	public String getFileName()
	{
		return sftpFileNameSet ? submissionName : file.getName();
	}

	private FilerException notSupported()
	{
		return new FilerException(FilerIF.Error.NOT_SUPPORTED, "A text file has no records to read.");
	}
}
