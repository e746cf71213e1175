package com.teltavel.sdk.filer;

import com.teltavel.sdk.comm.CommIF;
import com.teltavel.sdk.converter.ConverterArgs;
import com.teltavel.sdk.converter.ConverterException;
import com.teltavel.sdk.converter.ConverterManagerIF;
import com.teltavel.sdk.framework.exceptions.DispatcherException;
import com.teltavel.sdk.framework.factory.DispatcherFactoryIF;
import com.teltavel.sdk.framework.interfaces.NetMode;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.log4j.Logger;

/**
 * Writes an encrypted batch or response file (see AESFiler).
 * <p>
 * A file created with a file type in its header, or opened, takes its records one by one as
 * given; the caller writes the separators. A file created with no file type in its header
 * receives a stream: the data is gathered until getMinBytesToRead() bytes tell its response
 * type through the converter, which also gives the format, the delimiters, the line length and
 * the file terminator for the header. The stream is then split into records at the record
 * delimiter (or the line length); the file terminator ends it and is not written. Records of a
 * "Response" or "Batch" file of fixed length get "Or" and "Sp" separators the way ConvertBatch
 * puts them: each PID, T or B record forms an "Sp" group of its own, and an order is an M
 * record, an S record and the records that follow them. A format the converter marks
 * skipWrite (for example a PGP response) is written as received, without header or
 * encryption. close() marks a received file closed.
 */
public class FileWriter extends WriterBase
{
	private CommIF.Module module = null;
	private DispatcherFactoryIF factory = null;
	private ConverterManagerIF converter = null;
	private Logger logger = null;

	private FilerIF filer = null;
	private File file = null;
	private boolean closed = false;
	private long records = 0;

	// The state of a received stream.
	private boolean streaming = false;
	private boolean typeKnown = false;
	private boolean eof = false;
	private StringBuffer pending = new StringBuffer();
	private String terminator = null;
	private OutputStream raw = null;
	private boolean rawWritten = false;
	private boolean separators = false;
	private boolean sepWritten = true;
	private boolean mRecord = false;
	private long orders = 0;
	private long size = 0;

	/**
	 * Creates a writer whose converter is that of the module and net mode.
	 * @throws FilerException INIT_FAILURE if the converter cannot be made
	 */
	public FileWriter(CommIF.Module module, NetMode netMode, DispatcherFactoryIF factory) throws FilerException
	{
		this.module = module;
		this.factory = factory;
		try
		{
			this.logger = factory.getEngineLogger();
			this.converter = factory.makeConverterMgr(module, netMode);
		}
		catch (DispatcherException ex)
		{
			throw new FilerException(FilerIF.Error.INIT_FAILURE, ex.getMessage(), ex);
		}
	}

	public void createFile(File file, String password, FileHeader header) throws FilerException
	{
		createFile(file.getPath(), password, header);
	}

	public void createFile(String fileName, String password, FileHeader header) throws FilerException
	{
		if (filer != null && filer.isOpen())
			throw makeError(FilerIF.Error.FILE_ALREADY_OPEN, "The file " + file + " is already open.");
		try
		{
			filer = factory.makeFiler(header);
		}
		catch (DispatcherException ex)
		{
			throw unwrap(ex);
		}
		filer.createFile(fileName, password);
		file = new File(fileName);
		closed = false;
		streaming = header.getFileType() == null;
	}

	public void openFile(File file, String password, boolean rewrite) throws FilerException
	{
		if (filer != null && filer.isOpen())
			throw makeError(FilerIF.Error.FILE_ALREADY_OPEN, "The file " + this.file + " is already open.");
		try
		{
			filer = factory.makeFiler(file.getPath());
		}
		catch (DispatcherException ex)
		{
			throw unwrap(ex);
		}
		filer.openFile(password, true);
		if (!rewrite)
			filer.seek(filer.size());
		this.file = file;
		closed = false;
		streaming = false;
	}

	public boolean writeRecord(byte[] record, boolean data) throws FilerException
	{
		if (filer == null || closed)
			throw makeError(FilerIF.Error.FILE_NOT_OPEN, "The file is not open.");
		if (streaming && data)
			return receive(record);
		if (record.length == 0)
			return false;
		filer.writeRecord(record, data);
		if (data)
			records++;
		return true;
	}

	public byte[] getRecordTerminator()
	{
		return terminator == null ? null : terminator.getBytes(StandardCharsets.ISO_8859_1);
	}

	/**
	 * Writes what is left of a received stream, marks a received file closed and closes the
	 * file.
	 */
	public void close() throws FilerException
	{
		if (filer == null || closed)
			return;
		closed = true;
		try
		{
			if (streaming)
			{
				if (!typeKnown && pending.length() > 0)
					detectType(true);
				if (typeKnown)
				{
					flush(true);
					if (separators && !sepWritten)
						writeSeparator("Or", ++orders);
				}
				if (raw == null)
				{
					filer.getFileHeader().setBatchClosed(true);
					filer.writeHeader();
				}
			}
		}
		finally
		{
			filer.close();
			if (raw != null)
			{
				try
				{
					raw.close();
				}
				catch (IOException ex)
				{
					logger.warn("Failed to close the file " + file, ex);
				}
				raw = null;
			}
		}
	}

	public void seekToEnd() throws FilerException
	{
		filer.seek(filer.size());
	}

	public long getPosition() throws FilerException
	{
		return filer.getPosition();
	}

	public void seek(long position) throws FilerException
	{
		filer.seek(position);
	}

	public boolean hasNoData()
	{
		return records == 0 && !rawWritten;
	}

	public String getFormatName()
	{
		return filer == null ? null : filer.getFileHeader().getFormatName();
	}

	public File getFile()
	{
		return file;
	}

	public String getFileName()
	{
		return file == null ? null : file.getPath();
	}

	public String getResponseType()
	{
		return filer == null ? null : filer.getFileHeader().getFileType();
	}

	/**
	 * An encrypted file is written record by record only.
	 * @throws FilerException NOT_SUPPORTED always
	 */
	public FileDescriptor getFD() throws FilerException
	{
		throw makeError(FilerIF.Error.NOT_SUPPORTED, "An encrypted file has no descriptor to write through.");
	}

	public long size()
	{
		return file == null ? 0 : file.length();
	}

	public int getMinBytesToRead()
	{
		return converter.getMinBytesToRead();
	}

	public boolean isEOF()
	{
		return eof;
	}

	/**
	 * Takes a piece of a received stream. An empty piece only tells that the sender is quiet, and
	 * lets the type be tried on less data than getMinBytesToRead().
	 * @return true if a data record was written
	 */
	private boolean receive(byte[] data) throws FilerException
	{
		if (eof)
			return false;
		long before = records;
		pending.append(new String(data, StandardCharsets.ISO_8859_1));
		if (!typeKnown && pending.length() > 0 && (data.length == 0 || pending.length() >= getMinBytesToRead()))
			detectType(pending.length() >= getMinBytesToRead());
		if (typeKnown)
		{
			if (terminator != null && pending.toString().endsWith(terminator))
				eof = true;
			flush(eof);
		}
		return records > before;
	}

	/**
	 * Asks the converter for the response type of the data gathered and puts its attributes in
	 * the header.
	 * @param required true to fail if the type is not found, false to wait for more data
	 */
	private void detectType(boolean required) throws FilerException
	{
		ConverterArgs args;
		try
		{
			args = converter.getResponseAttr(pending.toString(), module, true);
		}
		catch (ConverterException ex)
		{
			if (!required)
				return;
			throw new FilerException(FilerIF.Error.INVALID_RESPONSE_TYPE, "The type of the data received could not be found.", ex);
		}
		FileHeader header = filer.getFileHeader();
		header.setFileType(args.getStrData());
		header.setFormatName(args.getFormat());
		header.setRecordDelimiter(args.getRecordDelimiter());
		header.setFieldDelimiter(args.getFieldDelimiter());
		header.setLineLength(args.getIntData());
		terminator = args.getFileTerminator();
		if (terminator != null && terminator.length() == 0)
			terminator = null;
		separators = header.getLineLength() > 0 && ("Response".equals(header.getFileType()) || "Batch".equals(header.getFileType()));
		typeKnown = true;
		if (args.skipWrite())
		{
			// Written as received: the encrypted file is replaced by the raw data.
			filer.close();
			try
			{
				raw = new FileOutputStream(file);
			}
			catch (IOException ex)
			{
				throw new FilerException(FilerIF.Error.FILE_CREATION_FAILURE, ex.getMessage(), ex);
			}
		}
		else
		{
			filer.writeHeader();
		}
	}

	/**
	 * Writes the complete records gathered. Until the end of the stream the last bytes, which may
	 * be part of the file terminator, are kept back.
	 */
	private void flush(boolean atEnd) throws FilerException
	{
		int termLength = terminator == null ? 0 : terminator.length();
		if (atEnd && termLength > 0 && pending.toString().endsWith(terminator))
			pending.setLength(pending.length() - termLength);
		int limit = atEnd ? pending.length() : pending.length() - termLength;
		if (raw != null)
		{
			if (limit <= 0)
				return;
			try
			{
				raw.write(pending.substring(0, limit).getBytes(StandardCharsets.ISO_8859_1));
			}
			catch (IOException ex)
			{
				throw new FilerException(FilerIF.Error.FILE_WRITE_ERROR, ex.getMessage(), ex);
			}
			rawWritten = true;
			pending.delete(0, limit);
			return;
		}
		String delimiter = filer.getFileHeader().getRecordDelimiter();
		int lineLength = filer.getFileHeader().getLineLength();
		int start = 0;
		while (true)
		{
			int stop;
			if (delimiter != null && delimiter.length() > 0)
			{
				int i = pending.indexOf(delimiter, start);
				if (i < 0)
					break;
				stop = i + delimiter.length();
			}
			else if (lineLength > 0)
				stop = start + lineLength;
			else
				break;
			if (stop > limit)
				break;
			addRecord(pending.substring(start, stop), delimiter);
			start = stop;
		}
		if (atEnd && start < pending.length())
		{
			addRecord(pending.substring(start), delimiter);
			start = pending.length();
		}
		pending.delete(0, start);
	}

	/**
	 * Writes a received record, with the separators it calls for. An empty line is dropped.
	 */
	private void addRecord(String record, String delimiter) throws FilerException
	{
		if (record.length() == 0 || record.equals(delimiter))
			return;
		boolean special = record.startsWith("PID") || record.startsWith("T") || record.startsWith("B");
		boolean order = record.startsWith("M") || (record.startsWith("S") && !mRecord);
		if (separators && (special || order) && !sepWritten)
			writeSeparator("Or", ++orders);
		filer.writeRecord(record.getBytes(StandardCharsets.ISO_8859_1), true);
		records++;
		size++;
		if (separators && special)
		{
			writeSeparator("Sp", orders);
			sepWritten = true;
			mRecord = false;
		}
		else
		{
			sepWritten = false;
			mRecord = record.startsWith("M");
		}
	}

	private void writeSeparator(String type, long orderCount) throws FilerException
	{
		OrderSeparator sep = new OrderSeparator();
		sep.setType(type);
		sep.setRecordCount(records);
		sep.setOrderCount(orderCount);
		sep.setSize(size);
		filer.writeRecord(sep.toString().getBytes(), false);
		size = 0;
		sepWritten = true;
	}

	private FilerException unwrap(DispatcherException ex)
	{
		if (ex.getCause() instanceof FilerException)
			return (FilerException) ex.getCause();
		return new FilerException(FilerIF.Error.INIT_FAILURE, ex.getMessage(), ex);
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
