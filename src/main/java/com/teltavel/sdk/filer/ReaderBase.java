package com.teltavel.sdk.filer;

import com.teltavel.sdk.framework.interfaces.SFTPSecurityManagerIF;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Base of the file readers: it keeps the file, its submission name, its SFTP name and security
 * manager and the current order separator, and opens the stream whose descriptor the comm layer
 * reads the file through.
 */
abstract class ReaderBase implements FileReaderIF
{
	protected File file = null;
	protected String submissionName = null;
	protected boolean sftpFileNameSet = false;
	protected OrderSeparator separator = new OrderSeparator();
	protected FileInputStream stream = null;
	private String sftpFilename = null;
	private SFTPSecurityManagerIF manager = null;

	public File getFile()
	{
		return file;
	}

	public OrderSeparator getOrderSeparator()
	{
		return separator;
	}

	public String getSubmissionName()
	{
		return submissionName;
	}

	public void setSubmissionName(String name)
	{
		this.submissionName = name;
	}

	public String getFilePath()
	{
		return file.getPath();
	}

	public String getSFTPFilename()
	{
		return sftpFilename;
	}

	public void setSFTPFilename(String name)
	{
		this.sftpFilename = name;
	}

	public boolean isSFTPFileNameSet()
	{
		return sftpFileNameSet;
	}

	public void isSFTPFileNameSet(boolean set)
	{
		this.sftpFileNameSet = set;
	}

	public void setSecurityManager(SFTPSecurityManagerIF manager)
	{
		this.manager = manager;
	}

	public SFTPSecurityManagerIF getSecurityManager()
	{
		return manager;
	}

	public FileDescriptor getFD() throws FilerException
	{
		try
		{
			if (stream == null)
				stream = new FileInputStream(file);
			return stream.getFD();
		}
		catch (IOException ex)
		{
			throw new FilerException(FilerIF.Error.FILE_NOT_FOUND, ex.getMessage(), ex);
		}
	}
}
