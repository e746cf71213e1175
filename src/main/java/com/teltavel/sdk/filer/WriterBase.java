package com.teltavel.sdk.filer;

import com.teltavel.sdk.framework.interfaces.SFTPSecurityManagerIF;

/**
 * Base of the file writers: it keeps the SFTP name and security manager of the file and writes
 * a record given with no kind as a data record.
 */
abstract class WriterBase implements FileWriterIF
{
	private SFTPSecurityManagerIF manager = null;
	private String sftpFilename = null;

	public boolean writeRecord(byte[] record) throws FilerException
	{
		return writeRecord(record, true);
	}

	public void setSecurityManager(SFTPSecurityManagerIF manager)
	{
		this.manager = manager;
	}

	public SFTPSecurityManagerIF getSecurityManager()
	{
		return manager;
	}

	public String getSFTPFilename()
	{
		return sftpFilename;
	}

	public void setSFTPFilename(String name)
	{
		this.sftpFilename = name;
	}
}
