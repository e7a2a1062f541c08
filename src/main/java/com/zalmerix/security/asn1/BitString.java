package com.zalmerix.security.asn1;

import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateParsingException;

/* BitString - DER Object for BIT STRING */

public class BitString extends ASN1Primitive {

  private byte[] bytes;
  /**
   * Padding bits in the last byte, taken on decode from the first content octet.
   */
  private int unusedBits;

  public BitString() {
    bytes = new byte[0];
    unusedBits = 0;
  }

  /**
   * Copies the array, so later changes by the caller do not reach this object.
   */
  public BitString(
    byte[] bytes)
  {
    if (bytes == null) {
      this.bytes = null;
    } else {
      this.bytes = new byte[bytes.length];
      System.arraycopy(bytes,0,this.bytes,0,bytes.length);
    }
    unusedBits = 0;
  }

  /**
   * Counts every bit of every byte. For example, 3 bytes give 24 even when unusedBits is 4.
   */
  public int bitLength() {
    return bytes.length * 8;
  }

  /** Reads a BitString through the given visitor */
  public void decode(
    Visitor visitor)
    throws CertificateParsingException
  {
    visitor.visit(this);
  }

  /** Writes a BIT STRING to an ASN1Visitor */
  public void encode(
    ASN1Visitor visitor)
    throws CertificateEncodingException
  {
    visitor.visit(this);
  }

  public int getUnusedBits() {
    return unusedBits;
  }

  void setContent(
    byte[] content)
  {
    // Keeps the given array itself, not a copy.
    bytes = content;
  }

  public void setUnusedBits(
    int unusedBits)
  {
    this.unusedBits = unusedBits;
  }

  public byte[] getEncoded() {
    return bytes;
  }

  /* Returns the universal tag of BIT STRING */
  public byte getNaturalTag() {
    return Asn1Tags.BIT_STRING_TAG;
  }
}
