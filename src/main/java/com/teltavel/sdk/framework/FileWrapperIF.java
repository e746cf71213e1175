package com.teltavel.sdk.framework;

import com.teltavel.sdk.framework.exceptions.DispatcherException;

import java.io.File;

/**
 * This interface defines the methods that will be used to manage files.
 */
public interface FileWrapperIF
{
	/**
	 * Tests if the file referred to in the constructer exists.
	 * 
	 * @return
	 */
	public boolean exists();

	/**
	 * Renames the file referred to in the constructer.
	 * 
	 * @param destinationFilename
	 * @return
	 */
	public boolean renameTo(String destinationFilename);

	/**
	 * Renames the source file.
	 * 
	 * @param source
	 * @param destination
	 * @return
	 */
	public boolean renameFile(String source, String destination);

	/**
	 * Deletes the file referred to in the constructer.
	 * 
	 * @return
	 */
	public boolean delete();

	/**
	 * @see java.io.File.createTempFile(String, String)
	 * @param prefix
	 * @param suffix
	 * @return
	 */
	public File createTempFile(String prefix, String suffix) throws DispatcherException;

	/**
	 * This method returns a file named with the filename followed by 
	 * a digit, followed by the extension, if set.  The digit starts at 1
	 * and is increased until no file with that name exists.
	 * 
	 * @param filename  The name of the file.
	 * @param extension The extension of the file.
	 * @param dir       The directory of the file (1 incoming, 2 outgoing).
	 * @return          The new file.
	 */
	public File createTempFile(String filename, String extension, int dir);
	
	/**
	 * This method uses the same logic as
	 * createTempFile(String, String, int).  The difference is that it 
	 * returns the absolute path to the file.
	 * 
	 * @param filename  The name of the file.
	 * @param extension The extension of the file.
	 * @param dir       The directory of the file.
	 * @return          The path of the file.
	 */
	public String createTempFileName(String filename, String extension, int dir);

	/**
	 * This method gets an absolute path based on the filename
	 * and directory property indicated by dir. The directories are
	 * found in the ConfiguratorIF.
	 * 
	 * @param  filename Name of the file
	 * @param  dir      Directory (1 incoming, 2 outgoing).
	 * @return The absolute path of the filename  
	 */
	public String getPathFromDirProperty(String filename, int dir);

	/**
	 * This method gets an absolute path based on the filename and property
	 * indicated by propertyName. If propertyName is null, then the method will
	 * check in common locations, such as the config dir, to see if the file can
	 * be found.
	 * 
	 * @param  filename Name of the file.
	 * @param  property Name of property.
	 * @return The absolute path of the filename.
	 */
	public String getPathFromProperty(String filename, String property);

	/**
   * 
   * This method creates a temporary file from an
   * InputStream and returns the absolute path.
   * 
   * @param  filename Filename
   * @param  context  Contect
   * @return Array of Strings where result[0] is the absolute path of the file 
   *         and result[1] is true if the file was created.
   * @throws DispatcherException
   */
	public String[] getPathFromInputStream(String filename, Object context) throws DispatcherException;
	
	/**
	 * Returns the File object as described in this interface.
	 * 
	 * @return The File
	 */
	public File getFile();

	/**
	 * Returns a File for the given fileName.
	 * 
	 * @param fileName Abosolute or relative filename.
	 * @param directory Key of property within configuration file.
	 * @return New File.
	 * @throws DispatcherException
	 */
	public File createFile(String fileName, String directory) throws DispatcherException;

	/**
	 * Returns a File for the given name and location. The location
	 * is 1 for incoming and 2 for outgoing.
	 * 
	 * @param fileName Name of the file.
	 * @param location Location of the file.
	 * @return New File.
	 * @throws DispatcherException
	 */
	public File createFile(String fileName, int location) throws DispatcherException;

	/**
	 * This method is a wrapper for File.length().
	 * 
	 * @return
	 */
	public long length();

	/**
	 * This method is a wrapper for File.createNewFile(). 
	 * 
	 * @return
	 * @throws DispatcherException
	 */
	public boolean createNewFile() throws DispatcherException;

	/**
	 * This method is a wrapper for File.getAbsolutePath(). 
	 * 
	 * @return
	 */
	public String getAbsolutePath();
}
