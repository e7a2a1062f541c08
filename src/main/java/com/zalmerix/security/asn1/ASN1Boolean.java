package com.zalmerix.security.asn1;

import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateParsingException;

/* ASN1Boolean - Abstract DER Structure for BOOLEAN */

public class ASN1Boolean extends ASN1Primitive {

  /**
   * Encoded as a single content byte: 0xFF for true and 0x00 for false.
   */
  boolean flag;

  public ASN1Boolean(
    ASN1Boolean flag)
  {
    this.flag = flag.flag;
  }

  public ASN1Boolean(
    boolean flag)
  {
    this.flag = flag;
  }

  /** Reads a BOOLEAN through the given visitor */
  public void decode(
    Visitor visitor)
    throws CertificateParsingException
  {
    visitor.visit(this);
  }

  /** Writes a BOOLEAN to an ASN1Visitor */
  public void encode(
    ASN1Visitor visitor)
    throws CertificateEncodingException
  {
    visitor.visit(this);
  }

  void setContent(
    byte[] content)
  {
    if ((content == null) || (content.length != 1)) {
    }
    // A content byte other than 0x00 or 0xFF leaves the flag as it was.
    if (content[0] == (byte)0x00) {
      flag = false;
    } else if (content[0] == (byte)0xFF) {
      flag = true;
    }
  }

  /** Gets the boolean value */
  public boolean booleanValue() {
    return flag;
  }

  /** Returns the ASN.1 boolean */
  public byte[] getEncoded() {
    byte[] content = new byte[1];
    // On output, true is always written as 0xFF, never as any other non-zero byte.
    content[0] = (flag == true) ? (byte)0xFF : (byte)0x00;
    return content;
  }


  /* Returns the universal tag of BOOLEAN */
  public byte getNaturalTag() {
    return Asn1Tags.BOOLEAN_TAG;
  }
}
