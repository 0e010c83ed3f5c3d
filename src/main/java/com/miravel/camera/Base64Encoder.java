/*
 * Works out the exact Base64 output length first, sizes the Encoder's buffer to it, lets the
 * Encoder fill it, and returns the buffer as ASCII text.
 */
package com.miravel.camera;

import java.io.UnsupportedEncodingException;

/**
 * This class is a wrapper for the Base64 {@link Encoder} class.
 */
public class Base64Encoder
{
  private Base64Encoder()
  {
  }

  /**
   * Encodes the input data into the Base64 encoding standard.
   * @param input The binary data to encode.
   * @return The String encoding of the Base64 characters.
   */
  public static String encode(final byte[] input)
  {
    try
    {
      final int len = input.length;

      final Encoder encoder = new Encoder();

      // Each full 3-byte group yields 4 characters; a 5-byte input gives 4, then plus 4 with
      // padding (8) or plus 3 without (7).
      int output_len = len / 3 * 4;

      if (encoder.padding)
      {
        if (len % 3 > 0)
        {
          output_len += 4;
        }
      }
      else
      {
        switch (len % 3)
        {
          case 1:
            output_len += 2;
            break;
          case 2:
            output_len += 3;
            break;
        }
      }

      if (encoder.lineBreaks && len > 0)
      {
        // One break per started 57-byte line, so 57 input bytes add one break and 58 add two.
        final int line_count = (len - 1) / 57 + 1;

        final int bytes_per_break = encoder.useCrlf ? 2 : 1;

        output_len += bytes_per_break * line_count;
      }

      encoder.buffer = new byte[output_len];

      encoder.process(input, len);

      assert encoder.position == output_len;

      return new String(encoder.buffer, "US-ASCII");
    }
    catch (final UnsupportedEncodingException impossible)
    {
      throw new AssertionError(impossible);
    }
  }
}
