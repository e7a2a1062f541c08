/*
 * Reads a content type identifier and, when more data follows, the content chosen by that
 * identifier; encoding writes the same two fields back in the same order.
 */
package com.zalmerix.security.d.pkcs7;

import com.zalmerix.locale.Resources;
import com.zalmerix.security.asn1.ASN1OctetString;
import com.zalmerix.security.asn1.ASN1Sequence;
import com.zalmerix.security.asn1.Asn1Tags;
import com.zalmerix.security.asn1.ASN1Type;
import com.zalmerix.security.asn1.ASN1Visitor;
import com.zalmerix.security.asn1.ObjectIdentifier;
import com.zalmerix.security.asn1.Visitor;

import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateParsingException;

public class ContentInfo
  extends ASN1Sequence
{
  /**
   * Explicit tag expected around the content, made by setting the high bit on zero.
   */
  public static final int CONTENT_TAG = Asn1Tags.setHighBit((byte) 0);
  private ObjectIdentifier contentType = new ObjectIdentifier();
  private ASN1Type content = null;

  protected void
  readContent(
    Visitor in)
    throws CertificateParsingException
  {
    contentType.decode(in);
    String type = contentType.toString();
    // Content is optional; when nothing follows the identifier it stays null, which writeContent
    // later rejects.
    if (in.isAtEnd())
    {
      content = null;
    }
    else
    {
      // Only two identifiers are accepted: the first maps to a raw octet string, the second to
      // SignedData, and any other throws.
      if (type.equals("1.2.840.113549.1.7.1"))
      {
        content = new ASN1OctetString();
      }
      else if (type.equals("1.2.840.113549.1.7.2"))
      {
        content = new SignedData();
      }
      else
      {
        throw new CertificateParsingException(Resources.getMessage("224"));
      }
      // The tag has to be set before decoding so the reader expects the explicit wrapper around
      // the content.
      content.setExplicitTag(CONTENT_TAG);
      content.decode(in);
    }
  }

  protected void
  writeContent(
    ASN1Visitor out)
    throws CertificateEncodingException
  {
    if (content == null)
    {
      throw new CertificateEncodingException(Resources.getMessage("225"));
    }

    contentType.encode(out);
    content.encode(out);
  }

  public ASN1Type
  getContent()
  {
    return content;
  }

  public ObjectIdentifier
  getContentType()
  {
    return contentType;
  }
}
