package com.zalmerix.security.asn1;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateParsingException;

/* ObjectIdentifier - ASN.1 Object Identifiers */

public class ObjectIdentifier extends ASN1Primitive {

  /* The object identifier stored as a String */
  String oid;

  public ObjectIdentifier() { oid = null; }

  /**
   * An OID that encodeOid rejects leaves oid null, and toString() and getEncoded() then return
   * null.
   */
  public ObjectIdentifier(
    String oid)
  {
    this.oid = null;
    if (encodeOid(oid) != null) {
      this.oid = oid;
    }
  }

  public ObjectIdentifier(
    byte[] bytes)
    throws CertificateParsingException
  {
    this.oid = decodeOid(bytes);
  }

  public static byte[] encodeOid(
    String oid)
  {
    int i;

    // count the number of segments
    int length = 0;
    i = 0;
    // Counts the dots: "1.2.840" has 2, which gives 3 segments.
    while ((i = oid.indexOf('.', i)) != -1) {
      length++;
      i++;
    }

    // require at least 2 dots
    if (length < 2) {
      return null;
    } else {
      length += 1;
    }

    // fill in segments
    int[] segment = new int[length];
    int last = 0;
    int part = 0;
    String s;
    while ((i = oid.indexOf('.', last)) != -1) {
      s = oid.substring(last, i);
      segment[part++] = Integer.valueOf(s).intValue();
      last = i+1;
    }
    s = oid.substring(last);
    segment[part] = Integer.valueOf(s).intValue();

    // check the first two segments
    if ((segment[0] < 0) || (segment[0] > 2)) {
      return null;
    }
    if ((segment[1] < 0) || (segment[1] >= 40)) {
      return null;
    }
    // The first two arcs share one byte as 40*a+b, so 1.2 gives 42 (0x2A).
    int b = segment[0];
    b = (b*40) + segment[1];

    // encode octets
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    baos.write((byte)b);
    for (i = 2; i < length; i++) {
      if (!writeBase128(segment[i], baos)) {
        return null;
      }
    }

    return baos.toByteArray();
  }

  public static String decodeOid(
    byte[] bytes)
  {
    // get the first byte
    int b1 = bytes[0];
    // Undoes sign extension, so a byte of 0x81 reads as 129.
    if (b1 < 0) {
      b1 = 0x80 | (0x7F & b1);
    }

    int seg1;
    // Any first byte of 80 or more goes to arc 2: 0x2A gives 1.2, and 81 gives 2.1.
    if (b1 < 40) {
      seg1 = 0;
    } else if (b1 < 80) {
      seg1 = 1;
    } else {
      seg1 = 2;
    }

    // compute the second segment
    int seg2 = b1 - (40 * seg1);

    // build the oid
    String oid = String.valueOf(seg1) + "." + String.valueOf(seg2);

    // the rest should be base 128
    int subId = 0;
    for (int i = 1; i < bytes.length; i++) {
      // 840 arrives as 0x86 0x48: 6 shifted left by 7 is 768, and adding 0x48 gives 840.
      if ((bytes[i] & 0x80) == 0) {
        subId += bytes[i];
        oid = oid + "." + String.valueOf(subId);
        subId = 0;
      } else {
        subId += (bytes[i] & 0x7F);
        subId <<= 7;
      }
    }

    // the last byte must not have the continuation bit, and subId should be 0
    if ((bytes.length > 1) &&
        ((bytes[bytes.length-1] & 0x80) != 0)) {
      return null;
    }
    if (subId != 0) {
      return null;
    }

    return oid;
  }

  /** Reads an OID through the given visitor */
  public void decode(
    Visitor visitor)
    throws CertificateParsingException
  {
    visitor.visit(this);
  }

  /** Writes an OID to an ASN1Visitor */
  public void encode(
    ASN1Visitor visitor)
    throws CertificateEncodingException
  {
    visitor.visit(this);
  }

  /* This routine writes an integer < 2^28 in base 128 form */
  private static boolean writeBase128(int i, OutputStream os) {
    // Splits the value into at most four 7-bit groups, lowest first, then writes them highest
    // first with 0x80 set on all but the last: 840 gives 0x86 0x48.
    byte[] res = new byte[4];
    int j = 0;
    while (j < 4) {
      res[j] = (byte)(i & 0x07F);
      i >>>= 7;
      if (i == 0) {
        break;
      } else {
        j++;
      }
    }

    try {
      while (j > 0) {
        os.write((byte)(0x80 | res[j]));
        j--;
      }
      os.write(res[0]);
    } catch (IOException ioe) {
      return false;
    }

    return true;
  }

  void setContent(
    byte[] content)
  {
    // Content that decodeOid rejects leaves oid null.
    oid = decodeOid(content);
  }

  /** Returns the encoded OID in ASN.1 format, or null if no valid OID is set */
  public byte[] getEncoded() {
    if (oid == null) {
      return null;
    }
    return encodeOid(oid);
  }

  public String toString() {
    return oid;
  }

  /* Returns the universal tag of OBJECT IDENTIFIER */
  public byte getNaturalTag() {
    return Asn1Tags.OID_TAG;
  }
}
