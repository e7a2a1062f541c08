package com.zalmerix.security.asn1;

import java.security.cert.CertificateParsingException;

/** Reads ASN.1 values: the decoding counterpart of ASN1Visitor.
*/

public interface Visitor {

  /** reads a bit string
  */
  public void visit(
    BitString bitString)
    throws CertificateParsingException;

  /** reads an ASN1Boolean
  */
  public void visit(
    ASN1Boolean asn1Bool)
    throws CertificateParsingException;

  /** reads an integer
  */
  public void visit(
    ASN1Integer asn1Int)
    throws CertificateParsingException;

  /** reads a null
  */
  public void visit(
    ASN1Null asn1null)
    throws CertificateParsingException;

  /** reads an object identifier
  */
  public void visit(
    ObjectIdentifier oid)
    throws CertificateParsingException;

  /** reads an octet string
  */
  public void visit(
    ASN1OctetString octets)
    throws CertificateParsingException;

  /** reads an ASN1Sequence
  */
  public void visit(
    ASN1Sequence asn1Seq)
    throws CertificateParsingException;

  /** reads a Set
  */
  public void visit(
    ASN1Set asn1Set)
    throws CertificateParsingException;

  /** reads a tagged object
  */
  public void visit(
    ASN1Tagged asn1Tagged)
    throws CertificateParsingException;

  /** reads a typed string
  */
  public void visit(
    ASN1String asn1String)
    throws CertificateParsingException;

  /** reads an enumerated type (the time values)
  */
  public void visit(
    ASN1Enumerated enumerated)
    throws CertificateParsingException;

  /** true when no input is left
  */
  public boolean isAtEnd();

  /** peeks the next tag (constructed bit stripped), -1 at the end;
  *   the input is not changed
  */
  public int peekTag();

  /** stops capturing the bytes read
  */
  public void stopCollecting();

  /** starts capturing the bytes read
  */
  public void startCollecting();

  /** returns the captured bytes
  */
  public byte[] getBytes();
}
