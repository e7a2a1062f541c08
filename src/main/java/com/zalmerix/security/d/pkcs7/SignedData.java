/*
 * Decodes a signed-data sequence in a fixed order: version, digest algorithms, encapsulated
 * ContentInfo, an optional certificate set and the signer infos. Certificates can be read through
 * getCertificates once decoding has run.
 */
package com.zalmerix.security.d.pkcs7;

import com.zalmerix.locale.Resources;
import com.zalmerix.security.asn1.ASN1Integer;
import com.zalmerix.security.asn1.ASN1Sequence;
import com.zalmerix.security.asn1.Asn1Tags;
import com.zalmerix.security.asn1.ASN1Visitor;
import com.zalmerix.security.asn1.Visitor;
import com.zalmerix.security.x509.Certificate2;

import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateParsingException;
import java.util.Vector;

public class SignedData
  extends ASN1Sequence
{
  /**
   * Tags for the optional fields, made with setTopBit from 0 and 1; readContent compares peeked
   * tags against them.
   */
  public static final byte CERTIFICATES_TAG = Asn1Tags.setTopBit((byte) 0);
  public static final byte CRLS_TAG = Asn1Tags.setTopBit((byte) 1);
  private ASN1Integer version = new ASN1Integer();
  private DigestAlgorithmSet digestAlgorithms = new DigestAlgorithmSet();
  private ContentInfo contentInfo = new ContentInfo();
  private CertificateSet certificates;
  private SignerInfoSet signerInfos = new SignerInfoSet();

  public
  SignedData()
  {
    certificates = new CertificateSet();
    // The set must carry the certificates tag, matching the value readContent checks before
    // decoding it.
    certificates.setTag(CERTIFICATES_TAG);
  }

  protected void
  readContent(
    Visitor in)
    throws CertificateParsingException
  {
    version.decode(in);
    digestAlgorithms.decode(in);
    contentInfo.decode(in);
    // The next tag is peeked without consuming it; when certificates are present it is peeked
    // again so the CRL check sees the field after them.
    int tag = in.peekTag();
    if (tag == CERTIFICATES_TAG)
    {
      certificates.decode(in);
      tag = in.peekTag();
    }

    // A CRL field makes parsing fail instead of being skipped.
    if (tag == CRLS_TAG)
    {
      throw new CertificateParsingException(Resources.getMessage("226"));
    }

    signerInfos.decode(in);
  }

  protected void
  writeContent(
    ASN1Visitor out)
    throws CertificateEncodingException
  {
    throw new CertificateEncodingException(Resources.getMessage("227"));
  }

  public Vector
  getCertificates()
  {
    // Builds a new vector on each call, in set order, skipping any holder whose certificate is
    // null.
    Vector certs = new Vector();
    for (int i = 0; i < certificates.getElementCount(); i++)
    {
      Certificate2 cert = ((CertificateHolder)certificates.getElement(i)).getCertificate();
      if (cert != null)
      {
        certs.addElement(cert);
      }
    }
    return certs;
  }

  public ContentInfo
  getContentInfo()
  {
    return contentInfo;
  }
}
