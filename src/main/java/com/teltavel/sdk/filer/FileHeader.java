package com.teltavel.sdk.filer;

/**
 * The header of an encrypted record file: whether the batch is closed, the record and field
 * delimiters, the file type (for example "Batch" or "Response"), the format name and the line
 * length of a record, its record delimiter included. A line length of 0 means records of
 * variable length. A null field delimiter means fixed length fields.
 */
public class FileHeader
{
	private boolean batchClosed = false;
	private String recordDelimiter = null;
	private String fieldDelimiter = null;
	private String fileType = null;
	private String formatName = null;
	private int lineLength = 0;

	public FileHeader()
	{
	}

	public boolean isBatchClosed()
	{
		return batchClosed;
	}

	public void setBatchClosed(boolean batchClosed)
	{
		this.batchClosed = batchClosed;
	}

	public String getRecordDelimiter()
	{
		return recordDelimiter;
	}

	public void setRecordDelimiter(String recordDelimiter)
	{
		this.recordDelimiter = recordDelimiter;
	}

	public String getFieldDelimiter()
	{
		return fieldDelimiter;
	}

	public void setFieldDelimiter(String fieldDelimiter)
	{
		this.fieldDelimiter = fieldDelimiter;
	}

	public String getFileType()
	{
		return fileType;
	}

	public void setFileType(String fileType)
	{
		this.fileType = fileType;
	}

	public String getFormatName()
	{
		return formatName;
	}

	public void setFormatName(String formatName)
	{
		this.formatName = formatName;
	}

	public int getLineLength()
	{
		return lineLength;
	}

	public void setLineLength(int lineLength)
	{
		this.lineLength = lineLength;
	}
}
