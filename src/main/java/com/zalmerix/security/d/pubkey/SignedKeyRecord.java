/*
 * Wraps a PublicKeyRecord with a signature algorithm and a signature bit string, decoded and
 * encoded in that order.
 */
package com.zalmerix.security.d.pubkey;

import com.zalmerix.security.asn1.ASN1Sequence;
import com.zalmerix.security.asn1.ASN1Visitor;
import com.zalmerix.security.asn1.BitString;
import com.zalmerix.security.asn1.Visitor;
import com.zalmerix.security.x509.AlgorithmIdentifier;

import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateParsingException;

public class
SignedKeyRecord
  extends ASN1Sequence
{
  private PublicKeyRecord keyRecord;
  private AlgorithmIdentifier algorithm;
  private BitString signature;

  public
  SignedKeyRecord()
  {
    // Empty parts for readContent to fill; the other constructor wraps the given signature bytes
    // in a new BitString.
    this.keyRecord = new PublicKeyRecord();
    this.algorithm  = new AlgorithmIdentifier();
    this.signature = new BitString();
  }

  public
  SignedKeyRecord(
    PublicKeyRecord keyRecord,
    AlgorithmIdentifier algorithm,
    byte[] signature)
  {
    this.keyRecord = keyRecord;
    this.algorithm = algorithm;
    this.signature = new BitString(signature);
  }

  public void
  readContent(
    Visitor in)
    throws  CertificateParsingException
  {
    // Any failure in the key record's own checks stops decoding before the algorithm and signature
    // are read.
    keyRecord.decode(in);
    algorithm.decode(in);
    signature.decode(in);
  }

  public void
  writeContent(
    ASN1Visitor out)
    throws CertificateEncodingException
  {
    keyRecord.encode(out);
    algorithm.encode(out);
    signature.encode(out);
  }

  public AlgorithmIdentifier
  getAlgorithm()
  {
    // Getters hand out the live field objects, so changes made through them affect later encoding.
    return algorithm;
  }

  public PublicKeyRecord
  getKeyRecord()
  {
    return keyRecord;
  }

  public byte[]
  getSignature()
  {
    return signature.getEncoded();
  }
}
