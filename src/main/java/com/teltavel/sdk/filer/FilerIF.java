package com.teltavel.sdk.filer;

import com.teltavel.sdk.framework.interfaces.SecurityManagerIF;

import java.io.File;

/**
 * The encrypted record file of the SDK: a file header followed by records that are each
 * encrypted on their own with a password. Whole clear text files can be encrypted into this form
 * and decrypted back. See AESFiler for the format.
 */
public interface FilerIF
{
	/**
	 * File layer error codes. Each name is the same as that of the SubmissionDescriptorIF.Error
	 * constant it turns into.
	 */
	public static class Error
	{
		private final String name;
		/**
		 * Shared by every Error constant and bumped once per constructor call, so the declaration
		 * order fixes the ordinals.
		 */
		private static int nextOrdinal = 0;
		private final int ordinal = nextOrdinal++;

		private Error(String name)
		{
			this.name = name;
		}

		/**
		 * Returns the CamelCase name given at construction, for example "DecryptionError".
		 */
		public String toString()
		{
			return name;
		}

		/**
		 * Orders constants by declaration position.
		 */
		public int compareTo(Object o)
		{
			return ordinal - ((Error)o).ordinal;
		}

		/**
		 * Equality is ordinal equality through compareTo.
		 */
		public boolean equals(Object o)
		{
			if (o instanceof Error && compareTo(o) == 0)
				return true;
			return false;
		}

		// Ordinals are assigned in declaration order, starting at 0
		public int getOrdinal()
		{
			return ordinal;
		}

		public static final Error NO_ERROR                = new Error("NoError");
		public static final Error DECRYPTION_ERROR        = new Error("DecryptionError");
		public static final Error ENCRYPTION_ERROR        = new Error("EncryptionError");
		public static final Error FILE_ALREADY_OPEN       = new Error("FileAlreadyOpen");
		public static final Error FILE_CREATION_FAILURE   = new Error("FileCreationFailure");
		public static final Error FILE_EXISTS             = new Error("FileExists");
		public static final Error FILE_NOT_FOUND          = new Error("FileNotFound");
		public static final Error FILE_NOT_OPEN           = new Error("FileNotOpen");
		public static final Error FILE_READ_ERROR         = new Error("FileReadError");
		public static final Error FILE_WRITE_ERROR        = new Error("FileWriteError");
		public static final Error FILE_WRITE_INCOMPLETE   = new Error("FileWriteIncomplete");
		public static final Error INIT_FAILURE            = new Error("InitFailure");
		public static final Error INVALID_FILE_POSITION   = new Error("InvalidFilePosition");
		public static final Error INVALID_FILE_TYPE       = new Error("InvalidFileType");
		public static final Error INVALID_ORDER_SEPARATOR = new Error("InvalidOrderSeparator");
		public static final Error INVALID_RESPONSE_TYPE   = new Error("InvalidResponseType");
		public static final Error NOT_SUPPORTED           = new Error("NotSupported");
		public static final Error RULE_ENGINE_INIT_FAILED = new Error("RuleEngineInitFailed");
	}

	/**
	 * Encrypts a clear text file into a new encrypted record file, one record per line.
	 * @param source the clear text file
	 * @param target the encrypted file to create
	 * @param password the password of the new file
	 * @throws FilerException if a file cannot be read or written
	 */
	public void encryptFile(String source, String target, String password) throws FilerException;

	/**
	 * Decrypts an encrypted record file into clear text, each data record followed by a new line.
	 * The password is the AES password of the security manager.
	 * @param source the encrypted file
	 * @param target the clear text file to create
	 * @throws FilerException if the file cannot be read or decrypted
	 */
	public void decryptFile(String source, String target) throws FilerException;

	/**
	 * Sets the security manager that holds the AES password for decryptFile.
	 */
	public void setSecurityManager(SecurityManagerIF manager);

	/**
	 * @return the header of the file
	 */
	public FileHeader getFileHeader();

	/**
	 * Creates the file with the header and opens it for writing.
	 * @throws FilerException if the file cannot be created
	 */
	public void createFile(String fileName, String password) throws FilerException;

	/**
	 * Opens the file named at construction, whose header is already read.
	 * @param password the password of the records
	 * @param write true to open it for writing as well as reading
	 * @throws FilerException if the file cannot be opened
	 */
	public void openFile(String password, boolean write) throws FilerException;

	/**
	 * Writes the header, as it is now, over the header on disk. A changed line length is only
	 * allowed while the file has no records.
	 * @throws FilerException if it cannot be written
	 */
	public void writeHeader() throws FilerException;

	/**
	 * Reads and decrypts the record at the current position and moves past it.
	 * @return the clear record, or null at the end of the file
	 * @throws FilerException DECRYPTION_ERROR if it does not decrypt with the password
	 */
	public byte[] readRecord() throws FilerException;

	/**
	 * @return true if the record last read is a separator record, false for a data record
	 */
	public boolean isSeparator();

	/**
	 * Encrypts and writes one record at the current position.
	 * @param record the clear record
	 * @param data true for a data record, false for a separator record
	 * @throws FilerException if it is longer than a record can hold or cannot be written
	 */
	public void writeRecord(byte[] record, boolean data) throws FilerException;

	/**
	 * @return the byte offset of the current position
	 */
	public long getPosition() throws FilerException;

	/**
	 * Moves to a byte offset.
	 */
	public void seek(long position) throws FilerException;

	/**
	 * @return the size of the file in bytes
	 */
	public long size() throws FilerException;

	/**
	 * @return the size in bytes of one encrypted record, or 0 for a file of variable length
	 * records
	 */
	public int getRecordLength();

	/**
	 * @return the offset of the first record, the size of the header
	 */
	public int getHeaderLength();

	public void close() throws FilerException;

	public boolean isOpen();

	public File getFile();
}
