package com.teltavel.sdk.filer;

import com.teltavel.sdk.framework.factory.DispatcherFactoryIF;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Takes a plain file downloaded by the comm layer, which writes it through its descriptor, for
 * example a PGP response. The file is created when the descriptor is first asked for.
 */
public class TextFileWriter extends WriterBase
{
	private File file = null;
	private String responseType = null;
	private FileOutputStream stream = null;

	/**
	 * @param file the file to write
	 * @param responseType the type of response it is to hold, for example "Response" or "Error"
	 * @param factory the factory
	 */
	public TextFileWriter(File file, String responseType, DispatcherFactoryIF factory)
	{
		this.file = file;
		this.responseType = responseType;
	}

	public void createFile(File file, String password, FileHeader header) throws FilerException
	{
		this.file = file;
		getFD();
	}

	public void createFile(String fileName, String password, FileHeader header) throws FilerException
	{
		createFile(new File(fileName), password, header);
	}

	/**
	 * Takes an existing file as it is.
	 * @throws FilerException FILE_NOT_FOUND if it does not exist
	 */
	public void openFile(File file, String password, boolean rewrite) throws FilerException
	{
		if (!file.isFile())
			throw new FilerException(FilerIF.Error.FILE_NOT_FOUND, "The file " + file + " does not exist.");
		this.file = file;
	}

	public boolean writeRecord(byte[] record, boolean data) throws FilerException
	{
		if (record.length == 0)
			return false;
		try
		{
			getFD();
			stream.write(record);
			return true;
		}
		catch (IOException ex)
		{
			throw new FilerException(FilerIF.Error.FILE_WRITE_ERROR, ex.getMessage(), ex);
		}
	}

	public byte[] getRecordTerminator()
	{
		return null;
	}

	public void close() throws FilerException
	{
		try
		{
			if (stream != null)
				stream.close();
		}
		catch (IOException ex)
		{
			throw new FilerException(FilerIF.Error.FILE_WRITE_ERROR, ex.getMessage(), ex);
		}
		finally
		{
			stream = null;
		}
	}

	public void seekToEnd() throws FilerException
	{
		throw notSupported();
	}

	public long getPosition() throws FilerException
	{
		throw notSupported();
	}

	public void seek(long position) throws FilerException
	{
		throw notSupported();
	}

	public boolean hasNoData()
	{
		return size() == 0;
	}

	public String getFormatName()
	{
		return null;
	}

	public File getFile()
	{
		return file;
	}

	public String getFileName()
	{
		return file.getPath();
	}

	public String getResponseType()
	{
		return responseType;
	}

	/**
	 * Creates the file, if that was not done yet, and returns its descriptor.
	 */
	public FileDescriptor getFD() throws FilerException
	{
		try
		{
			if (stream == null)
				stream = new FileOutputStream(file);
			return stream.getFD();
		}
		catch (IOException ex)
		{
			throw new FilerException(FilerIF.Error.FILE_CREATION_FAILURE, ex.getMessage(), ex);
		}
	}

	public long size()
	{
		return file.length();
	}

	public int getMinBytesToRead()
	{
		return 0;
	}

	public boolean isEOF()
	{
		return false;
	}

	private FilerException notSupported()
	{
		return new FilerException(FilerIF.Error.NOT_SUPPORTED, "A text file is written as a stream only.");
	}
}
