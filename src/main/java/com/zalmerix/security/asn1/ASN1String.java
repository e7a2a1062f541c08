package com.zalmerix.security.asn1;

import com.zalmerix.locale.Resources;

import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateParsingException;

/** base of all objects that are character strings. Note that there
* is no conversions provided from one character set to another...
*/

public abstract class ASN1String extends ASN1Primitive {

  /**
   * Holds the decoded text; the content octets are rebuilt by encode(String) each time they are
   * needed.
   */
  private String value;

  public ASN1String() {
    value = new String();
  }

  public ASN1String(
    byte[] src)
  {
    this();
    setBytes(src);
  }

  /**
   * Turns text into this subclass's content octets; no conversion between character sets happens
   * here.
   */
  protected abstract byte[] encode(
    String value);

  protected abstract String decodeString(
    byte[] content);

  /** Reads a string through the given visitor */
  public void decode(
    Visitor visitor)
    throws CertificateParsingException
  {
    visitor.visit(this);
  }

  /** Writes a String to an ASN1Visitor */
  public void encode(
    ASN1Visitor visitor)
    throws CertificateEncodingException
  {
    visitor.visit(this);
  }

  /** Gets the string value */
  public String getString() {
    return value;
  }

  /** The length of the string */
  public int length() {
    if (value == null) {
      return 0;
    } else {
      return value.length();
    }
  }

  void setContent(
    byte[] content)
  {
    setBytes(content);
  }

  /** Sets the string value */
  public void setString(
    String newValue)
  {
    // The value goes through encode and then decodeString, so what gets stored is always the
    // subclass's own decoding of those bytes.
    setBytes(encode(newValue));
  }

  /** Sets the string value from its encoded bytes */
  public void setBytes(
    byte[] newValue)
  {
    // A null input is rejected before value is touched.
    if (newValue == null) {
      throw new NullPointerException(Resources.getMessage("196"));
    }

    value = decodeString(newValue);

    if (value == null) {
      throw new NullPointerException(Resources.getMessage("197"));
    }
  }

  /** returns the bytes of the string */
  public byte[] getEncoded() {
    return encode(value);
  }
}
