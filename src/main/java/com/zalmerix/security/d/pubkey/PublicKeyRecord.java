/*
 * Pairs a subject name with its public key info under a version field that must be zero. Decoding
 * reads version, subject and key in order, then checks the version and that nothing follows;
 * encoding writes the same three fields.
 */
package com.zalmerix.security.d.pubkey;

import com.zalmerix.locale.Resources;
import com.zalmerix.security.asn1.ASN1Integer;
import com.zalmerix.security.asn1.ASN1Sequence;
import com.zalmerix.security.asn1.ASN1Visitor;
import com.zalmerix.security.asn1.Visitor;
import com.zalmerix.security.x509.AlgorithmIdentifier;
import com.zalmerix.security.x509.DistinguishedName;
import com.zalmerix.security.x509.SubjectPublicKeyInfo;

import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateParsingException;

public class
PublicKeyRecord
  extends ASN1Sequence

{
  /**
   * Starts at zero for every constructor and only decode replaces it, so an encoded record carries
   * either zero or the value last read.
   */
  private ASN1Integer version = new ASN1Integer(ASN1Integer.ZERO_VALUE);
  private DistinguishedName subject;
  private SubjectPublicKeyInfo publicKey;

  public
  PublicKeyRecord()
  {
    // Empty parts for readContent to fill in.
    subject = new DistinguishedName();
    publicKey = new SubjectPublicKeyInfo();
  }

  public
  PublicKeyRecord(DistinguishedName subject, SubjectPublicKeyInfo publicKey)
  {
    this.subject = subject;
    this.publicKey = publicKey;
  }

  public
  PublicKeyRecord(
    String subject,
    AlgorithmIdentifier algorithm,
    byte[] publicKey)
  {
    this.subject = new DistinguishedName(subject);
    this.publicKey = new SubjectPublicKeyInfo(algorithm, publicKey);
  }

  public void
  readContent(Visitor in)
    throws CertificateParsingException
  {
    version.decode(in);
    subject.decode(in);
    publicKey.decode(in);

    //
    // Enforce the constraints on the fields in this structure...
    //
    if (!version.getValue().equals(ASN1Integer.ZERO_VALUE))
    {
      throw new CertificateParsingException(Resources.getMessage("219"));
    }

    if (!in.isAtEnd())
    {
      throw new CertificateParsingException(Resources.getMessage("220"));
    }
  }

  public void
  writeContent(ASN1Visitor out)
    throws CertificateEncodingException
  {
    version.encode(out);
    subject.encode(out);
    publicKey.encode(out);
  }

  public SubjectPublicKeyInfo
  getPublicKey()
  {
    return publicKey;
  }

  public DistinguishedName
  getSubject()
  {
    return subject;
  }
}
