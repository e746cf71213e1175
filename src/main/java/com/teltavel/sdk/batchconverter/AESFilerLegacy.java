package com.teltavel.sdk.batchconverter;

import com.teltavel.sdk.filer.FilerException;
import com.teltavel.sdk.filer.FilerIF;
import com.teltavel.sdk.framework.interfaces.SecurityManagerIF;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The older encrypted batch format.
 * <p>
 * <b>Format.</b> The file has no header. It is a row of records of one size. Each record is the
 * clear record (121 bytes for a Spectrum batch record, its record delimiter included) encrypted
 * on its own with AES-128 in CBC mode with PKCS5 padding: 16 bytes of IV, then the cipher text,
 * getRecordSize(clearSize) = 16 + 16 * (clearSize / 16 + 1) bytes in all (144 for 121). The key
 * is the first 16 bytes of the SHA-256 digest of the password in UTF-8. The file may end with a
 * clear end record: "EOFEOFEOF" filled with blanks to the record size.
 */
public class AESFilerLegacy implements FilerLegacyIF
{
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

	private String filename = null;
	private RandomAccessFile file = null;
	private SecurityManagerIF security = null;

	public AESFilerLegacy()
	{
	}

	public void setFilename(String filename)
	{
		this.filename = filename;
	}

	public String getFilename()
	{
		return filename;
	}

	public void openFile(String filename) throws FilerException
	{
		this.filename = filename;
		try
		{
			file = new RandomAccessFile(filename, "r");
		}
		catch (FileNotFoundException ex)
		{
			throw new FilerException(FilerIF.Error.FILE_NOT_FOUND, "The file " + filename + " does not exist.", ex);
		}
	}

	/**
	 * Closing a closed file does nothing.
	 */
	public void closeFile() throws FilerException
	{
		try
		{
			if (file != null)
				file.close();
		}
		catch (IOException ex)
		{
			throw new FilerException(FilerIF.Error.FILE_READ_ERROR, ex.getMessage(), ex);
		}
		finally
		{
			file = null;
		}
	}

	public long size() throws FilerException
	{
		try
		{
			return openedFile().length();
		}
		catch (IOException ex)
		{
			throw new FilerException(FilerIF.Error.FILE_READ_ERROR, ex.getMessage(), ex);
		}
	}

	public long bytesRead() throws FilerException
	{
		try
		{
			return openedFile().getFilePointer();
		}
		catch (IOException ex)
		{
			throw new FilerException(FilerIF.Error.FILE_READ_ERROR, ex.getMessage(), ex);
		}
	}

	public int getRecordSize(int clearSize)
	{
		return 16 + 16 * (clearSize / 16 + 1);
	}

	/**
	 * Reads up to size bytes; fewer only at the end of the file.
	 */
	public byte[] read(int size) throws FilerException
	{
		try
		{
			byte[] bytes = new byte[size];
			int count = openedFile().read(bytes);
			return Arrays.copyOf(bytes, Math.max(count, 0));
		}
		catch (IOException ex)
		{
			throw new FilerException(FilerIF.Error.FILE_READ_ERROR, ex.getMessage(), ex);
		}
	}

	public String decrypt(byte[] encrypted, String password) throws FilerException
	{
		try
		{
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(digest, 0, 16, "AES"), new IvParameterSpec(encrypted, 0, 16));
			return new String(cipher.doFinal(encrypted, 16, encrypted.length - 16), StandardCharsets.ISO_8859_1);
		}
		catch (GeneralSecurityException ex)
		{
			throw new FilerException(FilerIF.Error.DECRYPTION_ERROR, "The record could not be decrypted. Make sure the password is correct.", ex);
		}
	}

	public void seek(long position) throws FilerException
	{
		try
		{
			openedFile().seek(position);
		}
		catch (IOException ex)
		{
			throw new FilerException(FilerIF.Error.INVALID_FILE_POSITION, ex.getMessage(), ex);
		}
	}

	public void setSecurityManager(SecurityManagerIF security)
	{
		this.security = security;
	}

	public SecurityManagerIF getSecurityManager()
	{
		return security;
	}

	private RandomAccessFile openedFile() throws FilerException
	{
		if (file == null)
			throw new FilerException(FilerIF.Error.FILE_NOT_OPEN, "The file " + filename + " is not open.");
		return file;
	}
}
