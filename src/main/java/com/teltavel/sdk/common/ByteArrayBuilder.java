package com.teltavel.sdk.common;

import java.io.ByteArrayOutputStream;

/**
 * Builds a byte array by appending and prepending parts, as a StringBuffer does for text.
 */
public class ByteArrayBuilder
{
  private byte[] bytes = new byte[0];

  /**
   * Creates an empty builder.
   */
  public ByteArrayBuilder()
  {
  }

  /**
   * Creates a builder holding a copy of the given bytes.
   * @param data The first bytes.
   */
  public ByteArrayBuilder(byte[] data)
  {
    append(data);
  }

  /**
   * Adds bytes at the end.
   */
  public void append(byte[] data)
  {
    bytes = join(bytes, data);
  }

  /**
   * Adds the bytes of another builder at the end.
   */
  public void append(ByteArrayBuilder data)
  {
    append(data.getBytes());
  }

  /**
   * Adds bytes at the front.
   */
  public void prepend(byte[] data)
  {
    bytes = join(data, bytes);
  }

  /**
   * Adds the bytes of another builder at the front.
   */
  public void prepend(ByteArrayBuilder data)
  {
    prepend(data.getBytes());
  }

  /**
   * Gets the number of bytes held.
   */
  public int getSize()
  {
    return bytes.length;
  }

  /**
   * Determines whether no bytes are held.
   */
  public boolean isEmpty()
  {
    return bytes.length == 0;
  }

  /**
   * Gets a copy of the bytes held.
   */
  public byte[] getBytes()
  {
    return bytes.clone();
  }

  /**
   * Gets the bytes held as text in the platform charset.
   */
  public String toString()
  {
    return new String(bytes);
  }

  private static byte[] join(byte[] first, byte[] second)
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream(first.length + second.length);
    out.write(first, 0, first.length);
    out.write(second, 0, second.length);
    return out.toByteArray();
  }
}
