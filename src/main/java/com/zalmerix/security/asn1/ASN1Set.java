package com.zalmerix.security.asn1;

import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateParsingException;

/* ASN1Set - Abstract DER Structure for SET */

public abstract class ASN1Set extends ASN1Constructed {

  public ASN1Set() {
    super();
  }

  public void decode(
    Visitor visitor)
    throws CertificateParsingException
  {
    // The visitor checks the SET tag and length before it calls readContent, unlike the inline
    // read of ASN1Constructed.
    visitor.visit(this);
  }

  public void encode(
    ASN1Visitor visitor)
    throws CertificateEncodingException
  {
    visitor.visit(this);
  }

  /* Returns the universal tag of SET */
  public byte getNaturalTag() {
    return Asn1Tags.SET_TAG;
  }
}
