package com.teltavel.sdk.converter;

/**
 * Thrown by XMLUtility when an XML document cannot be read, searched or built.
 */
public class XMLUtilityException extends Exception
{
  static final long serialVersionUID = 1;

  /**
   * Creates the exception.
   * @param message The description of the error.
   */
  public XMLUtilityException(String message)
  {
    super(message);
  }

  /**
   * Creates the exception.
   * @param message The description of the error.
   * @param cause The exception that caused it.
   */
  public XMLUtilityException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
