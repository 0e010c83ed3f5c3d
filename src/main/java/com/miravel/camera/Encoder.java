/*
 * Base64-encodes a prefix of a byte array into a caller-supplied buffer and records the encoded
 * length, so callers read buffer up to position after each process call.
 */
package com.miravel.camera;

import android.util.Base64;

/**
 * The Base64 encoder state that {@link Base64Encoder} drives: Android's Base64 with padding and
 * no line breaks (NO_WRAP), so the result fits in a single header line.
 */
final class Encoder
{
  boolean padding = true;

  boolean lineBreaks = false;

  boolean useCrlf = false;

  byte[] buffer;

  int position;

  /**
   * Encodes the first len bytes of input into buffer and sets position to the bytes written.
   */
  final void process(final byte[] input, final int len)
  {
    final byte[] out = Base64.encode(input, 0, len, Base64.NO_WRAP);

    // buffer must already hold the whole encoded output, four bytes per started group of three
    // input bytes: len 5 needs 8.
    System.arraycopy(out, 0, buffer, 0, out.length);

    position = out.length;
  }
}
