package com.zalmerix.security.cert.internal.x509;

import com.zalmerix.security.asn1.Asn1Tags;
import com.zalmerix.security.asn1.DERDecoder;
import com.zalmerix.security.asn1.TlvReader;
import com.zalmerix.security.d.pkcs7.ContentInfo;
import com.zalmerix.security.d.pkcs7.SignedData;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactorySpi;
import java.security.cert.CertificateParsingException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Vector;

/**
 * The X.509 CertificateFactory of the Zalmerix_SSL provider: certificates from DER, PEM or a
 * certificates-only PKCS#7 stream. CRLs are not supported.
 */
public class
X509Factory
extends CertificateFactorySpi
{
  public
  X509Factory()
  {
  }

  /**
   * The first certificate of the stream; the stream is read to its end.
   */
  public Certificate
  engineGenerateCertificate(InputStream in)
    throws CertificateException
  {
    // firstElement() cannot fail on an empty vector here, because readCertificates throws when it
    // finds no certificate.
    return (Certificate)readCertificates(in).firstElement();
  }

  public Collection
  engineGenerateCertificates(InputStream in)
    throws CertificateException
  {
    return readCertificates(in);
  }

  public CRL
  engineGenerateCRL(InputStream in)
    throws CRLException
  {
    throw new CRLException("CRLs are not supported");
  }

  public Collection
  engineGenerateCRLs(InputStream in)
    throws CRLException
  {
    throw new CRLException("CRLs are not supported");
  }

  /**
   * DER elements one after another, or PEM blocks; each element is a certificate or a PKCS#7
   * ContentInfo holding certificates. No certificate at all is an error.
   */
  private static Vector
  readCertificates(InputStream in)
    throws CertificateException
  {
    Vector elements = new Vector();
    try
    {
      // the decoder needs mark/reset and whole reads, so it gets a byte array
      byte[] data = in.readAllBytes();
      // A leading 0x30 is a DER SEQUENCE tag; anything else, including an empty stream, is read as
      // PEM.
      if (data.length > 0 && data[0] == 0x30)
        elements = readTlvs(data, 0);
      else
      {
        Vector blocks = PemReader.readBlocks(new ByteArrayInputStream(data));
        // The blocks alternate label and DER bytes, hence the step of two; blocks with other
        // labels are dropped.
        for (int i = 0; i < blocks.size(); i += 2)
        {
          String label = (String)blocks.elementAt(i);
          if (PemReader.isCertificate(label) || label.equals("PKCS7"))
            elements.addElement(blocks.elementAt(i + 1));
        }
      }
    }
    catch (IOException ex)
    {
      throw new CertificateException(ex.getMessage(), ex);
    }

    Vector certs = new Vector();
    for (int i = 0; i < elements.size(); i++)
    {
      byte[] der = (byte[])elements.elementAt(i);
      // a ContentInfo starts with its content type OID, a certificate with a SEQUENCE
      int first = der.length < 2 ? 0 : headerLength(der);
      if (der.length > first && der[first] == Asn1Tags.OID_TAG)
      {
        ContentInfo info = new ContentInfo();
        info.decode(der);
        if (!(info.getContent() instanceof SignedData))
          throw new CertificateParsingException(info.getContentType().toString());
        // each certificate keeps the bytes it was read from:
        // ContentInfo { type, [0] { SignedData { version, digests, content, [0] certificates ... } } }
        byte[] explicit = (byte[])readTlvs(der, first).elementAt(1);
        byte[] signedData = (byte[])readTlvs(explicit, headerLength(explicit)).firstElement();
        // Index 3 follows version, digests and content, and holds the certificates only when they
        // are present; the tag check below decides.
        byte[] set = (byte[])readTlvs(signedData, headerLength(signedData)).elementAt(3);
        // The constructed bit is cleared before comparing, so the tag matches whether or not that
        // bit is set.
        Vector setElements = (byte)(set[0] & ~Asn1Tags.CONSTRUCTED_FLAG) == SignedData.CERTIFICATES_TAG
          ? readTlvs(set, headerLength(set)) : new Vector();
        for (int j = 0; j < setElements.size(); j++)
          if (((byte[])setElements.elementAt(j))[0] == 0x30)
            certs.addElement(new X509CertImpl((byte[])setElements.elementAt(j)));
      }
      else
        certs.addElement(new X509CertImpl(der));
    }
    if (certs.isEmpty())
      throw new CertificateException("no certificate");
    return certs;
  }

  /** The length of an element's tag and length bytes. */
  private static int
  headerLength(byte[] der)
  {
    // Short form 30 45 gives 2; long form 30 82 01 0a gives 2 + 2 = 4.
    return 2 + ((der[1] & 0x80) != 0 ? der[1] & 0x7f : 0);
  }

  /** The whole elements, one after another, from the offset to the end. */
  private static Vector
  readTlvs(byte[] data, int offset)
    throws CertificateParsingException
  {
    // Reading starts at the offset, so passing a header length yields the children of that
    // element, each with its own header.
    DERDecoder decoder = new DERDecoder(Arrays.copyOfRange(data, offset, data.length));
    TlvReader reader = new TlvReader(decoder);
    Vector tlvs = new Vector();
    while (!decoder.isAtEnd())
      tlvs.addElement(reader.readTlv());
    return tlvs;
  }
}
