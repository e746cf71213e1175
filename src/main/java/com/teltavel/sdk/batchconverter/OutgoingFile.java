package com.teltavel.sdk.batchconverter;

import com.teltavel.sdk.common.FileName;
import com.teltavel.sdk.common.Utils;
import com.teltavel.sdk.filer.FilerException;
import com.teltavel.sdk.framework.exceptions.SubmissionException;
import com.teltavel.sdk.framework.factory.DispatcherFactory;
import com.teltavel.sdk.framework.factory.DispatcherFactoryIF;
import com.teltavel.sdk.framework.interfaces.ResponseDescriptorIF;
import com.teltavel.sdk.framework.interfaces.SecurityManagerIF;
import com.teltavel.sdk.framework.interfaces.SubmissionDescriptorIF;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Reads fixed-size encrypted records through an AESFilerLegacy and decrypts each one with the
 * password given to the constructor.
 */
public class OutgoingFile implements OutgoingFileIF
{
	private FilerLegacyIF filer				= null;
	private Logger logger					= null;
	private String password					= null;
	/**
	 * The default record length is 121 bytes. getNextRecord lets the filer pick the size of each
	 * read from this value.
	 */
	private int recordSize 					= 121;

	public OutgoingFile(String filename, String password) throws Exception
	{
		DispatcherFactoryIF factory = new DispatcherFactory();
		this.password = password;
		
		//Use a filer to read and decrypt the records of the actual file.
		filer = new AESFilerLegacy();
		logger = factory.getEngineLogger();

		filer.setFilename(filename);
		
		// An open failure is logged and rethrown as a SubmissionException that keeps the filer's
		// error code.
		try
		{
			filer.openFile(filename);
		}
		catch (FilerException ex)
		{
			throw makeException(ex.getError().toString(), ex.getMessage(), ex);
		}
	}

	/**
	 * Determine whether another record can be read
	 * @return boolean TRUE value if there is another record
	 */	
	@Override
	public boolean hasNextRecord() 
	{
		try 
		{
			// If fewer than recordSize bytes are left, this counts as the end of the file, so a
			// trailing partial record is never read. A filer error is also logged and counts as
			// the end.
			if (filer.size() - filer.bytesRead() < recordSize)
			{
				return false;
			}
			return true;
		} 
		catch (FilerException ex) 
		{
			logger.error("Failed to determine if there is a next record", ex);
			return false;
		}
	}

	/**
	 * Return the next record from the batch file
	 * @return byte array with the decrypted record, the raw bytes of an EOF record,
	 * or null at the end marker
	 * @exception SubmissionException if the record could not be read
	 */
	@Override
	public byte[] getNextRecord() throws SubmissionException
	{
		int currRecordSize = filer.getRecordSize(recordSize);
		
		try
		{
			byte[] encrypted = filer.read(currRecordSize);

			// The order of these checks matters. An EOF record is returned raw and not decrypted.
			// A record starting with "EOFEOFEOF" returns null, which ends the reading loop in
			// ConvertBatch.
			if (Utils.compareToEOF(encrypted) == true)
			{
				return encrypted;
			}
			
			else if((new String(encrypted)).startsWith("EOFEOFEOF"))
			{
				return null;
			}
			//Decrypt
			String decrypted = filer.decrypt(encrypted, password);
			return decrypted.getBytes();
		}
		catch (FilerException ex)
		{
			throw makeException(ex.getError().toString(), ex.getMessage(), ex);
		}
	}

	/**
	 * Close the batch file
	 */
	
	@Override
	public void close() 
	{
		try
		{
			filer.closeFile();
		}
		catch(FilerException ex)
		{
			logger.warn("Failed to close the file.", ex);
		}
	}

	/**
	 * Rewind the reading pointer back to the beginning of the file
	 * @exception SubmissionException is thrown if the rewind was unsuccessful
	 */
	
	@Override
	public void resetReader() throws SubmissionException
	{
		try
		{
			filer.seek(0);
		} 
		catch (FilerException ex) 
		{
			throw makeException(ResponseDescriptorIF.Error.FILE_READ_ERROR.toString(), 
					"Failed to rewind to the beginning of the file.", ex);
		}
	}

	/**
	 * Set the security manager that will be used for decryption
	 * @param security SecurityManagerIF
	 */
	@Override
	public void setSecurityManager(SecurityManagerIF security) 
	{
		filer.setSecurityManager(security);
	}
	
	@Override
	public SecurityManagerIF getSecurityManager(){
		return filer.getSecurityManager();
	}
	
	/**
	 * Return the name of the file specified in the constructor
	 */
	@Override
	public String getFileName() 
	{
		return new FileName(filer.getFilename()).getName();
	}
	
	/**
	 * Return the path name of the file passed via the constructor
	 */
	@Override
	public String getFilePath()
	{
		return filer.getFilename();
	}

	/**
	 * Decrypt the entire file to the given file
	 * @param outputFile File the decrypted file
	 * @exception SubmissionException is thrown on decryption error
	 */
	@Override
	public void decryptFile(File outputFile) throws SubmissionException
	{
		FileOutputStream decrypted = null;	
		try
		{
			decrypted = new FileOutputStream(outputFile);
		}
		catch(FileNotFoundException fe)
		{
			throw makeException(SubmissionDescriptorIF.Error.DECRYPTION_ERROR.toString(), fe.getMessage(), fe);
		}
		
		while (hasNextRecord()) 
		{
			byte[] record = null;
			
			try
			{
				record = getNextRecord(); 
			}
			catch(SubmissionException ex)
			{
				try { decrypted.close(); } catch(IOException e) {}
				throw makeException(ex.getError().toString(), "Exception reading the record.", ex);
			}
			
			// the end marker ends the records
			if (record == null)
			{
				break;
			}
			
			try
			{
				decrypted.write(record);
				// newline after each record
				decrypted.write(10);
			}
			catch(IOException e)
			{	
				try { decrypted.close(); } catch(IOException ce) {}
				throw makeException(SubmissionDescriptorIF.Error.DECRYPTION_ERROR.toString(), "Exception writing the record.", e);
			}
		}
		
		// A failure to close the output is ignored. The input is then closed as well, so this
		// reader can't be used after decryptFile.
		try
		{
			decrypted.close();
		}
		catch(IOException e) {}
		
		close();
	}

	@Override
	public void decryptFile(String outputFName) throws SubmissionException
	{
		decryptFile(new File(outputFName));
	}
	
	/**
	 * Close and delete the current input file from the file system
	 */
	@Override
	public void deleteFile()
	{
		// A close failure is ignored, and the result of the delete is not checked.
		try
		{
			filer.closeFile();
		}
		catch(FilerException ex){}

		File file = new File(filer.getFilename());
		file.delete();
	}
	
	/**
	 * Logs the failure and returns the exception; the caller must throw it.
	 */
	private SubmissionException makeException(String error, String message, Throwable cause)
	{
		logger.error(message, cause);
		return new SubmissionException(error, message, cause);
	}
	
}
