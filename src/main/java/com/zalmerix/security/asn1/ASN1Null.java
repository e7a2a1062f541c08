package com.zalmerix.security.asn1;

import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateParsingException;

/* ASN1Null - Abstract DER Structure for NULL */

public class ASN1Null extends ASN1Primitive {

  /** Reads a null through the given visitor */
  public void decode(
    Visitor visitor)
    throws CertificateParsingException
  {
    visitor.visit(this);
  }

  /** Writes a NULL to an ASN1Visitor */
  public void encode(
    ASN1Visitor visitor)
    throws CertificateEncodingException
  {
    visitor.visit(this);
  }

  void setContent(
    byte[] content)
  {
    if ((content == null) || (content.length > 0)) {
    }
  }

  /**
   * NULL has no content octets, so callers get null here rather than an empty array and must allow
   * for it.
   */
  public byte[] getEncoded() {
    return null;
  }


  /* Returns the universal tag of NULL */
  public byte getNaturalTag() {
    return Asn1Tags.NULL_TAG;
  }
}
