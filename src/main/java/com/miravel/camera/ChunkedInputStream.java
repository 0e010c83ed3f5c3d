/*
 * Decodes an HTTP chunked body. When the current chunk is used up, a read pulls the next hex size
 * line, then returns at most that many bytes from the wrapped stream. chunkRemaining carries the
 * position inside a chunk from one call to the next. A zero-size chunk causes the trailer lines to
 * be read into name and value lists and ends the stream with -1. readLine splits on LF and drops a
 * trailing CR, so it accepts both CRLF and bare LF endings.
 */
package com.miravel.camera;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Vector;

public final class ChunkedInputStream extends FilterInputStream {
   private byte[] singleByte = new byte[1];
   private int    chunkRemaining = 0;
   private Vector<String> headerNames = null;
   private Vector<String> headerValues = null;
   
   /** Total number of chunkBytes read */
   private int totalChunkBytes = 0;
    
   /** Set the input stream to read from */
   public ChunkedInputStream(InputStream in) {
      super(in);
   }

   /** read all the trailer headers */
   private void parseTrailers() throws IOException {
      // read all headers
      String header = null;
      headerNames = new Vector<String>();
      headerValues = new Vector<String>();
      
      // Trailers end at the first empty line, which is also what readLine returns at end of
      // stream; lines without a colon are skipped and names are lowercased.
      while ((header = readLine()).length() != 0) {
         int colon = header.indexOf(':');
         
         if (colon != -1) {
            String name = header.substring(0,colon).toLowerCase(Locale.getDefault());
            String value = header.substring(colon + 1).trim();
            headerNames.addElement(name.toLowerCase(Locale.getDefault()));
            headerValues.addElement(value);
         }
      }
   
      return;
   }

   /** Read a single line of input -- eat the trailing \r\n or\n */
   private String readLine() throws IOException {
      ByteArrayBuilder line = new ByteArrayBuilder();
      byte   curr = 0;
      do {
         int next = in.read();
         // End of stream ends the line early, so a last line without LF still returns its bytes.
         if (next == -1) break;
         curr = (byte) next;
          
         if (curr != (byte)0x0A) {
            line.append(curr);
         }
      } while (curr != (byte)0x0A);
      
      byte[] b = line.toByteArray();
      
      if (b.length == 0) return "";
      
      if (b[b.length-1] != (byte)0x0D) {
         return new String(b);
      }
      //omit trailing \r, if present
      return new String(b,0,b.length-1);
   }

   /** read next byte */
   @Override
   public final int read() throws IOException {
      // Returns the byte as 0 to 255 through the one-byte buffer, or -1 once the last chunk is
      // done.
      return (read(singleByte,0,1) != -1) ? singleByte[0] & 0xFF : -1;
   }

   @Override
   public final int read(byte[] buf, int start, int len) throws IOException {
      if (chunkRemaining == 0) {
         String chunkSize = readLine();
         
         // The CRLF that follows each chunk's data reads as an empty line, so the size sits on the
         // next line.
         if (chunkSize.equals("")) chunkSize = readLine();
         
         try {
            // The size is hex: "1a" gives 26 bytes. Anything unparseable, including an empty line
            // at end of stream, becomes an IOException.
            chunkRemaining = Integer.parseInt(chunkSize.trim(),16);
         } catch (NumberFormatException nfe) {
            throw new IOException("malformed chunk (" + chunkSize + ")");
         }
         
         totalChunkBytes += chunkRemaining;
         if (chunkRemaining == 0) {
            parseTrailers();
         }
         
         if (chunkRemaining == 0) {
            return -1;
         }
      }
      
      // Never reads past the chunk end, so the next call lands on the boundary and parses the
      // following size line.
      int bytesReadCurrent = in.read(buf, start, Math.min(chunkRemaining,len));
      if (bytesReadCurrent != -1) chunkRemaining -= bytesReadCurrent;
         return bytesReadCurrent;
   }
}
