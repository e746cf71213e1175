package com.teltavel.sdk.common;

/**
 * Splits a file path into its directory, name and extension, and puts them back together.
 * For example "/data/out/batch1.txt" has the path "/data/out", the name "batch1" and the
 * extension "txt".
 */
public class FileName
{
  private String path = null;
  private String name = null;
  private String extension = null;

  /**
   * Creates an empty file name.
   */
  public FileName()
  {
  }

  /**
   * Creates a file name from a full path.
   * @param fullPath The path of the file.
   */
  public FileName(String fullPath)
  {
    path = getPath(fullPath);
    name = getName(fullPath);
    extension = getExtension(fullPath);
  }

  /**
   * Gets the name of a file without its directory and extension.
   * @param fullPath The path of the file.
   * @return The name.
   */
  public static String getName(String fullPath)
  {
    String name = getNameAndExtension(fullPath);
    int dot = name.lastIndexOf('.');
    return dot == -1 ? name : name.substring(0, dot);
  }

  /**
   * Gets the directory of a file, without a trailing separator.
   * @param fullPath The path of the file.
   * @return The directory, or "" when the path has none.
   */
  public static String getPath(String fullPath)
  {
    int sep = lastSeparator(fullPath);
    return sep == -1 ? "" : fullPath.substring(0, sep);
  }

  /**
   * Gets the name and extension of a file without its directory.
   * @param fullPath The path of the file.
   * @return The name with its extension.
   */
  public static String getNameAndExtension(String fullPath)
  {
    return fullPath.substring(lastSeparator(fullPath) + 1);
  }

  /**
   * Gets the name of the file without its directory and extension.
   */
  public String getName()
  {
    return name;
  }

  /**
   * Sets the name of the file, without directory and extension.
   */
  public void setFilename(String name)
  {
    this.name = name;
  }

  /**
   * Sets the extension (without the dot), replacing any earlier one.
   */
  public void setExtension(String extension)
  {
    this.extension = extension;
  }

  /**
   * Sets the directory of the file.
   */
  public void setPath(String path)
  {
    this.path = path;
  }

  /**
   * Gets the full path: directory, "/", name, "." and extension, leaving out the parts not set.
   */
  public String toString()
  {
    StringBuffer buff = new StringBuffer();
    if (path != null && path.length() > 0)
      buff.append(path).append('/');
    if (name != null)
      buff.append(name);
    if (extension != null && extension.length() > 0)
      buff.append('.').append(extension);
    return buff.toString();
  }

  private static String getExtension(String fullPath)
  {
    String name = getNameAndExtension(fullPath);
    int dot = name.lastIndexOf('.');
    return dot == -1 ? null : name.substring(dot + 1);
  }

  private static int lastSeparator(String fullPath)
  {
    return Math.max(fullPath.lastIndexOf('/'), fullPath.lastIndexOf('\\'));
  }
}
