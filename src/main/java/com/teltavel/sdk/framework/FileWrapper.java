/*
 * Wraps one java.io.File, set by the String or File constructor, and builds paths for files in the
 * configured batch directories. exists, delete, renameTo, length, createNewFile and
 * getAbsolutePath all act on that wrapped file, so they need one of those two constructors. The
 * directory-based methods pick a directory by number (1 incoming, 2 outgoing) and read it from the
 * ConfiguratorIF, so they need the config constructor. Relative paths are resolved through
 * getPathFromProperty, which falls back to FileHandler when it has no directory to use.
 * getPathFromInputStream copies a readable config resource into a system temp file so that callers
 * always get a file path.
 */
package com.teltavel.sdk.framework;

import com.teltavel.sdk.common.FileHandler;
import com.teltavel.sdk.common.Utils;
import com.teltavel.sdk.configurator.ConfiguratorIF;
import com.teltavel.sdk.framework.exceptions.DispatcherException;
import com.teltavel.sdk.framework.interfaces.DispatcherIF;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This class is a wrapper around the java.io.File class.
 */
public class FileWrapper implements FileWrapperIF
{
	/**
	 * Stays null with the default and ConfiguratorIF constructors, so the methods that act on the
	 * wrapped file cannot be used after those.
	 */
	private File file = null;
	/**
	 * Only the ConfiguratorIF constructor sets this. It is read when dir or location is 1 or 2.
	 */
	private ConfiguratorIF config = null;
	
	/**
	 * Default Constructor.
	 */
	public FileWrapper()
	{
		super();
	}

	/**
	 * Constructor.
	 * 
	 * @param ConfiguratorIF config
	 */
	public FileWrapper(ConfiguratorIF config)
	{
		super();
		this.config = config;
	}
	
	/**
	 * Constructor.
	 * 
	 * @param filename
	 */
	public FileWrapper(String filename)
	{
		super();
		file = new File(filename);
	}
	
	/**
	 * Constructor.
	 * 
	 * @param file
	 */
	public FileWrapper(File file)
	{
		super();
		this.file = file;
	}
	
	/**
	 * Returns the wrapped file.
	 * 
	 * @return
	 */
	public File getFile()
	{
		return file;
	}
	
	/**
	 * @see com.teltavel.sdk.framework.FileWrapperIF#exists()
	 */
	public boolean exists()
	{
		return file.exists();
	}

	/**
	 * @see 
	 * com.teltavel.sdk.framework.FileWrapperIF#renameTo(java.lang.String)
	 */
	public boolean renameTo(String destinationFilename)
	{
		//check to see if the destination exists
		File destination = new File(destinationFilename);
		// An existing destination makes this return false before any rename is tried.
		if(destination.exists())
		{
			return false;
		}
		
		return file.renameTo(new File(destinationFilename));
	}
	
	/**
	 * @see 
	 * com.teltavel.sdk.framework.FileWrapperIF#renameFile(String, String)
	 */
	public boolean renameFile(String source, String destination)
	{
		File dest = new File(destination);
		
		//we can't rename the file if it exists
		if(dest.exists())
		{
			return false;
		}
		
		File src = new File(source);
		return src.renameTo(dest);
	}
	
	/**
	 * @see com.teltavel.sdk.framework.FileWrapperIF#delete()
	 */
	public boolean delete()
	{
		return file.delete();
	}

	/**
	 * @see 
	 * com.teltavel.sdk.framework.FileWrapperIF#createTempFile(java.lang.String, java.lang.String)
	 */
	public File createTempFile(String prefix, String suffix) throws DispatcherException
	{
		try
		{
			return File.createTempFile(prefix, suffix);
		}
		catch(IOException ex)
		{
			String msg = "Failed to create temp file.";
			throw new DispatcherException(DispatcherIF.Error.FILE_CREATION_FAILURE, msg, ex);
		}
	}

	/**
	 * @see com.teltavel.sdk.framework.FileWrapperIF#createTempFile(String,String, int)
	 */
	public File createTempFile(String prefix, String extension, int dir)
	{
		// A dir other than 1 or 2 gives no directory property, so the base path comes from
		// FileHandler.getFilePath instead.
		String path = getPathFromDirProperty(prefix, dir);
		
		int fileCount = 1;
		String fileName = null;
		File file = null;
		boolean exists = false;
		
		// With base "/out/batch" and extension "txt", this tries "/out/batch1.txt", then
		// "/out/batch2.txt", and so on until a name is free. The dot is added only when the
		// extension lacks one. The returned File is only named here; nothing is created on disk.
		do
		{
			StringBuffer buff = new StringBuffer(path);
			buff.append(fileCount);
			if(extension != null)
			{
					if(!extension.startsWith("."))
					{
						buff.append(".");
					}
					buff.append(extension);
			}
			
			fileName = buff.toString();
			fileCount++;
			file = new File(fileName);
			exists = file.exists();
		}
		while(exists);
		
		return file;
	}

	/**
	 * @see com.teltavel.sdk.framework.FileWrapperIF#createTempFileName(String, String, int)
	 */
	public String createTempFileName(String prefix, String extension, int dir)
	{
		File file = createTempFile(prefix, extension, dir);
		return file.getAbsolutePath();
	}
	
	/**
	 * @see 
	 * com.teltavel.sdk.framework.FileWrapperIF#getPathFromDirProperty(java.lang.String, int)
	 */
	public String getPathFromDirProperty(String filename, int dir)
	{
		String dirPath = null;
		
		// Any other value leaves dirPath null, and getPathFromProperty treats that as no
		// directory.
		switch(dir)
		{
			case 1: //incoming
				dirPath = config.getBatchDirectories().getIncoming();
				break;
			case 2: //outgoing
				dirPath = config.getBatchDirectories().getOutgoing();
				break;
		}
		
		return getPathFromProperty(filename, dirPath);
	}

	/**
	 * @see com.teltavel.sdk.framework.FileWrapperIF#getPathFromProperty(java.lang.String, java.lang.String)
	 */
	public String getPathFromProperty(String filename, String property)
	{	
		// For filename "a.txt": a property of "/data/in" gives "/data/in/a.txt", and a relative
		// property of "batch/in" gives the SDK home path + "/batch/in/a.txt". An absolute filename
		// or a null property skips this and goes to FileHandler.
		if(!Utils.isAbsolutePath(filename) && property != null )
		{
			StringBuffer path = new StringBuffer();
            if(Utils.isAbsolutePath(property))
            {
            	path.append(property);
            	path.append("/");
            }
            else
            {
                path.append(FileHandler.getSDKHomePath());
                path.append("/");
                path.append(property);
                path.append("/");
            }
            path.append(filename);
            return path.toString();
		}
		
		return FileHandler.getFilePath(this, filename, null);
	}

	/**
	 * @see 
	 * com.teltavel.sdk.framework.FileWrapperIF#getPathFromInputStream(java.lang.String, java.lang.Object)
	 */
	public String[] getPathFromInputStream(String filename, Object context) throws DispatcherException
	{
		// result[1] stays "false" unless the content is copied into a temp file. A null or
		// absolute filename is returned unchanged.
		String[] result = {null,"false"};
		
		if(filename == null || Utils.isAbsolutePath(filename))
		{
			result[0] = filename;
			return result;
		}
		
		String path = filename;
		
		try
		{
			String configPath = FileHandler.getFilePath(context, path, "config");
			if(configPath == null)
			{
				throw new DispatcherException(DispatcherIF.Error.FILE_NOT_FOUND, "The private key could not be found. File=" + path);
			}
			
			// When no stream can be opened for the resolved config path, that path is returned as
			// it is. Otherwise the content is copied so the caller gets a real file path.
			InputStream in = FileHandler.getFileAsInputStream(context, configPath);
			if(in == null){
				if (configPath != null){
					result[0] = configPath;
					return result;
				}else{
					throw new DispatcherException(DispatcherIF.Error.FILE_NOT_FOUND, "The private key could not be found. File=" + path);
				}
			}
			
			// This copy goes to a system temp file named "teltavel...stream".
			File file = createTempFile("teltavel", "stream");
			OutputStream out = new FileOutputStream(file);
			
			try
			{
				// copy input to file, up to the end of the stream and only the bytes each read fills
				byte[] bytes = new byte[4096];
				int count;
				while((count = in.read(bytes)) != -1)
				{
					out.write(bytes, 0, count);
				}
			}
			finally
			{
				//close the streams
				if(in != null)
				{
					in.close();
				}
				
				if(out != null)
				{
					out.flush();
					out.close();
				}
			}
			
			// "true" in result[1] tells the caller the path names a temp copy made here, not the
			// config file itself.
			result[0] = file.getAbsolutePath();
			result[1] = "true";
			return result;
		}
		catch(FileNotFoundException ex)
		{
			throw new DispatcherException(DispatcherIF.Error.FILE_NOT_FOUND, ex.getMessage(), ex);
		}
		catch(IOException ex)
		{
			throw new DispatcherException(DispatcherIF.Error.FILE_CREATION_FAILURE, ex.getMessage(), ex);
		}
	}

	/**
	 * @see 
	 * com.teltavel.sdk.framework.FileWrapperIF#createFile(java.lang.String, java.lang.String)
	 */
	public File createFile(String filename, String dir) throws DispatcherException
	{
		// dir is passed to FileHandler as the directory to look in. The File is neither checked
		// for existence nor created.
		String path = FileHandler.getFilePath(this, filename, dir);
		return new File(path);
	}

	/**
	 * @see 
	 * com.teltavel.sdk.framework.FileWrapperIF#createFile(java.lang.String, int)
	 */
	public File createFile(String filename, int location) throws DispatcherException
	{
		String dirPath = null;
		
		// Other values leave dirPath null, so the path comes from FileHandler.getFilePath. The
		// exception below is thrown only if that lookup returns null too.
		switch(location)
		{
			case 1: //incoming
				dirPath = config.getBatchDirectories().getIncoming();
				break;
			case 2: //outgoing
				dirPath = config.getBatchDirectories().getOutgoing();
				break;
		}
		
		String path = getPathFromProperty(filename, dirPath);
		if(path == null)
		{
			String msg = "The directory property could not be found.";
			throw new DispatcherException(DispatcherIF.Error.PROPERTY_NOT_FOUND, msg);
		}

		return new File(path);
	}

	/**
	 * @see 
	 * com.teltavel.sdk.framework.FileWrapperIF#length()
	 */
	public long length()
	{
		return file.length();
	}
	
	/**
	 * @see com.teltavel.sdk.framework.FileWrapperIF#createNewFile()
	 */
	public boolean createNewFile() throws DispatcherException
	{
		try
		{
			// Returns false without error when the file already exists. An IOException is rethrown
			// as a FILE_CREATION_FAILURE DispatcherException.
			return file.createNewFile();
		}
		catch(IOException ex)
		{
			throw new DispatcherException(DispatcherIF.Error.FILE_CREATION_FAILURE, ex.getMessage(), ex);
		}
	}
	
	/**
	 * @see com.teltavel.sdk.framework.FileWrapperIF#getAbsolutePath()
	 */
	public String getAbsolutePath()
	{
		return file.getAbsolutePath();
	}
}
