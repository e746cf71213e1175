package com.teltavel.sdk.filer;

import com.teltavel.sdk.framework.exceptions.DispatcherException;

import java.io.File;

/**
 * Converts between the SDK's encrypted record files and PGP files.
 */
public interface FileConverterIF
{
	/**
	 * Writes the data records read to a PGP file.
	 */
	public void convertTo(FileReaderIF reader, String target) throws FilerException;

	/**
	 * Writes the data records read to a PGP file, encrypted with the public key in keyFile, or
	 * the configured one if it is null.
	 */
	public void convertTo(FileReaderIF reader, File pgpFile, File keyFile) throws FilerException;

	/**
	 * Decrypts a PGP file into an encrypted record file.
	 */
	public void convertFrom(String pgpFile, String aesFile) throws FilerException, DispatcherException;

	/**
	 * Decrypts a PGP file into an encrypted record file with the private key in keyFile, or the
	 * configured one if it is null.
	 */
	public void convertFrom(File pgpFile, File aesFile, File keyFile) throws FilerException, DispatcherException;

	/**
	 * Decrypts a PGP error file.
	 * @return its clear text
	 */
	public String convertErrorFrom(String pgpFile) throws FilerException, DispatcherException;

	/**
	 * Decrypts a PGP error file with the private key in keyFile.
	 * @return its clear text
	 */
	public String convertErrorFrom(File pgpFile, File keyFile) throws FilerException, DispatcherException;
}
