package com.teltavel.sdk.common;

/**
 * A plain text file, as made by DispatcherFactory.makeTextFile().
 */
public class TextFile implements TextFileIF
{
  /**
   * Creates the text file object.
   */
  public TextFile()
  {
  }
}
