package com.zalmerix.security.asn1;

import com.zalmerix.locale.Resources;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateParsingException;

/* Reads DER encoded ASN.1 objects from an input stream. */

public class DERDecoder
  implements Visitor
{

  public DERDecoder(
    InputStream inputStream)
  {
    this.input = null;
    this.collecting = false;
    this.collected = null;
    input = inputStream;
  }

  public DERDecoder(
    byte[] encoding)
  {
    this(new ByteArrayInputStream(encoding));
  }

  /**
   * A failing stream reports 0 instead of throwing.
   */
  public int bytesAvailable() {
    try {
      return input.available();
    } catch (IOException ioe) {
      return 0;
    }
  }

  /** reads a BitString. The first content byte is the number of
  *   unused bits.
  */
  public void visit(
    BitString bitString)
    throws CertificateParsingException
  {
    // All three fields are overwritten by readExpected; the values given here are only starting
    // values.
    Header header = new Header((byte)0,0,true);
    readExpected(bitString,header);
    if (!header.primitive && (header.length < 0)) {
      throw new CertificateParsingException(Resources.getMessage("200"));
    } else {

      // The first content octet is the unused-bit count and is included in the length, so it is
      // taken out before the data is read: length 5 leaves 4 data bytes.
      byte firstByte = readByte();
      header.length --;

      // read in the bytes of the string
      byte[] tmpout = readContentBytes(header.length);

      // set the contents in the instance
      bitString.setContent(tmpout);
      bitString.setUnusedBits(firstByte);
    }
  }

  /** reads in an ASN1Boolean.
  */
  public void visit(
    ASN1Boolean bool)
    throws CertificateParsingException
  {
    readPrimitive(bool);
  }

  /** Reads the first header from the stream. Asserts that
  *   the next item on the stream is the item that is being read.
  */
  private void readExpected(
    ASN1Type data,
    Header header)
    throws CertificateParsingException
  {

    // read the next header from the input stream
    readHeader(header);
    // With an explicit tag, the outer header is checked against explicitTag and then discarded;
    // the inner header read next describes the value itself.
    readLength(header);
    if (data.hasExplicitTag()) {
      if (header.tag != (byte)data.explicitTag) {
        throw new CertificateParsingException(Resources.getMessage("203"));
      } else {
        readHeader(header);
        readLength(header);
      }
    }

    // A mismatch fails instead of skipping the element, so an optional field needs a peekTag()
    // check before decode.
    if (header.tag != data.getTag()) {
      throw new CertificateParsingException(Resources.getMessage("204"));
    }
  }

  /** reads in an ASN.1 header from the stream. Note that for a single
  *     byte identifier the tag is all the bits, except the constructed bit!
  */
  private void readHeader(
    Header header)
    throws CertificateParsingException
  {

    // get the first byte
    int b1 = readByte();
    // A low five bits of 0x1F mean the tag number is in the next byte. For a single byte the class
    // bits stay in the tag: 0x30 gives tag 0x10, constructed, and 0xA0 gives 0x80.
    if ((b1 & 0x1F) != 0x1F) {

      // tag is 1st byte, minus the constructed bit
      header.tag = (byte)(b1 & ~0x20);
      // primitive unless the constructed bit is set
      header.primitive = ((b1 & 0x20) != 0x20) ? true : false;
    } else {

      // multi-byte identifier: tag keeps only the 0x80 and 0x20 bits
      // of the 1st byte
      header.tag = (byte)(b1 & ~0x5F);
      // primitive unless the constructed bit is set
      header.primitive = ((b1 & 0x20) != 0x20) ? true : false;
      // Only one extra byte is read, and it must be below 0x20, so for example 0x1F 0x1E gives tag
      // 0x1E.
      int b2 = readByte();
      // if the top-3 bits (0xe0) are set, then fail.
      if ((b2 & 0xE0) != 0x00) {
        throw new CertificateParsingException(Resources.getMessage("205"));
      }
      // the low 5 bits of the 2nd byte are added to the tag
      header.tag |= (byte)(b2 & 0x1F);
    }
  }

  /** reads in an ASN1Integer.
  */
  public void visit(
    ASN1Integer integer)
    throws CertificateParsingException
  {
    readPrimitive(integer);
  }

  /** Reads the length from the stream and assumes that
  *     the previous tag has already been read.
  */
  private void readLength(
    Header header)
    throws CertificateParsingException
  {

    // get the length bit
    int b = readByte();
    if ((b & 0x80) != 0x00) {

      // long form: the low bits give the number of length bytes
      int numBytes = (byte)(b & 0x7F);
      // At most four length bytes fit into an int.
      if (numBytes > 4) {
        throw new CertificateParsingException(Resources.getMessage("206"));
      } else {
        header.length = 0;

        // The byte 0x80 on its own carries no length bytes; this is the indefinite form.
        if (numBytes > 0) {

          // read up to 4 bytes of length
          byte[] tmpout = new byte[4];
          readFully(tmpout,0,numBytes);
          for (int lc = 0; lc < numBytes; lc++) {
            header.length <<= 8;
            header.length |= (tmpout[lc] & 0x00FF);
          }
          // A leading length byte of 0x80 or more turns the int negative and is refused, so
          // lengths stay below 2^31.
          if (header.length < 0) {
            throw new CertificateParsingException(Resources.getMessage("206"));
          }
        }
        // a zero length here marks an indefinite length
        if (header.length == 0) {
          header.length = -1;
        }
      }
    } else {
      // Short form: with bit 0x80 clear, the byte is the length itself, from 0 to 127.
      header.length = b;
    }
  }

  /** reads in an ObjectIdentifier
  */
  public void visit(
    ObjectIdentifier oid)
    throws CertificateParsingException
  {
    readPrimitive(oid);
  }

  /** Reads the definite-length primitive asn.1 object
  */
  private void readPrimitive(
    ASN1Primitive data)
    throws CertificateParsingException
  {

    // read the header
    Header header = new Header((byte)0,0,true);
    readExpected(data,header);
    // A constructed encoding of a primitive type is refused before any content is read.
    if (!header.primitive) {
      throw new CertificateParsingException(Resources.getMessage("207"));
    }

    // copy the bytes out
    byte[] tmpout = readContentBytes(header.length);

    // set the contents in the instance
    data.setContent(tmpout);
  }

  /** reads in an ASN1Null.
  */
  public void visit(
    ASN1Null nullType)
    throws CertificateParsingException
  {
    readPrimitive(nullType);
  }

  /** reads in an ASN1Sequence
  */
  public void visit(
    ASN1Sequence sequence)
    throws CertificateParsingException
  {
    readConstructed(sequence);
  }

  /** reads in an ASN1Set
  */
  public void visit(
    ASN1Set set)
    throws CertificateParsingException
  {
    readConstructed(set);
  }

  /** reads an ASN1OctetString.
  */
  public void visit(
    ASN1OctetString oct)
    throws CertificateParsingException
  {
    Header header = new Header((byte)0,0,true);
    readExpected(oct,header);
    if (!header.primitive && (header.length < 0)) {
      throw new CertificateParsingException(Resources.getMessage("201"));
    } else {

      // read in the bytes of the string
      byte[] tmpout = readContentBytes(header.length);

      // set the contents in the instance
      oct.setContent(tmpout);
    }
  }

  /** To Decode a tagged item on input stream
  */
  public void visit(
    ASN1Tagged derTagged)
    throws CertificateParsingException
  {
    readConstructed(derTagged);
  }

  /** reads in an ASN1String.
  */
  public void visit(
    ASN1String derString)
    throws CertificateParsingException
  {
    Header header = new Header((byte)0,0,true);
    readExpected(derString,header);
    if (!header.primitive && (header.length < 0)) {
      throw new CertificateParsingException(Resources.getMessage("202"));
    } else {

      // read in the bytes of the string
      byte[] tmpout = readContentBytes(header.length);

      // set the contents in the instance
      derString.setContent(tmpout);
    }
  }

  /** reads some constructed data.
  */
  private void readConstructed(
    ASN1Constructed data)
    throws CertificateParsingException
  {

    // read the header
    Header header = new Header((byte)0,0,false);
    readExpected(data,header);
    if (header.tag != data.getTag()) {
      throw new CertificateParsingException(Resources.getMessage("204"));
    }

    // a constructed type must not be encoded as primitive
    if (header.primitive) {
      throw new CertificateParsingException(Resources.getMessage("208"));
    }

    // if the length is less than 0, then read until the end-of-contents
    if (header.length < 0) {

      // read the data
      data.readContent(this);

      // Consume the ending EOC's
      byte[] tmpout = new byte[2];
      // The indefinite form ends with the end-of-contents bytes 00 00, read from this stream after
      // the children.
      readFully(tmpout, 0, 2);
      if ((tmpout[0] != 0) || (tmpout[1] != 0)) {
        throw new CertificateParsingException(Resources.getMessage("209"));
      }
    } else {

      // feed all bytes to the readContent, and fail if there is anything
      // left over.
      BoundedInputStream bis = new BoundedInputStream(this,header.length);
      data.readContent(new DERDecoder(bis));
      // Unread bytes mean the declared length is longer than the children it holds.
      if (bis.available() > 0) {
        throw new CertificateParsingException(Resources.getMessage("210"));
      }
    }
  }

  /** reads in a ASN1Enumerated.
  */
  public void visit(
    ASN1Enumerated enumerated)
    throws CertificateParsingException
  {
    readPrimitive(enumerated);
  }

  InputStream input;
  boolean collecting;
  /**
   * While collecting is on, this holds a copy of every byte that passes through readFully.
   */
  ByteArrayOutputStream collected;

  // -- collecting of the bytes read
  public void stopCollecting() {
    // Stopping drops what was gathered, so call getBytes() first.
    if (collecting) {
      collected = null;
      collecting = false;
    }
  }

  /**
   * Calling this while already collecting keeps the bytes gathered so far.
   */
  public void startCollecting() {
    if (!collecting) {
      collected = new ByteArrayOutputStream();
      collecting = true;
    }
  }

  public boolean isAtEnd() {
    try {
      // The end is reached when available() is 0, so this relies on the stream reporting its
      // remaining bytes; an IOException also counts as the end.
      return (input.available() == 0);
    } catch (IOException ioe) {
      return true;
    }
  }

  public byte[] getBytes() {
    if (!collecting) {
      return null;
    } else {
      return collected.toByteArray();
    }
  }

  public boolean isCollecting() {
    return collecting;
  }

  public int peekTag() {

    try {
      if (input.available() > 0) {

        // mark the stream; the byte is read from the stream itself, so that a collecting
        // decoder does not record it twice
        input.mark(1);
        int tag = input.read();
        input.reset();
        // The byte cast sign-extends the result, so 0xA0 comes back as -128. -1 can never be a
        // real tag here, because bit 0x20 is always cleared.
        return (byte)(tag & ~(0x20));
      }
    } catch (IOException ioe) {
    }

    // returns next tag if there is one, and does not change the stream
    return -1;
  }

  // -- helper routines
  private byte[] readContentBytes(
    int length)
    throws CertificateParsingException
  {
    if (length < 0) {
      throw new CertificateParsingException(Resources.getMessage("206"));
    }
    int chunkSize = 4096;
    // Larger lengths are read in pieces: 10000 takes reads of 4096, 4096 and 1808, so memory is
    // taken up only as data actually arrives.
    if (length <= chunkSize) {
      byte[] content = new byte[length];
      readFully(content, 0, length);
      return content;
    }
    // read larger contents piecewise so that memory grows with the data read
    ByteArrayOutputStream content = new ByteArrayOutputStream(chunkSize);
    byte[] chunk = new byte[chunkSize];
    int left = length;
    while (left > 0) {
      int n = Math.min(left, chunkSize);
      readFully(chunk, 0, n);
      content.write(chunk, 0, n);
      left -= n;
    }
    return content.toByteArray();
  }

  byte readByte()
    throws CertificateParsingException
  {
    // The result is a signed byte, so callers mask it or test single bits. Going through readFully
    // lets collecting see this byte too.
    byte[] tmpin = new byte[1];
    readFully(tmpin,0,1);
    return tmpin[0];
  }

  void readFully(
    byte[] b,
    int offset,
    int length)
    throws CertificateParsingException
  {
    int bytesRead = 0;
    try {
      // a stream may hand over fewer bytes than asked for: read until all arrive or it ends
      while (bytesRead < length) {
        int n = input.read(b,offset + bytesRead,length - bytesRead);
        if (n <= 0) {
          break;
        }
        bytesRead += n;
      }
    } catch (IOException e) {
      throw new CertificateParsingException(e.getMessage());
    }
    // Whatever arrived is collected even on a short read, before the failure is raised.
    if (collecting && bytesRead > 0) {
      collected.write(b,offset,bytesRead);
    }
    // A request for zero bytes never fails.
    if (bytesRead != length && length > 0) {
      throw new CertificateParsingException(Resources.getMessage("211"));
    }
  }

  /**
   * Drains the rest of the input. When collecting, the rest is read rather than skipped so that it
   * gets recorded; errors are ignored.
   */
  public void end() {
    int numBytes;
    try {
      if (!collecting) {
        input.skip(input.available());
      } else {
        // read the rest so that it is collected
        byte[] rest = null;
        try {
          numBytes = input.available();
          rest = new byte[numBytes];
          readFully(rest, 0, numBytes);
        } catch (CertificateParsingException cpe) {
        }
      }
    } catch (IOException ioe) {
    }
  }

  class Header {

    byte tag;
    /**
     * readLength sets this to -1 for the indefinite form.
     */
    int length; // length of the value part of tlv
    boolean primitive;

    public Header(
      byte tag,
      int length,
      boolean primitive)
    {
      this.tag = tag;
      this.length = length;
      this.primitive = primitive;
    }
  }
}
