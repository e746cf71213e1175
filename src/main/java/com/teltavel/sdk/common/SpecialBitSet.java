package com.teltavel.sdk.common;

/**
 * An ISO 8583 style bitmap. Bits are numbered from 1, and bit 1 is the most significant bit of
 * the first byte (the bit that says another bitmap follows).
 */
public class SpecialBitSet
{
  private byte[] bits;

  /**
   * Creates an empty bitmap.
   * @param nbits The number of bits, a multiple of 8 (64 gives 8 bytes).
   */
  public SpecialBitSet(int nbits)
  {
    bits = new byte[nbits / 8];
  }

  /**
   * Creates a bitmap from bytes.
   * @param data The bytes holding the bitmap.
   * @param offset Where the bitmap starts in data.
   * @param length The length of the bitmap in bytes.
   */
  public SpecialBitSet(byte[] data, int offset, int length)
  {
    bits = new byte[length];
    System.arraycopy(data, offset, bits, 0, length);
  }

  /**
   * Sets a bit. Bit 0 stands for the last bit of the bitmap (for example bit 64, which a caller
   * gives as 64 modulo the bitmap size).
   * @param bit The bit number, from 1.
   */
  public void sset(int bit)
  {
    int index = index(bit);
    bits[index / 8] |= (byte)(0x80 >> (index % 8));
  }

  /**
   * Gets a bit.
   * @param bit The bit number, from 1.
   * @return true if the bit is set.
   */
  public boolean sget(int bit)
  {
    int index = index(bit);
    return (bits[index / 8] & (0x80 >> (index % 8))) != 0;
  }

  /**
   * Gets the bitmap as bytes.
   */
  public byte[] bitSetToBytes()
  {
    return bits.clone();
  }

  /**
   * Gets the bitmap as hex text, two digits per byte.
   */
  public String bitSetToIsoHex()
  {
    StringBuffer buff = new StringBuffer();
    for (int i = 0; i < bits.length; i++)
    {
      buff.append(Character.forDigit((bits[i] >> 4) & 0x0F, 16));
      buff.append(Character.forDigit(bits[i] & 0x0F, 16));
    }
    return buff.toString();
  }

  /**
   * Gets the bitmap as hex text.
   */
  public String toString()
  {
    return bitSetToIsoHex();
  }

  private int index(int bit)
  {
    int size = bits.length * 8;
    return (bit - 1 + size) % size;
  }
}
