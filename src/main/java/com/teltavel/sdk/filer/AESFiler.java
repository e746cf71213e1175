package com.teltavel.sdk.filer;

import com.teltavel.sdk.comm.CommIF;
import com.teltavel.sdk.common.Utils;
import com.teltavel.sdk.framework.interfaces.SFTPSecurityManagerIF;
import com.teltavel.sdk.framework.interfaces.SecurityManagerIF;
import com.teltavel.sdk.framework.interfaces.TCPSecurityManagerIF;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;

/**
 * The SDK's encrypted record file.
 * <p>
 * <b>Format.</b> The file starts with a header of 165 ASCII bytes, which is not encrypted:
 * <pre>
 * offset length
 *   0      8    "AESREC01"
 *   8      1    batch closed, 'Y' or 'N'
 *   9      6    line length, decimal, 0 for records of variable length
 *  15     32    salt of the key, hex
 *  47      8    record delimiter, hex of its bytes, blank for none
 *  55      8    field delimiter, hex of its bytes, blank for none
 *  63     32    file type, blank padded
 *  95     32    format name, blank padded
 * 127     38    blanks
 * </pre>
 * The records follow. Each one is encrypted on its own with AES-128 in CBC mode with PKCS5
 * padding and a random IV, under a key derived from the password and the salt with
 * PBKDF2WithHmacSHA256 (10000 iterations). Its clear text is a kind byte ('D' data record, 'S'
 * separator record), the length of the record as 6 decimal digits, then the record. With a
 * line length L above 0 the record is filled with zero bytes to C = max(L, 80) bytes (80 is the
 * length of an OrderSeparator record), so every record takes the same
 * getEncryptedRecordLength(L) = 16 + 16 * ((7 + C) / 16 + 1) bytes on disk: the IV, then the
 * cipher text. Record n (0 based) starts at 165 + n * that length, so a reader can seek to a
 * record by its byte offset and read backwards. With a line length of 0 each record is
 * written as its length in 4 bytes (big endian) followed by the IV and the cipher text of the
 * unfilled clear text, and the file can only be read forwards.
 * <p>
 * A wrong password fails when the first record is decrypted, with DECRYPTION_ERROR.
 */
public class AESFiler implements FilerIF
{
	/** The length of the header, the offset of the first record. */
	public static final int HEADER_LENGTH = 165;

	private static final String MAGIC = "AESREC01";
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	// The kind byte and the 6 length digits in front of each clear record.
	private static final int PREFIX = 7;
	private static final int ITERATIONS = 10000;
	private static final SecureRandom random = new SecureRandom();

	private Logger logger = null;
	private FileHeader header = null;
	private File file = null;
	private RandomAccessFile raf = null;
	private SecretKeySpec key = null;
	private byte[] salt = null;
	// Made once by testCipher and initialised anew for each record.
	private Cipher cipher = null;
	private SecurityManagerIF manager = null;
	private boolean separator = false;

	/**
	 * Creates a filer with the default header: a closed file of variable length records.
	 */
	public AESFiler(Logger logger) throws FilerException
	{
		this(createHeader(), logger);
	}

	/**
	 * Creates a filer that makes new files with the header given.
	 */
	public AESFiler(FileHeader header, Logger logger) throws FilerException
	{
		this.logger = logger;
		this.header = header;
		testCipher();
	}

	/**
	 * Creates a filer for an existing file and reads its header. No password is needed for this.
	 * @throws FilerException FILE_NOT_FOUND if there is no such file, INVALID_FILE_TYPE if it is
	 * not an encrypted record file
	 */
	public AESFiler(String fileName, Logger logger) throws FilerException
	{
		this.logger = logger;
		testCipher();
		file = new File(fileName);
		byte[] bytes = new byte[HEADER_LENGTH];
		RandomAccessFile in = null;
		try
		{
			in = new RandomAccessFile(file, "r");
			in.readFully(bytes);
		}
		catch (FileNotFoundException ex)
		{
			throw makeError(FilerIF.Error.FILE_NOT_FOUND, "The file " + fileName + " does not exist.", ex);
		}
		catch (IOException ex)
		{
			throw makeError(FilerIF.Error.INVALID_FILE_TYPE, "The file " + fileName + " has no file header.", ex);
		}
		finally
		{
			closeQuietly(in);
		}
		parseHeader(new String(bytes, StandardCharsets.ISO_8859_1));
	}

	/**
	 * Maps the line length of a header to the length of one encrypted record on disk.
	 * @param lineLength the line length, record delimiter included
	 * @return the length of an encrypted record, 0 for variable length records
	 */
	public static int getEncryptedRecordLength(int lineLength)
	{
		if (lineLength <= 0)
			return 0;
		return 16 + 16 * ((PREFIX + getCapacity(lineLength)) / 16 + 1);
	}

	private static int getCapacity(int lineLength)
	{
		return Math.max(lineLength, OrderSeparator.LENGTH);
	}

	private static FileHeader createHeader()
	{
		FileHeader h = new FileHeader();
		h.setBatchClosed(true);
		h.setLineLength(0);
		return h;
	}

	public void encryptFile(String source, String target, String password) throws FilerException
	{
		InputStream in = null;
		try
		{
			in = new BufferedInputStream(new FileInputStream(source));
		}
		catch (FileNotFoundException ex)
		{
			throw makeError(FilerIF.Error.FILE_NOT_FOUND, "The file " + source + " does not exist.", ex);
		}
		try
		{
			createFile(target, password);
			int capacity = header.getLineLength() > 0 ? getCapacity(header.getLineLength()) : Integer.MAX_VALUE;
			ByteArrayOutputStream line = new ByteArrayOutputStream();
			boolean split = false;
			int c;
			// Each line is a record, without its new line. A line longer than a record is split.
			while ((c = in.read()) != -1)
			{
				if (c == '\n')
				{
					if (!split || line.size() > 0)
						writeRecord(line.toByteArray(), true);
					line.reset();
					split = false;
					continue;
				}
				line.write(c);
				split = false;
				if (line.size() == capacity)
				{
					writeRecord(line.toByteArray(), true);
					line.reset();
					split = true;
				}
			}
			if (line.size() > 0)
				writeRecord(line.toByteArray(), true);
		}
		catch (IOException ex)
		{
			throw makeError(FilerIF.Error.ENCRYPTION_ERROR, "Failed to read the file " + source + ".", ex);
		}
		finally
		{
			closeQuietly(in);
			close();
		}
	}

	public void decryptFile(String source, String target) throws FilerException
	{
		String password = null;
		if (manager != null)
		{
			if (manager.getProtocol() == CommIF.Module.TCP_BATCH)
				password = ((TCPSecurityManagerIF) manager).getAESPassword();
			else
				password = ((SFTPSecurityManagerIF) manager).getAESPassword();
		}
		AESFiler in = new AESFiler(source, logger);
		OutputStream out = null;
		try
		{
			in.openFile(password, false);
			out = new BufferedOutputStream(new FileOutputStream(target));
			byte[] record;
			while ((record = in.readRecord()) != null)
			{
				if (in.isSeparator())
					continue;
				out.write(record);
				if (record.length == 0 || record[record.length - 1] != '\n')
					out.write('\n');
			}
		}
		catch (IOException ex)
		{
			throw makeError(FilerIF.Error.FILE_WRITE_ERROR, "Failed to write the file " + target + ".", ex);
		}
		finally
		{
			in.close();
			closeQuietly(out);
		}
	}

	public void setSecurityManager(SecurityManagerIF manager)
	{
		this.manager = manager;
	}

	public FileHeader getFileHeader()
	{
		return header;
	}

	public File getFile()
	{
		return file;
	}

	public void createFile(String fileName, String password) throws FilerException
	{
		testNotOpen();
		file = new File(fileName);
		salt = new byte[16];
		random.nextBytes(salt);
		try
		{
			raf = new RandomAccessFile(file, "rw");
			raf.setLength(0);
			raf.write(formatHeader());
		}
		catch (IOException ex)
		{
			close();
			throw makeError(FilerIF.Error.FILE_CREATION_FAILURE, "Failed to create the file " + fileName + ".", ex);
		}
		key = makeKey(password);
	}

	public void openFile(String password, boolean write) throws FilerException
	{
		testNotOpen();
		try
		{
			raf = new RandomAccessFile(file, write ? "rw" : "r");
			raf.seek(HEADER_LENGTH);
		}
		catch (IOException ex)
		{
			close();
			throw makeError(FilerIF.Error.FILE_NOT_FOUND, "Failed to open the file " + file + ".", ex);
		}
		key = makeKey(password);
	}

	public void writeHeader() throws FilerException
	{
		testOpen();
		try
		{
			long position = raf.getFilePointer();
			raf.seek(0);
			raf.write(formatHeader());
			raf.seek(Math.max(position, HEADER_LENGTH));
		}
		catch (IOException ex)
		{
			throw makeError(FilerIF.Error.FILE_WRITE_ERROR, "Failed to write the file header.", ex);
		}
	}

	public byte[] readRecord() throws FilerException
	{
		testOpen();
		byte[] plain;
		try
		{
			if (raf.getFilePointer() >= raf.length())
				return null;
			byte[] body = new byte[getRecordLength() > 0 ? getRecordLength() : raf.readInt()];
			raf.readFully(body);
			cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(body, 0, 16));
			plain = cipher.doFinal(body, 16, body.length - 16);
		}
		catch (IOException ex)
		{
			throw makeError(FilerIF.Error.FILE_READ_ERROR, "Failed to read a record of the file " + file + ".", ex);
		}
		catch (GeneralSecurityException ex)
		{
			throw makeError(FilerIF.Error.DECRYPTION_ERROR, "The record could not be decrypted. Make sure the password is correct.", ex);
		}
		int length = -1;
		if (plain.length >= PREFIX && (plain[0] == 'D' || plain[0] == 'S'))
		{
			try
			{
				length = Integer.parseInt(new String(plain, 1, PREFIX - 1, StandardCharsets.ISO_8859_1));
			}
			catch (NumberFormatException ex)
			{
				// Left at -1, reported below.
			}
		}
		if (length < 0 || length > plain.length - PREFIX)
			throw makeError(FilerIF.Error.DECRYPTION_ERROR, "The record could not be decrypted. Make sure the password is correct.", null);
		separator = plain[0] == 'S';
		return Arrays.copyOfRange(plain, PREFIX, PREFIX + length);
	}

	public boolean isSeparator()
	{
		return separator;
	}

	public void writeRecord(byte[] record, boolean data) throws FilerException
	{
		testOpen();
		int recordLength = getRecordLength();
		int capacity = recordLength > 0 ? getCapacity(header.getLineLength()) : record.length;
		if (record.length > capacity || record.length > 999999)
			throw makeError(FilerIF.Error.FILE_WRITE_ERROR, "The record is longer than the line length " + capacity + ".", null);
		byte[] plain = new byte[PREFIX + capacity];
		plain[0] = (byte) (data ? 'D' : 'S');
		System.arraycopy(String.format("%06d", record.length).getBytes(StandardCharsets.ISO_8859_1), 0, plain, 1, PREFIX - 1);
		System.arraycopy(record, 0, plain, PREFIX, record.length);
		try
		{
			byte[] iv = new byte[16];
			random.nextBytes(iv);
			cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
			byte[] encrypted = cipher.doFinal(plain);
			if (recordLength == 0)
				raf.writeInt(16 + encrypted.length);
			raf.write(iv);
			raf.write(encrypted);
		}
		catch (GeneralSecurityException ex)
		{
			throw makeError(FilerIF.Error.ENCRYPTION_ERROR, "The record could not be encrypted.", ex);
		}
		catch (IOException ex)
		{
			throw makeError(FilerIF.Error.FILE_WRITE_ERROR, "Failed to write a record to the file " + file + ".", ex);
		}
	}

	public long getPosition() throws FilerException
	{
		testOpen();
		try
		{
			return raf.getFilePointer();
		}
		catch (IOException ex)
		{
			throw makeError(FilerIF.Error.FILE_READ_ERROR, ex.getMessage(), ex);
		}
	}

	public void seek(long position) throws FilerException
	{
		testOpen();
		try
		{
			if (position < HEADER_LENGTH || position > raf.length())
				throw makeError(FilerIF.Error.INVALID_FILE_POSITION, "The position " + position + " is outside the records of the file.", null);
			raf.seek(position);
		}
		catch (IOException ex)
		{
			throw makeError(FilerIF.Error.INVALID_FILE_POSITION, ex.getMessage(), ex);
		}
	}

	public long size() throws FilerException
	{
		testOpen();
		try
		{
			return raf.length();
		}
		catch (IOException ex)
		{
			throw makeError(FilerIF.Error.FILE_READ_ERROR, ex.getMessage(), ex);
		}
	}

	public int getRecordLength()
	{
		return getEncryptedRecordLength(header.getLineLength());
	}

	public int getHeaderLength()
	{
		return HEADER_LENGTH;
	}

	/**
	 * Closes the file. Closing a closed filer does nothing.
	 */
	public void close() throws FilerException
	{
		if (raf == null)
			return;
		try
		{
			raf.close();
		}
		catch (IOException ex)
		{
			throw makeError(FilerIF.Error.FILE_WRITE_ERROR, "Failed to close the file " + file + ".", ex);
		}
		finally
		{
			raf = null;
		}
	}

	public boolean isOpen()
	{
		return raf != null;
	}

	private byte[] formatHeader()
	{
		StringBuffer buf = new StringBuffer(MAGIC);
		buf.append(header.isBatchClosed() ? 'Y' : 'N');
		buf.append(String.format("%06d", header.getLineLength()));
		buf.append(toHex(salt));
		buf.append(String.format("%-8.8s", toHex(header.getRecordDelimiter())));
		buf.append(String.format("%-8.8s", toHex(header.getFieldDelimiter())));
		buf.append(String.format("%-32.32s", header.getFileType() == null ? "" : header.getFileType()));
		buf.append(String.format("%-32.32s", header.getFormatName() == null ? "" : header.getFormatName()));
		buf.append(String.format("%-38s", ""));
		return buf.toString().getBytes(StandardCharsets.ISO_8859_1);
	}

	private void parseHeader(String text) throws FilerException
	{
		if (!text.startsWith(MAGIC))
			throw makeError(FilerIF.Error.INVALID_FILE_TYPE, "The file " + file + " is not an encrypted record file.", null);
		header = new FileHeader();
		try
		{
			header.setBatchClosed(text.charAt(8) == 'Y');
			header.setLineLength(Integer.parseInt(text.substring(9, 15)));
			salt = fromHex(text.substring(15, 47)).getBytes(StandardCharsets.ISO_8859_1);
		}
		catch (RuntimeException ex)
		{
			throw makeError(FilerIF.Error.INVALID_FILE_TYPE, "The file header of " + file + " is damaged.", ex);
		}
		header.setRecordDelimiter(fromHex(text.substring(47, 55).trim()));
		header.setFieldDelimiter(fromHex(text.substring(55, 63).trim()));
		header.setFileType(text.substring(63, 95).trim());
		header.setFormatName(text.substring(95, 127).trim());
	}

	private static String toHex(String text)
	{
		return text == null ? "" : toHex(text.getBytes(StandardCharsets.ISO_8859_1));
	}

	private static String toHex(byte[] bytes)
	{
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < bytes.length; i++)
			buf.append(String.format("%02X", bytes[i] & 0xff));
		return buf.toString();
	}

	private static String fromHex(String hex)
	{
		return hex.length() == 0 ? null : Utils.hexToString(hex);
	}

	/**
	 * Derives the record key from the password and the salt of the file. A null password is taken
	 * as an empty one.
	 */
	private SecretKeySpec makeKey(String password) throws FilerException
	{
		try
		{
			PBEKeySpec spec = new PBEKeySpec((password == null ? "" : password).toCharArray(), salt, ITERATIONS, 128);
			byte[] bytes = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
			return new SecretKeySpec(bytes, "AES");
		}
		catch (GeneralSecurityException ex)
		{
			throw makeError(FilerIF.Error.INIT_FAILURE, "Failed to make the key of the file.", ex);
		}
	}

	/**
	 * Makes the cipher of the records, which fails with INIT_FAILURE where it is not available.
	 */
	private void testCipher() throws FilerException
	{
		try
		{
			cipher = Cipher.getInstance(TRANSFORMATION);
		}
		catch (GeneralSecurityException ex)
		{
			throw makeError(FilerIF.Error.INIT_FAILURE, "The cipher " + TRANSFORMATION + " is not available.", ex);
		}
	}

	private void testOpen() throws FilerException
	{
		if (raf == null)
			throw makeError(FilerIF.Error.FILE_NOT_OPEN, "The file is not open.", null);
	}

	private void testNotOpen() throws FilerException
	{
		if (raf != null)
			throw makeError(FilerIF.Error.FILE_ALREADY_OPEN, "The file " + file + " is already open.", null);
	}

	private static void closeQuietly(java.io.Closeable c)
	{
		try
		{
			if (c != null)
				c.close();
		}
		catch (IOException ex)
		{
			// Nothing left to do with it.
		}
	}

	/**
	 * Logs the failure and returns the exception; the caller must throw it.
	 */
	private FilerException makeError(FilerIF.Error error, String message, Throwable cause)
	{
		if (logger != null)
			logger.error(message, cause);
		return new FilerException(error, message, cause);
	}
}
