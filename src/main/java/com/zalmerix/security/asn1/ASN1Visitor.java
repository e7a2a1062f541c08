package com.zalmerix.security.asn1;

import java.security.cert.CertificateEncodingException;

/**
 * The write side of a double dispatch: each type's encode calls the overload for its own class, so
 * a new ASN.1 type needs a visit method here and in every implementation.
 */
public interface ASN1Visitor {

  /** Writes a bit string
  */
  public void visit(
    BitString bitString)
    throws CertificateEncodingException;

  /** Writes an ASN1Boolean
  */
  public void visit(
    ASN1Boolean asn1Bool)
    throws CertificateEncodingException;

  /** writes an integer
  */
  public void visit(
    ASN1Integer asn1Int)
    throws CertificateEncodingException;

  /** writes a null
  */
  public void visit(
    ASN1Null asn1null)
    throws CertificateEncodingException;

  /** writes an object identifier
  */
  public void visit(
    ObjectIdentifier oid)
    throws CertificateEncodingException;

  /** Writes an octet string
  */
  public void visit(
    ASN1OctetString octets)
    throws CertificateEncodingException;

  /** Writes an ASN1Sequence
  */
  public void visit(
    ASN1Sequence asn1Seq)
    throws CertificateEncodingException;

  /** Writes a Set sequence
  */
  public void visit(
    ASN1Set asn1Set)
    throws CertificateEncodingException;

  /** Writes a tagged object
  */
  public void visit(
    ASN1Tagged asn1Tagged)
    throws CertificateEncodingException;

  /** Writes a typed string
  */
  public void visit(
    ASN1String asn1String)
    throws CertificateEncodingException;

  /** Writes an enumerated type (the time values)
  */
  public void visit(
    ASN1Enumerated enumerated)
    throws CertificateEncodingException;

  /** Writes raw data to the output stream
  */
  public void writeRaw(
    byte[] data,
    int offset,
    int length)
    throws CertificateEncodingException;
}
