package com.teltavel.sdk.framework.batch;

import com.teltavel.sdk.comm.CommIF;
import com.teltavel.sdk.common.Utils;
import com.teltavel.sdk.converter.ConverterArgs;
import com.teltavel.sdk.converter.ConverterException;
import com.teltavel.sdk.converter.ConverterManagerIF;
import com.teltavel.sdk.filer.AESFiler;
import com.teltavel.sdk.filer.FileHeader;
import com.teltavel.sdk.filer.FileReaderIF;
import com.teltavel.sdk.filer.FilerException;
import com.teltavel.sdk.filer.FilerIF;
import com.teltavel.sdk.filer.OrderSeparator;
import com.teltavel.sdk.framework.DispatcherBase;
import com.teltavel.sdk.framework.FileWrapperIF;
import com.teltavel.sdk.framework.Request;
import com.teltavel.sdk.framework.exceptions.DispatcherException;
import com.teltavel.sdk.framework.exceptions.RequestException;
import com.teltavel.sdk.framework.exceptions.ResponseException;
import com.teltavel.sdk.framework.exceptions.SubmissionException;
import com.teltavel.sdk.framework.factory.DispatcherFactory;
import com.teltavel.sdk.framework.factory.DispatcherFactoryIF;
import com.teltavel.sdk.framework.interfaces.RequestIF;
import com.teltavel.sdk.framework.interfaces.ResponseDescriptorIF;
import com.teltavel.sdk.framework.interfaces.ResponseIF;
import com.teltavel.sdk.framework.interfaces.SubmissionDescriptorIF;

import java.io.File;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

/**
 * A descriptor for a response file. This class is used to open a response file.
 */
public class ResponseDescriptor extends DispatcherBase implements ResponseDescriptorIF
{
	private String			fileName	= null;
	private FileReaderIF	reader		= null;
	private Logger			logger		= null;

	private ConverterManagerIF	converter	= null;
	
	// Default to null. If the caller doesn't set this value, getSFTPFilename returns null.
	private String				sftpFilename	= null;


	/**
	 * Creates a batch response descriptor.
	 * @param fileName The path to the file to attach to.
	 * @param password The password for the AES payload.
	 * @param module The module type (TCP or IP)
	 * @throws SubmissionException If the response descriptor couldn't be created.
	 */
	public ResponseDescriptor(String fileName, String password, CommIF.Module module) throws SubmissionException
	{
		this(fileName, password, null, module, new DispatcherFactory());
	}

	/**
	 * Creates a batch response descriptor.
	 * @param file The file to attach to.
	 * @param password The password for the AES payload.
	 * @param module The module type (TCP or IP)
	 * @throws SubmissionException If the response descriptor couldn't be created.
	 */
	public ResponseDescriptor(File file, String password, CommIF.Module module) throws SubmissionException
	{
		// The absolute path becomes the file name, so getFileName returns it here. The String
		// constructors keep the name as given.
		this(file.getAbsolutePath(), password, file, module, new DispatcherFactory());
	}

	/**
	 * Creates a batch response descriptor.
	 * @param fileName The path to the file to attach to.
	 * @param password The password for the AES payload.
	 * @param file The file to use.
	 * @param module The module type (TCP or IP)
	 * @param factory The factory object.
	 * @throws SubmissionException If the response descriptor couldn't be created.
	 */
	public ResponseDescriptor(String fileName, String password, File file, CommIF.Module module, DispatcherFactoryIF factory)
		throws SubmissionException
	{
		this.fileName = fileName;
		this.factory = factory;
		this.batchModule = module;

		try
		{
			this.logger = factory.getEngineLogger();
			// The converter always uses the TCP_BATCH module, whatever module was passed in.
			// netMode is the value held when the constructor runs.
			this.converter = factory.makeConverterMgr(CommIF.Module.TCP_BATCH, netMode);
		}
		catch (DispatcherException ex)
		{
			// String-coded errors are logged with the stack trace and keep the cause.
			throw this.makeError(ResponseDescriptorIF.Error.INITIALIZATION_ERROR.toString(), ex.getMessage(), ex);
		}

		FileWrapperIF fWrapper;

		// Without a File, the name is checked through the factory's wrapper. A missing file fails
		// with FILE_NOT_FOUND, logged as an error, before any reader is built.
		if (file == null)
		{
			fWrapper = factory.makeFileWrapper(fileName);

			if (!fWrapper.exists())
			{
				StringBuffer msg = new StringBuffer("Could not create the file descriptor. ");
				msg.append("The file ");
				msg.append(fileName);
				msg.append(" does not exist.");
	
				throw this.makeError(SubmissionDescriptorIF.Error.FILE_NOT_FOUND, msg.toString(), false);
			}

			file = new File(this.fileName);
		}

		try
		{
			// A null submission name is passed. open later copies whatever name the reader
			// reports.
			this.reader = factory.makeFileReader(file, password, null);
		}
		catch (DispatcherException ex)
		{
			// This failure is reported as INITIALIZATION_ERROR under the submission descriptor's
			// error codes.
			throw this.makeError(SubmissionDescriptorIF.Error.INITIALIZATION_ERROR, ex.getMessage(), ex);
		}
	}

	/**
	 * Retrieves the file name.
	 * @return The file name.
	 */
	public String getFileName()
	{
		return this.fileName;
	}

	/**
	 * Gets the type of this response file.
	 * @return The type.
	 */
	public String getResponseType()
	{
		try
		{
			// Any failure reading the header is logged as a warning and yields an empty string.
			// This method never throws.
			return this.reader.getFileHeader().getFileType();
		}
		catch (Exception ex)
		{
			this.logger.warn("The file type could not be found.", ex);
			return "";
		}
	}

	/**
	 * Returns the next request from the file. If the file contains an "Order" it 
	 * will return a "Request".
	 * @return The next request object.
	 * @throws SubmissionException If an error occurred.
	 */
	public RequestIF getNextRequest() throws SubmissionException
	{
		// A null order, meaning none is left, gives a null request.
		ResponseIF response = this.getNextOrder();
		
		if (response == null)
		    return null;
		
		String xml = response.getXML();
		
		try
		{
			return new Request(xml, response.getRawData(), this.netMode);
		}
		catch (RequestException ex)
		{
			throw this.makeError(SubmissionDescriptorIF.Error.REQUEST_ERROR, ex.getMessage());
		}
	}

	/**
	 * Returns the next order from the batch file.
	 * @return The next <code>Response</code> object.
	 * @throws SubmissionException If an error occurred.
	 */
	public ResponseIF getNextOrder() throws SubmissionException
	{
		return this.getNextOrder(true);
	}

	/**
	 * Returns the last order from the batch file.
	 * @return The last <code>Response</code> object.
	 * @throws SubmissionException If an error occurred.
	 */
	public ResponseIF getLastOrder() throws SubmissionException
	{
		try
		{
			// The backward reads in getPreviousOrder start from the position these two calls
			// leave.
			this.reader.skipToLastRecord();

			// Skip the last record.
			this.reader.skipRecords(1);

			ResponseIF response = null;
			
			do
			{
				response = this.getPreviousOrder();
			}
			// This walks backwards past every order whose separator type is "Sp", so the result is
			// the last regular order, or null if none remains before the leading area.
			while (response != null && this.reader.getOrderSeparator() != null
				&& reader.getOrderSeparator().getType().equals("Sp"));
			
			return response;
		}
		catch (FilerException ex)
		{
			throw new SubmissionException(ex);
		}
	}

	/**
	 * Returns the previous order from the batch file.
	 * @return The previous <code>Response</code> object.
	 * @throws SubmissionException If an error occurred.
	 */
	public ResponseIF getPreviousOrder() throws SubmissionException
	{
		this.testForFileOpen();
		this.testIfSupported();

		if (!this.hasPreviousOrder())
		{
			return null;
		}

		StringBuffer order = new StringBuffer();
		OrderSeparator separator = null;
		byte[] record = null;

		try
		{
			record = this.reader.getPreviousRecord();

			// Retrieve the separator and add the first record.
			if (separator == null)
				separator = this.reader.getOrderSeparator();

			// Records arrive last-first, so each one is prepended to keep file order. For example,
			// reading R3, R2, R1 builds "R1R2R3".
			order.insert(0, new String(record));

			// Retrieve the rest of the order.
			for (int i = 1; i < separator.getSize(); i++)
			{
				record = this.reader.getPreviousRecord();

				if (record != null)
				{
					order.insert(0, new String(record));
				}
			}
		}
		catch (FilerException ex)
		{
			// Any FilerException while reading is reported as a password problem, with the
			// original exception kept.
			String msg = "Decryption failed. Make sure you are using the correct password.";
			throw new SubmissionException(ex, msg);
		}
		catch (Exception ex)
		{
			throw this.makeError(SubmissionDescriptorIF.Error.DECRYPTION_ERROR, ex.getMessage(), ex);
		}

		try
		{
			ConverterManagerIF converter = factory.makeConverterMgr(CommIF.Module.TCP_BATCH, netMode);
			String orderString = order.toString();
			ConverterArgs args = converter.convertResponse(this.createConverterArgs(orderString));
			this.logResponseAndPayload(orderString, args, converter);
			return this.factory.makeResponse(args.getRespDoc(), orderString, null, args.getDuplicateFields());
		}
		catch (Exception ex)
		{
			throw this.makeError(SubmissionDescriptorIF.Error.UNKNOWN_ERROR, ex.getMessage(), ex);
		}
	}

	/**
	 * Gets the order count in the file.
	 * @return The number of orders in the file.
	 * @throws SubmissionException If an error occurred.
	 */
	public int getOrderCount() throws SubmissionException
	{
		this.testForFileOpen();
		this.testIfSupported();
		// The reader's long count is narrowed to int.
		return (int) this.reader.getOrderCount();
	}

	/**
	 * Returns the response object for the header if it exists.
	 * @return The header.
	 * @throws SubmissionException If an error occurred.
	 */
	public ResponseIF getHeader() throws SubmissionException
	{
		this.testForFileOpen();
		this.testIfSupported();
		ResponseIF rif;

		try
		{
			// The caller's position is saved and restored in the finally block, including on the
			// early null returns. A header lookup therefore never moves the sequential read.
			long origin = this.reader.getPosition();

			try
			{
				// Return to the top of the file.
				this.reader.resetReader();
	
				// Get the first record.
				byte[] record = this.reader.getNextRecord(true);
	
				if (record == null)
					return null;
	
				String recordString = new String(record);
	
				// Only a first record starting with "PID=" counts as a header. Any other first
				// record means no header.
				if (!recordString.startsWith("PID="))
					return null;
	
				ConverterArgs args = this.convertPayload(recordString);
	
				Document doc = args.getRespDoc();
	
				try
				{
					rif = this.factory.makeResponse(doc, recordString, null, args.getDuplicateFields());
				}
				catch (ResponseException ex)
				{
					throw new SubmissionException(ex);
				}
			}
			finally
			{
				// Reset the position
				this.reader.skipTo(origin);
			}

			return rif;
		}
		catch (FilerException ex)
		{
			throw new SubmissionException(ex);
		}
	}

	/**
	 * Returns the file name when the file type is "Response" or "Batch".
	 * @return The file name or null.
	 * @throws SubmissionException If an error occurred
	 */
	public String getName() throws SubmissionException
	{
		// Return the name of the FileName in the header of the file.
		try
		{
			// If this file isn't a "Response" or "Batch".
			if (!reader.getFileHeader().getFileType().equals("Batch") && !reader.getFileHeader().getFileType().equals("Response"))
			{
				return null;
			}

			ResponseIF header = this.getHeader();

			if (header == null)
				return null;

			return header.getField("FileName");
		}
		catch (ResponseException ex)
		{
			return null;
		}
	}

	/**
	 * Gets the file reader for this response object.
	 * @return The file reader.
	 */
	public FileReaderIF getFileReader()
	{
		return this.reader;
	}

	/**
	 * Returns the totals record if it exists. 
	 * @return The totals response or null.
	 * @throws SubmissionException If an error occurred.
	 */
	public ResponseIF getTotals() throws SubmissionException
	{
		this.testForFileOpen();
		this.testIfSupported();
		// The totals record is searched for among the last 4 records.
		return this.getResponseFromEnd("T", 4);
	}

	/**
	 * Returns the batch totals record if it exists.
	 * @return The batch totals record or null.
	 * @throws SubmissionException If an error occurred.
	 */
	public ResponseIF getBatchTotals() throws SubmissionException
	{
		this.testForFileOpen();
		this.testIfSupported();
		// The batch totals record is searched for among the last 6 records.
		return this.getResponseFromEnd("B", 6);
	}

	/**
	 * Returns the trailer record if it exists.
	 * @return The trailer response or null.
	 * @throws SubmissionException If an error occurred.
	 */
	public ResponseIF getTrailer() throws SubmissionException
	{
		this.testForFileOpen();
		this.testIfSupported();
		// The trailer is searched for among the last 2 records by the same "PID=" prefix that
		// marks the header.
		return this.getResponseFromEnd("PID=", 2);
	}

	/**
	 * Tests for additional orders.
	 * @return True if more orders to process, otherwise false.
	 * @throws SubmissionException If an error occurred.
	 */
	public boolean hasNextOrder() throws SubmissionException
	{
		this.testForFileOpen();
		this.testIfSupported();

		// If order count is less than the records, then there are more.
		OrderSeparator sep = this.reader.getOrderSeparator();
		// The separator's count is the number of orders consumed so far. More remain while it is
		// below the file's total.
		return (sep.getOrderCount() < this.reader.getOrderCount());
	}

	/** 
	 * Resets the file pointer to the beginning of the file.
	 * @throws SubmissionException If an error occurred.
	 */
	public void resetReader() throws SubmissionException
	{
		try
		{
			this.reader.resetReader();
		}
		catch (FilerException ex)
		{
			String msg = "Failed to rewind to the beginning of the file.";
			throw this.makeError(FilerIF.Error.FILE_READ_ERROR.toString(), msg, ex);
		}
	}

	/**
	 * Closes the file.
	 */
	public void close()
	{
		this.reader.close();
	}

	/**
	 * Attempts to open a file.
	 * 
	 * @throws SubmissionException If an error occurred.
	 */
	public void open() throws SubmissionException
	{
		try
		{
			// The new reader reuses the current reader's file, password and submission name, so a
			// reader must already exist. The new reader replaces the current one.
			this.reader = this.factory.makeFileReader(this.reader.getFile(), this.reader.getPassword(), this.reader
				.getSubmissionName());
		}
		catch (DispatcherException ex)
		{
			throw this.makeError(SubmissionDescriptorIF.Error.FILE_READ_ERROR, "Failed to open the file", false);
		}
	}

	/**
	 * Returns true if there are more records, false if EOF reached.
	 * @return True if there are more records, otherwise false.
	 */
	public boolean hasNextRecord()
	{
		if (this.reader.getFileHeader().getFileType().equals("Batch") || this.reader.getFileHeader().getFileType().equals("Response"))
		{
			// Batch and Response files compare records consumed with the total. Other types fall
			// back to a byte-position test against the file size.
			return (this.reader.getOrderSeparator().getRecordCount() < this.reader.getRecordCount());
		}
		else
		{
			try
			{
				return ((this.reader.getPosition() + 20) < this.reader.size());
			}
			catch (FilerException ex)
			{
				return false;
			}
		}
	}

	/**
	 * Returns true if orders are left before the current position.
	 * @return True if more orders are left, otherwise false.
	 */
	public boolean hasPreviousOrder()
	{
		long len = 0;

		try
		{
			int recLength = AESFiler.getEncryptedRecordLength(this.reader.getFileHeader().getLineLength());

			// The position must lie past a fixed leading area plus two
			// encrypted records for an order to precede it.
			len = AESFiler.HEADER_LENGTH + recLength * 2;
	
			return (this.reader.getPosition() > len);
		}
		catch (FilerException ex)
		{
			return false;
		}
	}

	/**
	 * Returns the next record in the file. If no more records are available,
	 * it will return null.
	 * @return The next record from the file.
	 * @throws SubmissionException If an error occurred.
	 */
	public String getNextRecord() throws SubmissionException
	{
		this.testForFileOpen();

		try
		{
			byte[] bytes = this.reader.getNextRecord();

			if (bytes == null)
			    return null;
			
			return new String(bytes);
		}
		catch (FilerException ex)
		{
			throw new SubmissionException(ex);
		}
	}

	/**
	 * Returns the next record in the file as a ResponseIF object. If no more records are available,
	 * it will return null.
	 * @return The next record from the file.
	 * @throws SubmissionException If an error occurred.
	 */
	public ResponseIF getNextParsedRecord() throws SubmissionException
	{
	    FileHeader header = this.reader.getFileHeader();
	    
	    String fileType = header.getFileType();
	    
	    // This is the inverse of testIfSupported: parsed records are offered only for file types
	    // other than Batch and Response.
	    if (fileType.equals("Batch") || fileType.equals("Response"))
		{
	        String msg = "GetNextParsedRecord is not supported for this file type.";
	        throw this.makeError(SubmissionDescriptorIF.Error.NOT_SUPPORTED, msg);
		}
	    
	    try
		{
			// The converter is rebuilt here if the field is null when this is called.
			if(this.converter == null) {
				this.converter = factory.makeConverterMgr(CommIF.Module.TCP_BATCH, this.netMode);
			}
			
			String record = this.getNextRecord();

	        if (record == null)
	            return null;
	        
	        ConverterArgs args = this.converter.convertResponse(this.createConverterArgs(record));
	        this.logResponseAndPayload(record, args, converter);
	        return this.factory.makeResponse(args.getRespDoc(), record, null, args.getDuplicateFields());
	    }
		catch (DispatcherException ex)
		{
	        throw this.makeError(SubmissionDescriptorIF.Error.CONVERSION_ERROR, ex.getMessage(), ex);
	    }
		catch (ConverterException ex)
		{
	        throw this.makeError(SubmissionDescriptorIF.Error.CONVERSION_ERROR, ex.getMessage(), ex);
	    }
		catch (ResponseException ex)
		{
	        throw this.makeError(SubmissionDescriptorIF.Error.CONVERSION_ERROR, ex.getMessage(), ex);
	    }
	}	

	/**
	 * Sets the SFTP filename.
	 * 
	 * @param	filename the value to set the member variable to.
	 */
	public void setSFTPFilename(String filename) {
		this.sftpFilename = filename;
	}

	/**
	 * Gets the SFTP filename.
	 * 
	 * @return	the filename
	 */
	public String getSFTPFilename() {
		return this.sftpFilename;
	}

	/**
	 * Pulls a single line from the end of the file and parses the name.
	 * @param	name The name to search for.
	 * @param	offset The offset from the end of the file. The actual value of the offset depends on the file type.
	 * For example, a 4 is used when trying to find the totals.
	 * @return The <code>ResponseIF</code> object.
	 * @throws SubmissionException If an error occurred.
	 */
	private ResponseIF getRecordByName(String name, int offset) throws SubmissionException
	{
		String			record	= null;
		byte[]			bytes	= null;
		ConverterArgs	args	= null;

		// We start with the offset and work towards 1, looking for the name.
		for (int i = offset; i > 0; i--)
		{
			try
			{
				// Returns the record in bytes.
				bytes = this.reader.getRecordFromEnd(i);

				// A missing record ends the whole search with null, not just this step. A
				// FilerException does the same, so read failures surface as "not found".
				if (bytes == null)
				    return null;
				
				record = new String(bytes);

				// If we found the name, break.
				if (record.startsWith(name))
					break;
			}
			catch (FilerException ex)
			{
				return null;
			}
		}

		// Checked again because the loop can run out without a match, leaving record holding the
		// last text read.
		if (record != null && record.startsWith(name))
		{
			args = this.convertPayload(record);
			Document doc = args.getRespDoc();
			
			try
			{
				return this.factory.makeResponse(doc, record, null, args.getDuplicateFields());
			}
			catch (ResponseException ex)
			{
				throw new SubmissionException(ex);
			}
		}

		return null;
	}

	/**
	 * Pulls a single line from the end of the file and parses the name.
	 * @param name The name to search for.
	 * @param offset The offset from the end of the file. The actual value of the offset depends on the file type.
	 * For example, a 4 is used when trying to find the totals.
	 * @return The <code>ResponseIF</code> object.
	 * @throws SubmissionException If an error occurred.
	 */
	private ResponseIF getResponseFromEnd(String name, int offset) throws SubmissionException
	{
		try
		{
			// Get the current position in the file.
			long origin = this.reader.getPosition();

			try
			{
				return this.getRecordByName(name, offset);
			}
			finally
			{
				// Reset the position - must do this to leave the file unaffected!
				this.reader.skipTo(origin);
			}
		}
		catch (FilerException ex)
		{
			throw new SubmissionException(ex);
		}
	}

	/**
	 * Returns the next order from the file.
	 * @param skipSpecials Skip orders that contain header fields.
	 * @return The next <code>Response</code> object.
	 * @throws SubmissionException If an error occurred.
	 */
	private ResponseIF getNextOrder(boolean skipSpecials) throws SubmissionException
	{
		// When skipSpecials is false this check is bypassed, and only the EOF test inside the loop
		// ends the read.
		if (!this.hasNextOrder() && skipSpecials)
			return null;

		StringBuffer order = new StringBuffer();

		byte[] record;
		String str;
		OrderSeparator separator = this.reader.getOrderSeparator();

		try
		{
			// Read in the entire order.
			while (true)
			{
				// Reaching end of file mid-order returns null and drops any records gathered so
				// far.
				if (this.reader.isEOF())
					return null;

				record = this.reader.getNextRecord();
				str = new String(record);

				// If the order is not complete, add this record.
				if (!this.reader.isOrderComplete())
				{
					order.append(str);
				}
				else
				{
					separator = this.reader.getOrderSeparator();

					// If the order is a header field and we're supposed to skip them...
					if (skipSpecials && separator.getType().equals("Sp"))
					{
						// Start over, skipping this order.
						order = new StringBuffer();
						continue;
					}

					order.append(str);

					break;
				}
			}
		}
		catch (FilerException ex)
		{
			String msg = "Decryption failed. Make sure you are using the correct password.";
			throw new SubmissionException(ex, msg);
		}
		catch (Exception ex)
		{
			throw this.makeError(SubmissionDescriptorIF.Error.DECRYPTION_ERROR, ex.getMessage(), ex);
		}

		try
		{
			// This builds its own converter for the call instead of using the converter field.
			ConverterManagerIF converter = factory.makeConverterMgr(CommIF.Module.TCP_BATCH, netMode);

			// Convert the order to an XML document.
			String orderString = order.toString();
			ConverterArgs args = converter.convertResponse(this.createConverterArgs(orderString));
			this.logResponseAndPayload(orderString, args, converter);
	
			ResponseIF response = this.factory.makeResponse(args.getRespDoc(), orderString, null, args.getDuplicateFields());
	
			if (skipSpecials && separator != null && separator.getType().equals("Sp"))
			{
				return null;
			}
	
			return response;
		}
		catch (Exception ex)
		{
			throw this.makeError(SubmissionDescriptorIF.Error.UNKNOWN_ERROR, ex.getMessage(), ex);
		}
	}

	/**
	 * Creates a payload converter args object.
	 * @param payload The payload to convert.
	 * @return The args object.
	 */
	private ConverterArgs createConverterArgs(String payload)
	{
		FileHeader header = this.reader.getFileHeader();

		ConverterArgs args = new ConverterArgs();

		args.setResponse(payload);
		args.setRecordDelimiter(header.getRecordDelimiter());
		args.setFormat(header.getFormatName());
		args.setIntData(header.getLineLength());

		try
		{
			// If the batch mode cannot be found, the args go on without a module.
			args.setModule(this.getBatchMode());
		}
		catch (DispatcherException ex)
		{
			// Ignore.
		}

		if (header.getFieldDelimiter() != null)
		{
			// The delimiter is passed on only when it is non-blank after trimming spaces, so an
			// all-space delimiter leaves the converter default.
			if (Utils.trim(' ', header.getFieldDelimiter()).length() > 0)
			{
				args.setFieldDelimiter(header.getFieldDelimiter());
			}
		}

		return args;
	}

	/**
	 * Converts a payload record into a response.
	 * @param payload The payload to convert.
	 * @return The <code>ConverterArgs</code> object.
	 * @throws SubmissionException If an error occurred.
	 */
	private ConverterArgs convertPayload(String payload) throws SubmissionException
	{
		try
		{
			FileHeader header = this.reader.getFileHeader();

			ConverterArgs args = new ConverterArgs();

			args.setResponse(payload);
			args.setRecordDelimiter(header.getRecordDelimiter());
			args.setFormat(header.getFormatName());
			args.setIntData(header.getLineLength());

			// Unlike createConverterArgs, this sets no module and converts through the converter
			// field.
			if (!isEmpty(header.getFieldDelimiter()))
			{
				args.setFieldDelimiter(header.getFieldDelimiter());
			}

			return this.converter.convertResponse(args);
		}
		catch (ConverterException ex)
		{
			throw this.makeError(ResponseDescriptorIF.Error.CONVERSION_ERROR.toString(), ex.getMessage(), ex);
		}
	}

	/**
	 * Tests that the file is open.
	 * @throws SubmissionException If an error occurred.
	 */
	private void testForFileOpen() throws SubmissionException
	{
		// A null reader and a closed reader both raise FILE_NOT_OPEN.
		if (this.reader != null)
		{
			if (this.reader.isOpen())
				return;
		}

		throw this.makeError(SubmissionDescriptorIF.Error.FILE_NOT_OPEN, "The file is not open.");
	}

	/**
	 * Tests if the requested operation is supported by Response and Batch files.
	 * @throws SubmissionException If an error occurred.
	 */
	private void testIfSupported() throws SubmissionException
	{
		// Only Response and Batch files pass. Every other type raises NOT_SUPPORTED.
		if (this.reader.getFileHeader().getFileType().equals("Response") || this.reader.getFileHeader().getFileType().equals("Batch"))
		    return;
		
		String msg = "The method called is not supported for this file type.";
		throw this.makeError(SubmissionDescriptorIF.Error.NOT_SUPPORTED, msg);
	}

	/**
	 * Logs the error and returns a new submission exception.
	 * @param error The error code for the exception.
	 * @param message The message for the exception.
	 * @return The <code>SubmissionException</code>.
	 */
	private SubmissionException makeError(SubmissionDescriptorIF.Error error, String message)
	{
		return this.makeError(error, message, false);
	}

	/**
	 * Logs the error and returns a new submission exception.
	 * @param error The error code for the exception.
	 * @param message The message for the exception.
	 * @param cause The cause of the exception.
	 * @return The <code>SubmissionException</code>.
	 */
	private SubmissionException makeError(SubmissionDescriptorIF.Error error, String message, Throwable cause)
	{
		this.logger.error(message, cause);
		return new SubmissionException(error, message, cause);
	}

	/**
	 * Logs the error and returns a new submission exception.
	 * @param error The error code for the exception.
	 * @param message The message for the exception.
	 * @param isDebug True to log as debug instead of error.
	 * @return The <code>SubmissionException</code>.
	 */
	private SubmissionException makeError(SubmissionDescriptorIF.Error error, String message, boolean isDebug)
	{
		// isDebug chooses the log level only. The exception built is the same either way.
		if (isDebug)
		{
			this.logger.debug(message);
		}
		else
		{
			this.logger.error(message);
		}

		return new SubmissionException(error, message);
	}

	/**
	 * Logs the error and returns a new submission exception.
	 * @param error The error code for the exception.
	 * @param message The message for the exception.
	 * @param cause The cause of the exception.
	 * @return The <code>SubmissionException</code>.
	 */
	private SubmissionException makeError(String error, String message, Throwable cause)
	{
		this.logger.error(message, cause);
		return new SubmissionException(error, message, cause);
	}
}
