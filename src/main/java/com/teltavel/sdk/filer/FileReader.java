package com.teltavel.sdk.filer;

import com.teltavel.sdk.framework.exceptions.DispatcherException;
import com.teltavel.sdk.framework.factory.DispatcherFactory;
import com.teltavel.sdk.framework.factory.DispatcherFactoryIF;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Reads an encrypted batch or response file (see AESFiler) record by record. Data records are
 * returned; separator records are taken as the current OrderSeparator on the way. Opening the
 * file reads only its header, so a wrong password shows when the first record is read.
 */
public class FileReader extends ReaderBase
{
	private String password = null;
	private FilerIF filer = null;
	private Logger logger = null;

	// The byte offset of the next record to read.
	private long position = 0;
	private boolean orderComplete = false;
	// The last separator of the file, read when the file totals are first asked for.
	private OrderSeparator totals = null;

	// The record last decrypted, kept so that looking ahead does not decrypt it twice.
	private long cachedPosition = -1;
	private byte[] cachedRecord = null;
	// The end and the kind of the record last read by readAt.
	private long end = 0;
	private boolean isSeparator = false;

	/**
	 * Opens a file for reading with a new DispatcherFactory.
	 */
	public FileReader(String fileName, String password, String submissionName) throws FilerException
	{
		this(new File(fileName), password, submissionName, new DispatcherFactory());
	}

	/**
	 * Opens a file for reading.
	 * @param file the file
	 * @param password the password of its records
	 * @param submissionName the name of the submission it holds
	 * @param factory the factory
	 * @throws FilerException if the file is not found or is no encrypted record file
	 */
	public FileReader(File file, String password, String submissionName, DispatcherFactoryIF factory) throws FilerException
	{
		this.file = file;
		this.password = password;
		this.submissionName = submissionName;
		try
		{
			logger = factory.getEngineLogger();
			filer = factory.makeFiler(file.getPath());
		}
		catch (DispatcherException ex)
		{
			if (ex.getCause() instanceof FilerException)
				throw (FilerException) ex.getCause();
			throw new FilerException(FilerIF.Error.INIT_FAILURE, ex.getMessage(), ex);
		}
		filer.openFile(password, false);
		position = filer.getHeaderLength();
	}

	public FileHeader getFileHeader()
	{
		return filer.getFileHeader();
	}

	/**
	 * Tells whether a data record remains. If the next record cannot be read this is logged and
	 * true is returned, so that getNextRecord reports the failure.
	 */
	public boolean hasNextRecord()
	{
		try
		{
			long p = position;
			while (readAt(p) != null)
			{
				if (!isSeparator)
					return true;
				p = end;
			}
			return false;
		}
		catch (FilerException ex)
		{
			logger.warn("Failed to read ahead in the file " + file, ex);
			return true;
		}
	}

	public byte[] getNextRecord() throws FilerException
	{
		return getNextRecord(false);
	}

	public byte[] getNextRecord(boolean single) throws FilerException
	{
		byte[] record;
		while (true)
		{
			record = readAt(position);
			if (record == null)
				return null;
			position = end;
			if (!isSeparator)
				break;
			separator = new OrderSeparator(new String(record));
		}
		orderComplete = false;
		if (!single)
		{
			byte[] next = readAt(position);
			if (next != null && isSeparator)
			{
				separator = new OrderSeparator(new String(next));
				orderComplete = true;
				position = end;
			}
		}
		return record;
	}

	public void close()
	{
		try
		{
			filer.close();
			if (stream != null)
				stream.close();
		}
		catch (FilerException ex)
		{
			logger.warn("Failed to close the file " + file, ex);
		}
		catch (IOException ex)
		{
			logger.warn("Failed to close the file " + file, ex);
		}
		stream = null;
	}

	public void skipToLastRecord() throws FilerException
	{
		position = Math.max(filer.getHeaderLength(), filer.size() - getRecordLength());
	}

	public void skipRecords(int count) throws FilerException
	{
		for (int i = 0; i < count; i++)
		{
			if (readAt(position) == null)
				throw makeError(FilerIF.Error.INVALID_FILE_POSITION, "Cannot skip past the end of the file.");
			position = end;
		}
	}

	public byte[] getPreviousRecord() throws FilerException
	{
		int length = getRecordLength();
		while (position - length >= filer.getHeaderLength())
		{
			position -= length;
			byte[] record = readAt(position);
			if (!isSeparator)
				return record;
			separator = new OrderSeparator(new String(record));
		}
		return null;
	}

	public long getOrderCount()
	{
		return getTotals().getOrderCount();
	}

	public long getRecordCount()
	{
		return getTotals().getRecordCount();
	}

	public long getPosition() throws FilerException
	{
		return position;
	}

	public void resetReader() throws FilerException
	{
		if (!filer.isOpen())
			throw makeError(FilerIF.Error.FILE_NOT_OPEN, "The file " + file + " is not open.");
		position = filer.getHeaderLength();
		separator = new OrderSeparator();
		orderComplete = false;
	}

	public void skipTo(long position) throws FilerException
	{
		if (position < filer.getHeaderLength() || position > filer.size())
			throw makeError(FilerIF.Error.INVALID_FILE_POSITION, "The position " + position + " is outside the records of the file.");
		this.position = position;
	}

	public String getPassword()
	{
		return password;
	}

	public long size() throws FilerException
	{
		return filer.size();
	}

	public byte[] getRecordFromEnd(int index) throws FilerException
	{
		long p = filer.size() - (long) index * getRecordLength();
		if (index < 1 || p < filer.getHeaderLength())
			return null;
		return readAt(p);
	}

	public boolean isEOF()
	{
		try
		{
			return position >= filer.size();
		}
		catch (FilerException ex)
		{
			return true;
		}
	}

	public boolean isOrderComplete()
	{
		return orderComplete;
	}

	public boolean isOpen()
	{
		return filer.isOpen();
	}

	public String getFileName()
	{
		return file.getName();
	}

	/**
	 * Reads the record at a byte offset. Sets end to the offset after it and isSeparator to its
	 * kind.
	 * @return the record, or null at the end of the file
	 */
	private byte[] readAt(long p) throws FilerException
	{
		if (p != cachedPosition)
		{
			filer.seek(p);
			cachedRecord = filer.readRecord();
			isSeparator = filer.isSeparator();
			end = filer.getPosition();
			cachedPosition = p;
		}
		return cachedRecord;
	}

	/**
	 * Backward reading needs records of one length.
	 */
	private int getRecordLength() throws FilerException
	{
		int length = filer.getRecordLength();
		if (length == 0)
			throw makeError(FilerIF.Error.NOT_SUPPORTED, "Records of variable length can only be read forwards.");
		return length;
	}

	/**
	 * The last separator of the file holds the order and record counts of the whole file. If it
	 * cannot be read, the counts are 0.
	 */
	private OrderSeparator getTotals()
	{
		if (totals == null)
		{
			totals = new OrderSeparator();
			try
			{
				byte[] record = getRecordFromEnd(1);
				if (record != null && isSeparator)
					totals = new OrderSeparator(new String(record));
			}
			catch (FilerException ex)
			{
				logger.warn("Failed to read the totals of the file " + file, ex);
			}
		}
		return totals;
	}

	/**
	 * Logs the failure and returns the exception; the caller must throw it.
	 */
	private FilerException makeError(FilerIF.Error error, String message)
	{
		logger.error(message);
		return new FilerException(error, message);
	}
}
