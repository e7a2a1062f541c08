package com.zalmerix.security.cert.internal.x509;

import com.zalmerix.security.asn1.DERDecoder;
import com.zalmerix.security.asn1.TlvReader;
import com.zalmerix.security.d.pkcs7.ContentInfo;
import com.zalmerix.security.d.pkcs7.SignedData;
import com.zalmerix.security.x509.Certificate2;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactorySpi;
import java.security.cert.CertificateParsingException;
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
      if (data.length > 0 && data[0] == 0x30)
      {
        DERDecoder decoder = new DERDecoder(data);
        TlvReader reader = new TlvReader(decoder);
        while (!decoder.isNew())
          elements.addElement(reader.readTlv());
      }
      else
      {
        Vector blocks = PemReader.readBlocks(new ByteArrayInputStream(data));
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
      int first = der.length < 2 ? 0 : 2 + ((der[1] & 0x80) != 0 ? der[1] & 0x7f : 0);
      if (der.length > first && der[first] == 0x06)
      {
        ContentInfo info = new ContentInfo();
        info.decode(der);
        if (!(info.getContent() instanceof SignedData))
          throw new CertificateParsingException(info.getContentType().toString());
        Vector certs2 = ((SignedData)info.getContent()).getCertificates();
        for (int j = 0; j < certs2.size(); j++)
          certs.addElement(new X509CertImpl(((Certificate2)certs2.elementAt(j)).encode()));
      }
      else
        certs.addElement(new X509CertImpl(der));
    }
    if (certs.isEmpty())
      throw new CertificateException("no certificate");
    return certs;
  }
}
