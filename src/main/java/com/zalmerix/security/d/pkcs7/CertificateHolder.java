/*
 * Wraps one Certificate2 as a constructed ASN.1 element so a tagged set can hold certificates;
 * decoding and encoding are passed straight to the wrapped certificate.
 */
package com.zalmerix.security.d.pkcs7;

import com.zalmerix.security.asn1.ASN1Visitor;
import com.zalmerix.security.asn1.ASN1Constructed;
import com.zalmerix.security.asn1.Visitor;
import com.zalmerix.security.x509.Certificate2;

import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateParsingException;

public class
CertificateHolder
  extends ASN1Constructed
{
  private Certificate2 certificate;

  public
  CertificateHolder()
  {
    certificate = new Certificate2();
  }

  protected void
  readContent(
    Visitor in)
    throws CertificateParsingException
  {
    certificate.decode(in);
  }

  protected void
  writeContent(
    ASN1Visitor out)
    throws CertificateEncodingException
  {
    certificate.encode(out);
  }

  public byte
  getVersion()
  {
    // The certificate's version is narrowed to a byte, so only values that fit in a signed byte
    // come back unchanged.
    return (byte) certificate.getVersion();
  }

  public byte
  getNaturalTag()
  {
    return certificate.getTag();
  }

  public Certificate2
  getCertificate()
  {
    return certificate;
  }
}
