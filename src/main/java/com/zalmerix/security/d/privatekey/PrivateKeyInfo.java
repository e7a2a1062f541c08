/*
 * Holds a private key as a version, an algorithm identifier and key bytes in an octet string,
 * decoded and encoded in that order. The key can become a DSA key spec from the parameters and key
 * bytes, or a PrivateKey by handing the whole encoding to a provider key factory.
 */
package com.zalmerix.security.d.privatekey;

import com.zalmerix.locale.Resources;
import com.zalmerix.security.asn1.ASN1Integer;
import com.zalmerix.security.asn1.ASN1OctetString;
import com.zalmerix.security.asn1.TlvReader;
import com.zalmerix.security.asn1.ASN1Sequence;
import com.zalmerix.security.asn1.ASN1Visitor;
import com.zalmerix.security.asn1.Asn1Tags;
import com.zalmerix.security.asn1.DERDecoder;
import com.zalmerix.security.asn1.Visitor;
import com.zalmerix.security.keyinfo.DsaPrivateKeyInfo;
import com.zalmerix.security.keys.DsaParameters;
import com.zalmerix.security.x509.AlgorithmIdentifier;
import com.zalmerix.tls.provider.KeyFactory;

import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateParsingException;
import java.security.interfaces.DSAParams;
import java.security.spec.DSAPrivateKeySpec;

public class

  PrivateKeyInfo
  extends ASN1Sequence
{
  /**
   * Fields are package-private; version starts at zero in both constructors and only decoding
   * changes it.
   */
  ASN1Integer version;
  AlgorithmIdentifier algorithm;
  ASN1OctetString privateKey;

  public
  PrivateKeyInfo()
  { this.version = new ASN1Integer(ASN1Integer.ZERO_VALUE);
    this.algorithm = new AlgorithmIdentifier();
    this.privateKey = new ASN1OctetString();
  }

  public
  PrivateKeyInfo(
    AlgorithmIdentifier algorithm,
    byte[] privateKey)
  {
    this.version = new ASN1Integer(ASN1Integer.ZERO_VALUE);
    this.algorithm = algorithm;
    this.privateKey  = new ASN1OctetString(privateKey);
  }

  protected void
  readContent(
    Visitor in)
    throws  CertificateParsingException
  {
    version.decode(in);
    algorithm.decode(in);
    // Key bytes not wrapped in an octet string are still accepted: the whole next TLV is read raw
    // and stored as the content of a fresh octet string, replacing the old field object.
    if (in.peekTag() == Asn1Tags.OCTET_STRING_TAG)
    {
      privateKey.decode(in);
    }
    else
    {
      TlvReader reader = new TlvReader(in);
      privateKey = new ASN1OctetString();
      byte[] bytes = reader.readTlv();
      privateKey.setContent(bytes);
    }
    // Any data after the key field makes parsing fail.
    if (!in.isAtEnd())
    {
      throw new CertificateParsingException(Resources.getMessage("228"));
    }
  }

  protected void
  writeContent(
    ASN1Visitor out)
    throws CertificateEncodingException
  {
    version.encode(out);
    algorithm.encode(out);
    privateKey.encode(out);
  }

  public AlgorithmIdentifier
  getAlgorithm()
  {
    return algorithm;
  }

  public DSAPrivateKeySpec
  getDsaPrivateKeySpec()
  {
    DSAPrivateKeySpec keySpec = null;

    try
    {
     // Parameters encoded as a SEQUENCE hold the DSA domain parameters
     if (algorithm.getParameters().getTag() == Asn1Tags.SEQUENCE_TAG)
     {
      DSAParams dsap = ((DsaParameters)algorithm.getParameters()).getParameterSpec();
      // The key field is decoded as a single INTEGER, which becomes the private value paired with
      // p, q and g from the parameters.
      DERDecoder derDecoder = new DERDecoder(privateKey.getEncoded());

      ASN1Integer key = new ASN1Integer();
      key.decode(derDecoder);
      keySpec = new DSAPrivateKeySpec(new BigInteger(key.getEncoded()), dsap.getP(), dsap.getQ(), dsap.getG());
     }
     else if (algorithm.getParameters().getTag() == Asn1Tags.NULL_TAG)
     {
      // With NULL parameters the key data is read as a PKCS8 encoded DSA key
      // Convert from PKCS8 encoded to provider consumable format
      DERDecoder derDecoder = new DERDecoder(privateKey.getEncoded());
      DsaPrivateKeyInfo dsaPKI = new DsaPrivateKeyInfo();
      dsaPKI.decode(derDecoder);
      keySpec = dsaPKI.toKeySpec();
     }
    }
    catch (CertificateParsingException certEx)
    {
      keySpec = null;
    }

    return keySpec;
  }

  public PrivateKey
  toPrivateKey()
  {
    PrivateKey pk = null;
    try
    {
      String algName = algorithm.getAlgorithmName();
      // The whole structure, not just the key bytes, is encoded and passed to the factory with a
      // format chosen from the algorithm name.
      byte[] encoded = encode();
      KeyFactory factory = KeyFactory.getInstance(algName);
      String format = null;
      // DSA always uses one format; ECDSA picks one of two by algorithm identifier; any other
      // algorithm or identifier leaves format null.
      if (algName.equalsIgnoreCase("DSA"))
        format = "dsa_pkcs8";
      else if (algName.equalsIgnoreCase("ECDSA"))
      {
        String oid = algorithm.getAlgorithmId().toString();
        if (oid.equals("1.3.132.2.0"))
          format = "ecc_raw";
        else if (oid.equals("1.2.840.10045.2.1"))
          format = "ecc_sec1";
      }
      pk = factory.generatePrivate(encoded, format);
    }
    catch(NoSuchAlgorithmException ne)
    {}

    // Stays null when the factory has no such algorithm, since that exception is swallowed.
    return pk;
  }

  public byte[]
  getPrivateKeyData()
  {
    return privateKey.getEncoded();
  }

}
