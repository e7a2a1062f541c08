/*
 * Wraps a DERDecoder so that at most a fixed number of bytes can be read. readConstructed gives it
 * to a nested DERDecoder for a definite-length element and then checks available() for leftover
 * bytes. available() also drives DERDecoder.isAtEnd, which ends member loops. A one-byte mark and
 * reset lets DERDecoder.peekTag look ahead.
 */
package com.zalmerix.security.asn1;

import com.zalmerix.locale.Resources;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateParsingException;

class BoundedInputStream extends InputStream {

  final static int UNIT = 1;
  byte markedByte;
  int markPosition;
  boolean marked;
  boolean pushedBack;
  /**
   * Bytes still allowed to be read; reset adds one back when it pushes a byte back.
   */
  private int remaining;
  private DERDecoder reader;

  BoundedInputStream(
    DERDecoder reader,
    int length)
  {
    this.reader = reader;
    this.remaining = length;
    this.markPosition = 0;
    this.marked = false;
    this.pushedBack = false;
  }

  public int available() {
    return remaining;
  }

  public void mark(int readlimit) {
    marked = true;
    if (markPosition > 0) {
      pushedBack = false;
    }
    markPosition = 0;
  }

  public boolean markSupported() {
    return true;
  }

  public int read()
    throws IOException
  {

    // throws instead of returning -1 when no bytes remain
    if (remaining < BoundedInputStream.UNIT) {
      throw new IOException(Resources.getMessage("199"));
    } else {

      // try to read from stream
      int b = 0;
      try {
        if (pushedBack) {
          b = markedByte;
          pushedBack = false;
          } else {
          b = reader.readByte();
        }
        // Counts the bytes read since mark and saves the last one, so that reset can replay it.
        if (marked) {
          markPosition++;
          markedByte = (byte)b;
        }
      } catch (CertificateParsingException pe) {
        throw new IOException(pe.getMessage());
      }
      remaining--;
      return b & 0xFF;
    }
  }

  public int read(
    byte[] b,
    int off,
    int len)
    throws IOException
  {

    // returns -1 when more bytes are requested than remain
    if (len > remaining) {
      // A request longer than what remains returns -1 without reading; DERDecoder.readFully then
      // stops and throws because fewer bytes arrived than were asked for.
      return -1;
    } else {
      if ((b == null) || (len == 0)) {
        return 0;
      } else {

        // make sure off + len is within the buffer
        if (off + len > b.length) {
          len = b.length - off;
        }

        int bytesRead;
        try {
          if (pushedBack) {
            pushedBack = false;
            b[off] = markedByte;
            if (len > 1) {
              reader.readFully(b,off + 1,len - 1);
            }
          } else {
            reader.readFully(b,off,len);
          }
          bytesRead = len;
          if (marked) {
            markedByte = b[off];
            markPosition = bytesRead;
          }
        } catch (CertificateParsingException pe) {
          throw new IOException(pe.getMessage());
        }
        remaining -= bytesRead;
        return bytesRead;
      }
    }
  }

  public void reset()
    throws IOException
  {
    // Example: peekTag calls mark(1) and then read(), which leaves markPosition at 1; reset sets
    // pushedBack so the next read returns markedByte, and remaining++ undoes the earlier
    // decrement. After two or more bytes, reset throws.
    if ((marked) && (markPosition <= BoundedInputStream.UNIT)) {

      // pushed back a byte;
      markPosition = 0;
      pushedBack = true;
      remaining++;
    } else {
      throw new IOException(Resources.getMessage("197"));
    }
  }
}
