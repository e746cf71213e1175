package com.teltavel.sdk.common;

import java.io.File;
import java.io.InputStream;

/**
 * Finds the SDK's files: on disk under the SDK home (the SPECTRUM_HOME environment variable or
 * system property), or packaged on the class path.
 */
public class FileHandler
{
  private FileHandler()
  {
  }

  /**
   * Gets the SDK home.
   * @return The SPECTRUM_HOME folder, or null when it is not set.
   */
  public static String getSDKHomePath()
  {
    return Utils.getenv("SPECTRUM_HOME");
  }

  /**
   * Finds a file. An absolute name is returned as it is. A relative name is looked for under
   * the SDK home: in the given sub directory, or with no sub directory in the home itself and
   * then in its config folder. A name that is not on disk but packaged on the class path is
   * returned as the resource name, which getFileAsInputStream opens.
   * @param context The object whose class loader finds packaged files.
   * @param fileName The name of the file.
   * @param subDirectory The sub directory of the SDK home, or null.
   * @return The path of the file, or null when it cannot be found.
   */
  public static String getFilePath(Object context, String fileName, String subDirectory)
  {
    if (fileName == null)
      return null;
    if (Utils.isAbsolutePath(fileName))
      return fileName;
    String home = getSDKHomePath();
    if (home != null)
    {
      String[] dirs = subDirectory != null ? new String[] {subDirectory} : new String[] {"", "config"};
      for (int i = 0; i < dirs.length; i++)
      {
        File file = new File(new File(home, dirs[i]), fileName);
        if (file.isFile())
          return file.getPath();
      }
    }
    InputStream in = getFileAsInputStream(context, fileName);
    if (in != null)
    {
      close(in);
      return fileName;
    }
    return null;
  }

  /**
   * Opens a file packaged on the class path.
   * @param context The object whose class loader finds the file.
   * @param name The resource name.
   * @return The stream, or null if the file isn't packaged.
   */
  public static InputStream getFileAsInputStream(Object context, String name)
  {
    if (name == null)
      return null;
    ClassLoader loader = context == null ? null : context.getClass().getClassLoader();
    if (loader == null)
      loader = FileHandler.class.getClassLoader();
    return loader.getResourceAsStream(name);
  }

  /**
   * Finds a template in the include location: templates/include, then templates/pnsinclude
   * under the SDK home.
   * @param context The object whose class loader finds packaged files.
   * @param fileName The name of the template file.
   * @return The path of the file, or null when it cannot be found.
   */
  public static String getFileFromInclude(Object context, String fileName)
  {
    String path = getFilePath(context, fileName, "templates/include");
    if (path == null)
      path = getFilePath(context, fileName, "templates/pnsinclude");
    return path;
  }

  private static void close(InputStream in)
  {
    try
    {
      in.close();
    }
    catch (Exception ex)
    {
      // nothing left to do
    }
  }
}
