package com.teltavel.sdk.framework.batch;

import com.teltavel.sdk.comm.CommIF;
import com.teltavel.sdk.common.FileName;
import com.teltavel.sdk.converter.ConverterArgs;
import com.teltavel.sdk.converter.ConverterException;
import com.teltavel.sdk.converter.ConverterManagerIF;
import com.teltavel.sdk.filer.FileHeader;
import com.teltavel.sdk.filer.FileReaderIF;
import com.teltavel.sdk.filer.FileWriterIF;
import com.teltavel.sdk.filer.FilerException;
import com.teltavel.sdk.filer.FilerIF;
import com.teltavel.sdk.filer.OrderSeparator;
import com.teltavel.sdk.framework.DispatcherBase;
import com.teltavel.sdk.framework.exceptions.DispatcherException;
import com.teltavel.sdk.framework.exceptions.SubmissionException;
import com.teltavel.sdk.framework.factory.DispatcherFactory;
import com.teltavel.sdk.framework.interfaces.NetMode;
import com.teltavel.sdk.framework.interfaces.RequestIF;
import com.teltavel.sdk.framework.interfaces.SubmissionDescriptorExIF;
import com.teltavel.sdk.framework.interfaces.SubmissionDescriptorIF;

import java.io.File;

/**
 * A batch file of orders being built for sending. A new file (one that does not exist or is
 * empty) is created with a "Batch" header when the descriptor is made; an existing one is left as
 * it is until openBatch() opens it for appending, which it does only while the batch is not
 * closed. Requests are added through an OrderWriter, each followed by its order separator, and
 * the running Amounts are kept. close() marks the batch closed, after which it is only read and
 * sent.
 */
public class SubmissionDescriptor extends DispatcherBase
	implements SubmissionDescriptorIF, SubmissionDescriptorExIF, SubmissionDescriptorImplIF
{
	/**
	 * The version field of the header record, as the converter's batch header format lays it out:
	 * "PID=" and the PID (10 characters), a blank, the control code (3), a blank, the file name
	 * (8), a blank, then 16 characters of version.
	 */
	private static final int VERSION_POSITION = 25;
	private static final int VERSION_LENGTH = 16;

	private CommIF.Module module = null;
	private File file = null;
	private String password = null;
	private String sftpFileName = null;
	private boolean batchOpen = false;

	private FileWriterIF writer = null;
	private OrderWriterIF orderWriter = null;
	private Amounts amounts = new Amounts();

	/**
	 * Makes the descriptor of a batch file, creating the file if it does not exist yet.
	 * @param module the batch module (TCP_BATCH or SFTP_BATCH)
	 * @param fileName the path of the file
	 * @param password the password of the file
	 * @throws SubmissionException if a new file cannot be created
	 */
	public SubmissionDescriptor(CommIF.Module module, String fileName, String password) throws SubmissionException
	{
		this(module, new File(fileName), password);
	}

	/**
	 * Makes the descriptor of a batch file, creating the file if it does not exist yet.
	 * @param module the batch module (TCP_BATCH or SFTP_BATCH)
	 * @param file the file
	 * @param password the password of the file
	 * @throws SubmissionException if a new file cannot be created
	 */
	public SubmissionDescriptor(CommIF.Module module, File file, String password) throws SubmissionException
	{
		this.module = module;
		this.batchModule = module;
		this.file = file;
		this.password = password;
		this.factory = new DispatcherFactory();
		this.netMode = module == CommIF.Module.SFTP_BATCH ? NetMode.INTERNET : NetMode.INTRANET;

		if (file.length() > 0)
			return;
		try
		{
			ConverterManagerIF converter = factory.makeConverterMgr(module, netMode);
			ConverterArgs args = converter.getResponseAttr("Response", module);
			FileHeader header = new FileHeader();
			header.setBatchClosed(false);
			header.setFileType("Batch");
			header.setRecordDelimiter(args.getRecordDelimiter());
			header.setFormatName(args.getFormat());
			header.setFieldDelimiter(args.getFieldDelimiter());
			// The records are split at the converter's record length by the OrderWriter.
			header.setLineLength(converter.getRecordLength());

			writer = factory.makeFileWriter(module, netMode);
			writer.createFile(file, password, header);
			orderWriter = factory.makeOrderWriter(writer, converter, password);
			batchOpen = true;
		}
		catch (DispatcherException ex)
		{
			throw makeError(SubmissionDescriptorIF.Error.FILE_CREATION_FAILURE, ex.getMessage(), ex);
		}
		catch (ConverterException ex)
		{
			throw makeError(SubmissionDescriptorIF.Error.INITIALIZATION_ERROR, ex.getMessage(), ex);
		}
		catch (FilerException ex)
		{
			throw new SubmissionException(ex);
		}
	}

	/**
	 * Opens an existing batch for appending. The totals are taken from its last order separator.
	 * A closed batch is left closed, and isBatchOpen() stays false.
	 * @throws SubmissionException if the file cannot be read, for example with a wrong password
	 */
	public void openBatch() throws SubmissionException
	{
		if (batchOpen)
			return;
		FileReaderIF reader = null;
		try
		{
			reader = factory.makeFileReader(file, password, getName());
			if (reader.getFileHeader().isBatchClosed())
			{
				getLogger().info("The batch " + file + " is closed and cannot be opened.");
				return;
			}
			byte[] last = reader.getRecordFromEnd(1);
			amounts = new Amounts();
			if (last != null)
			{
				OrderSeparator sep = new OrderSeparator(new String(last));
				amounts = new Amounts(sep.getTotals(), sep.getOrderCount(), sep.getRecordCount(), sep.getTotalRefunds(),
					sep.getTotalSales());
			}
			reader.close();
			reader = null;

			writer = factory.makeFileWriter(module, netMode);
			writer.openFile(file, password, false);
			orderWriter = factory.makeOrderWriter(writer, factory.makeConverterMgr(module, netMode), password);
			batchOpen = true;
		}
		catch (DispatcherException ex)
		{
			if (ex.getCause() instanceof FilerException)
				throw new SubmissionException((FilerException) ex.getCause());
			throw makeError(SubmissionDescriptorIF.Error.FILE_READ_ERROR, ex.getMessage(), ex);
		}
		catch (FilerException ex)
		{
			throw new SubmissionException(ex);
		}
		finally
		{
			if (reader != null)
				reader.close();
		}
	}

	/**
	 * Adds the header record of the submission, made by createSubmissionHeader. It gets an "Sp"
	 * separator.
	 * @throws SubmissionException BATCH_NOT_OPEN if the batch is not open, or if it cannot be
	 * written
	 */
	public void addHeader(RequestIF header) throws SubmissionException
	{
		testBatchOpen();
		amounts = orderWriter.addOrder(header, -1, true, false, amounts);
	}

	/**
	 * Adds an order to the submission and counts it in the totals.
	 * @throws SubmissionException BATCH_NOT_OPEN if the batch is not open, or if it cannot be
	 * converted or written
	 */
	public void addRequest(RequestIF request) throws SubmissionException
	{
		testBatchOpen();
		amounts = orderWriter.addOrder(request, -1, false, false, amounts);
		amounts.orders++;
	}

	/**
	 * Adds the trailer record of the submission, made by createSubmissionTrailer. It gets an
	 * "Sp" separator.
	 * @throws SubmissionException BATCH_NOT_OPEN if the batch is not open, or if it cannot be
	 * written
	 */
	public void addTrailer(RequestIF trailer) throws SubmissionException
	{
		testBatchOpen();
		amounts = orderWriter.addOrder(trailer, -1, true, false, amounts);
	}

	/**
	 * @return a copy of the running totals
	 */
	public Amounts getAmounts()
	{
		return new Amounts(amounts);
	}

	/**
	 * @return the name of the batch, the name of its file without path and extension
	 */
	public String getName()
	{
		return FileName.getName(file.getPath());
	}

	public String getFileName()
	{
		return file.getPath();
	}

	public File getFile()
	{
		return file;
	}

	public String getPassword()
	{
		return password;
	}

	public boolean isBatchOpen()
	{
		return batchOpen;
	}

	/**
	 * Closes the file of an open batch and marks the batch closed. A failure is logged.
	 */
	public void close()
	{
		if (!batchOpen)
			return;
		batchOpen = false;
		try
		{
			writer.close();
			FilerIF filer = factory.makeFiler(file.getPath());
			filer.openFile(password, true);
			filer.getFileHeader().setBatchClosed(true);
			filer.writeHeader();
			filer.close();
		}
		catch (FilerException ex)
		{
			getLogger().error("Failed to close the batch " + file, ex);
		}
		catch (DispatcherException ex)
		{
			getLogger().error("Failed to close the batch " + file, ex);
		}
	}

	/**
	 * Remembers the name the submission was sent under.
	 */
	public void setSFTPFileName(String fileName)
	{
		this.sftpFileName = fileName;
	}

	public String getSFTPFileName()
	{
		return sftpFileName;
	}

	public int getVersionPosition()
	{
		return VERSION_POSITION;
	}

	public int getVersionLength()
	{
		return VERSION_LENGTH;
	}

	private void testBatchOpen() throws SubmissionException
	{
		if (!batchOpen)
			throw makeError(SubmissionDescriptorIF.Error.BATCH_NOT_OPEN, "The batch " + file + " is not open.", null);
	}

	/**
	 * Logs the error and returns a new submission exception.
	 */
	private SubmissionException makeError(SubmissionDescriptorIF.Error error, String message, Throwable cause)
	{
		getLogger().error(message, cause);
		return new SubmissionException(error, message, cause);
	}
}
