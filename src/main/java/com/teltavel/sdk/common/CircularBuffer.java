package com.teltavel.sdk.common;

/**
 * A fixed size byte buffer that keeps the most recent bytes added. When it is full, each new
 * byte drops the oldest one.
 */
public class CircularBuffer
{
  private byte[] data;
  private int start = 0;
  private int count = 0;

  /**
   * Creates the buffer.
   * @param limit The number of bytes it holds.
   */
  public CircularBuffer(int limit)
  {
    data = new byte[limit];
  }

  /**
   * Gets the number of bytes the buffer holds when full.
   */
  public int getLimit()
  {
    return data.length;
  }

  /**
   * Gets the bytes held, oldest first.
   */
  public byte[] get()
  {
    byte[] result = new byte[count];
    for (int i = 0; i < count; i++)
      result[i] = data[(start + i) % data.length];
    return result;
  }

  /**
   * Adds a byte, dropping the oldest when the buffer is full.
   */
  public void add(byte b)
  {
    if (data.length == 0)
      return;
    if (count < data.length)
    {
      data[(start + count) % data.length] = b;
      count++;
    }
    else
    {
      data[start] = b;
      start = (start + 1) % data.length;
    }
  }

  /**
   * Adds bytes in order.
   */
  public void add(byte[] bytes)
  {
    for (int i = 0; i < bytes.length; i++)
      add(bytes[i]);
  }
}
