package com.zalmerix.security.d.pkcs7;

import com.zalmerix.security.asn1.ASN1Visitor;
import com.zalmerix.security.asn1.ASN1Wrapper;
import com.zalmerix.security.asn1.Visitor;
import com.zalmerix.security.x509.Certificate2;

import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateParsingException;

/**
 * Wraps a single certificate so that it can be an element of a CertificateSet; reading and writing
 * pass straight through to it.
 */
public class
CertificateHolder
  extends ASN1Wrapper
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
    certificate.read(in);
  }

  protected void
  writeContent(
    ASN1Visitor out)
    throws CertificateEncodingException
  {
    certificate.write(out);
  }

  public byte
  getVersion()
  {
    return certificate.getVersion();
  }

  public Certificate2
  getCertificate()
  {
    return certificate;
  }
}
