/*
 * Abstract base for SEQUENCE types: decode and encode hand the object to the visitor's
 * ASN1Sequence overload instead of calling readContent and writeContent directly, so DERDecoder
 * can check the tag and length before it calls readContent back.
 */
package com.zalmerix.security.asn1;

import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateParsingException;

/* ASN1Sequence - Abstract DER Structure for SEQUENCE */

public abstract class ASN1Sequence extends ASN1Constructed {

  public ASN1Sequence() {
    super();
  }

  public void decode(
    Visitor visitor)
    throws CertificateParsingException
  {
    visitor.visit(this);
  }

  public void encode(
    ASN1Visitor visitor)
    throws CertificateEncodingException
  {
    visitor.visit(this);
  }

  /* Returns the universal tag of SEQUENCE */
  public byte getNaturalTag() {
    return Asn1Tags.SEQUENCE_TAG;
  }
}
