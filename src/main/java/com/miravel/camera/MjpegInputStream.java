/*
 * Splits a multipart MJPEG byte stream into JPEG frames and decodes each one into a Bitmap. In
 * Content-Length mode, readFrame scans each part header byte by byte for that value, stops at the
 * blank line, then reads that many bytes. Otherwise it marks the stream, finds the JPEG start
 * marker and reads the header before it. It takes the frame length from a Content-Length property,
 * or else from a search for the end marker, then resets, skips the header and reads the frame.
 */
package com.miravel.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Properties;

/**
 * An input stream which knows how to read frames from an mjpeg input
 * stream and present them as individual bitmaps.
 */
public final class MjpegInputStream extends DataInputStream
{
  /**
   * The Start of image marker for JPEG.
   */
  private final byte[] SOI_MARKER = {(byte)0xFF, (byte)0xD8};
  /**
   * The End of image marker for JPEG.
   */
  private final byte[] EOI_MARKER = {(byte)0xFF, (byte)0xD9};
  /**
   * A constant for the content length header name.
   */
  private final String CONTENT_LENGTH_HEADER = "Content-Length";
  /**
   * The length of the next frame.
   */
  private int frameLength = -1;
  /**
   * Tells that contents of this header should be used to determine the next frame length.
   */
  private boolean useContentLengthHeader = false;
  /**
   * The time at which the last frame read started, in milliseconds.
   */
  long lastFrameTime = System.currentTimeMillis();

  /**
   * Creates an MJPEG input stream with Content-Length header parsing turned off.
   * @param in An InputStream to use for MJPEG data.
   */
  public MjpegInputStream(InputStream in)
  {
    // The buffer size, the mark limit in readFrame and the search cap in findMarker are all 100100
    // bytes, so a reset after a start-marker search stays valid.
    super(new BufferedInputStream(in, 100100));
  }

  /**
   * Creates an MJPEG input stream with Content-Length header parsing.
   * @param in An InputStream to use for MJPEG data.
   * @param useContentLengthHeader - Set to true to use Content-Length header. False otherwise.
   */
  public MjpegInputStream(InputStream in, boolean useContentLengthHeader)
  {
    super(new BufferedInputStream(in));
    this.useContentLengthHeader = useContentLengthHeader;
  }

  /**
   * Reads until it finds the given marker.
   * Skips elements that don't match.
   * @return The number of bytes read up to the end of the marker, or -1 if it was not found.
   */
  private static int findMarker(DataInputStream in, byte[] marker)
    throws IOException
  {

    int i = 0;

    final int maxLength = 100100;

    // Gives up after 100100 bytes and returns -1; if the stream ends first, readUnsignedByte
    // throws EOFException instead.
    for (int n = 0; n < maxLength; n++)
    {

      if ((byte) in.readUnsignedByte() == marker[i])
      {

        i++;

        if (i == marker.length)
        {
          // For the bytes 00 FF D8 and the start marker, the match completes at n = 2 and 3 is
          // returned, so the count includes the marker itself.
          return n + 1;
        }

      }
      else
      {

        i = 0;
      }
    }
    return -1;
  }

  /**
   * Gets Content-Length length value from an HTTP header.
   * This method turns the header bytes into an InputStream then a properties()
   * where Content-Length and its value are parsed then gets the value of Content-Length length key.
   * @param header The header as bytes.
   * @return The parsed content length.
   */
  private static int parseContentLength(byte[] header)
  {
    ByteArrayInputStream headerIn;

    Properties headerProps;

    headerIn = new ByteArrayInputStream(header);

    headerProps = new Properties();

    try
    {
      // Properties reads a line such as "Content-Length: 5120" as key "Content-Length" with value
      // "5120"; load errors are ignored.
      headerProps.load(headerIn);

    }
    catch (Exception e)
    {
    }

    // A missing or non-numeric value makes parseInt throw NumberFormatException, which readFrame
    // catches to fall back to the end-marker search.
    return Integer.parseInt(headerProps.getProperty("Content-Length"));
  }

  /**
   * Finds marker and subtracts length of bytes we are searching for
   * so we can remove the bytes from the array.
   * @param in The input stream.
   * @param marker The marker to search for.
   * @return The offset of the start of the marker, or -1 if it was not found.
   * @throws IOException Thrown if reading the input stream fails.
   */
  private static int findMarkerOffset(final DataInputStream in, final byte[] marker)
    throws IOException
  {
    int offset = findMarker(in, marker);

    if (offset < 0)
    {
      return -1;
    }

    return (offset - marker.length);
  }

  /**
   * Reads the given number of bytes, growing the result as the data arrives.
   * @param length The number of bytes to read.
   * @return The bytes read.
   * @throws IOException Thrown if the length is negative or the stream ends early.
   */
  private byte[] readBytes(final int length)
    throws IOException
  {
    if (length < 0)
    {
      throw new IOException("Invalid length: " + length);
    }

    // Both buffers are capped at 100100 bytes, so a large length grows the output only as data
    // actually arrives.
    final ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 100100));

    final byte[] chunk = new byte[Math.min(length, 100100)];

    int remaining = length;

    // read may return fewer bytes than asked for, so the loop runs until all of them arrive; a
    // length of 0 returns an empty array.
    while (remaining > 0)
    {
      final int n = read(chunk, 0, Math.min(chunk.length, remaining));

      if (n < 0)
      {
        throw new EOFException();
      }

      out.write(chunk, 0, n);

      remaining -= n;
    }

    return out.toByteArray();
  }

  /**
   * Decodes the frame.
   * @return The bitmap created by decoding the JPEG frame.
   * @throws IOException Throws an exception if there is an error reading the InputStream.
   */
  public Bitmap readFrame()
    throws IOException
  {
    byte[] frameByteArray;

    lastFrameTime = System.currentTimeMillis();

    if (useContentLengthHeader)
    {
      byte headerEnd[] = new byte[4];

      headerEnd[0] = 13;

      headerEnd[1] = 10;

      headerEnd[2] = 13;

      headerEnd[3] = 10;

      byte[] oneByte = new byte[1];

      int matchPattern = 0;

      int patternIndex = 0;

      int valStarted = 0;

      ByteArrayOutputStream value = new ByteArrayOutputStream();

      // Matched without regard to case, one byte at a time; after its last character, the
      // following bytes other than spaces and colons are collected until a carriage return.
      String findPattern = new String("content-length");

      // Example: for "Content-Length: 2048\r\n\r\n" the value collects "2048", and the loop breaks
      // on the final LF.
      while (read(oneByte) != -1)
      {
        if (headerEnd[matchPattern] == oneByte[0])
        {
          matchPattern++;

          if (matchPattern == headerEnd.length)
          {
            break;
          }
        }
        else
        {
          matchPattern = 0;
        }

        if (valStarted != 0)
        {
          switch (oneByte[0])
          {
            case '\r':
            {
              valStarted = 0; //end of value
              break;
            }
            default:
            {
              if (!new String(oneByte).equals(" ") &&
                  !new String(oneByte).equals(":")) // drop leading and trailing junk
              {
                value.write(oneByte[0]);
              }
              break;
            }
          }
        }

        if (valStarted == 0)
        {
          String lString = new String(oneByte).toLowerCase(Locale.getDefault());

          String pString = new StringBuilder(String.valueOf(findPattern.charAt(patternIndex)))
            .toString();

          if (lString.equals(pString))
          {
            patternIndex++;

            if (patternIndex == findPattern.length())
            {
              valStarted = 1;
            }

            // continue skips the reset below, so the next byte is compared with the next pattern
            // character.
            continue;
          }
        }

        patternIndex = 0;
      }

      if (matchPattern != headerEnd.length)
      {
        throw new EOFException(); // the stream ended before the part's header did
      }

      // An empty value leaves size at 0, so null is returned; non-numeric text throws IOException
      // instead.
      String strValue = new String(value.toByteArray());

      int size = 0;

      try
      {
        size = Integer.parseInt(strValue);
      }
      catch (Exception e)
      {
        if (strValue.length() > 0)
        {
          throw new IOException("Invalid length: " + strValue);
        }
      }

      if (size <= 0)
      {
        return null;
      }

      mark(size);

      frameByteArray = readBytes(size); // length value
    }
    else
    {
      mark(100100);

      int headerLength = 0;

      try
      {
        // A read failure, such as the stream ending mid-search, leaves headerLength at 0; a marker
        // not found gives -1, which readBytes rejects with IOException.
        headerLength = findMarkerOffset(this, SOI_MARKER);
      }
      catch (Exception e)
      {
      }

      reset();

      byte[] header = readBytes(headerLength);

      try
      {
        frameLength = parseContentLength(header);
      }
      catch (NumberFormatException nfe)
      {
        // Searched from just after the header, so the count covers everything up to and including
        // the end marker, and it is used as the frame length.
        frameLength = findMarker(this, EOI_MARKER);
      }

      // In both cases, resetting and then skipping the header places the stream at the start
      // marker.
      reset();

      skipBytes(headerLength);

      frameByteArray = readBytes(frameLength);
    }

    // BitmapFactory returns null when the bytes cannot be decoded as an image.
    return BitmapFactory.decodeStream(new ByteArrayInputStream(frameByteArray));
  }
}
