/*
 * Wraps a DER-encoded X.509 certificate as a java.security.cert.X509Certificate. The constructor
 * copies the bytes, decodes them once into a Certificate2, and refuses them if the to-be-signed
 * bytes or either validity time is missing. The getters read from that decoded structure, except
 * getEncoded, which copies the kept bytes. The subject key is built lazily and cached under the
 * object's lock. verify feeds the to-be-signed bytes to a Signature named by the certificate's own
 * signature algorithm, and the extension getters report an absent or unreadable extension as null
 * or -1.
 */
package com.zalmerix.security.cert.internal.x509;

import com.zalmerix.security.asn1.ASN1OctetString;
import com.zalmerix.security.asn1.ASN1Type;
import com.zalmerix.security.keys.RsaPublicKey;
import com.zalmerix.security.x509.BasicConstraints;
import com.zalmerix.security.x509.Certificate2;
import com.zalmerix.security.x509.Extension;
import com.zalmerix.security.x509.Extensions;
import com.zalmerix.security.x509.KeyUsage;
import com.zalmerix.security.x509.SubjectPublicKeyInfo;
import com.zalmerix.tls.provider.KeyFactory;
import com.zalmerix.tls.provider.MessageDigest;
import com.zalmerix.tls.provider.Signature;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

/**
 * An X.509 certificate read from its DER encoding, which is kept whole. The fields come from
 * Certificate2; keys and signatures go through the library's own provider.
 */
public class
X509CertImpl
extends X509Certificate
{
  /**
   * The DER bytes as passed in, held as a private copy that getEncoded copies again on the way
   * out, so neither the caller's array nor a returned array can change them.
   */
  private final byte[] encoded;

  /**
   * Decoded once by the constructor from the private copy; getCertData returns this same object,
   * so changes a caller makes to it are seen by every getter here.
   */
  private final Certificate2 certData = new Certificate2();

  /**
   * Cache for getPublicKey, read and written only under that method's lock; it stays null when no
   * key could be built, so the build is tried again on the next call.
   */
  private PublicKey publicKey;

  /**
   * A certificate whose to-be-signed part was not captured, or whose validity times could not
   * be read, is refused.
   */
  public
  X509CertImpl(byte[] encoded)
    throws CertificateParsingException
  {
    this.encoded = encoded.clone();
    certData.decode(this.encoded);
    // Checking these here lets getNotBefore, getNotAfter and getTBSCertificate dereference them
    // later without null checks.
    if (certData.getTbsBytes() == null || certData.getValidity().getNotBefore() == null
        || certData.getValidity().getNotAfter() == null)
      throw new CertificateParsingException("incomplete certificate");
  }

  public Extensions
  getExtensions()
  {
    return certData.getTbsCertificate().getExtensions();
  }

  public Certificate2
  getCertData()
  {
    return certData;
  }

  /**
   * Builds the key through the library's KeyFactory; null when it cannot be built.
   */
  public synchronized PublicKey
  getPublicKey()
  {
    if (publicKey != null)
      return publicKey;

    SubjectPublicKeyInfo spki = certData.getSubjectPublicKey();
    String algorithm = spki.getAlgorithm().getAlgorithmName();
    try
    {
      // Only RSA, DSA and ECDSA are recognised, and any other algorithm name leaves publicKey
      // null. RSA keys are decoded into modulus and exponent, while DSA and ECDSA hand the whole
      // re-encoded SubjectPublicKeyInfo to the factory.
      if ("RSA".equals(algorithm))
      {
        RsaPublicKey rsaKey = new RsaPublicKey();
        rsaKey.decode(spki.getKeyBytes());
        publicKey = KeyFactory.getInstance("RSA").generatePublic(rsaKey.getModulus(),
                                                                 rsaKey.getPublicExponent());
      }
      else if ("DSA".equals(algorithm))
        publicKey = KeyFactory.getInstance("DSA").generatePublic(spki.encode(), null);
      else if ("ECDSA".equals(algorithm))
        publicKey = KeyFactory.getInstance("ECDSA").generatePublic(spki.encode(), "X509");
    }
    catch (Exception ex)
    {
      // the key cannot be built: none is returned
      publicKey = null;
    }
    return publicKey;
  }

  public Principal
  getSubjectDN()
  {
    return new CertPrincipal(certData.getSubject());
  }

  public Principal
  getIssuerDN()
  {
    return new CertPrincipal(certData.getIssuer());
  }

  public String
  getSigAlgName()
  {
    return certData.getSignatureAlgorithmName();
  }

  public String
  getSigAlgOID()
  {
    return certData.getSignatureAlgorithmOid();
  }

  public byte[]
  getSigAlgParams()
  {
    // Null when the signature algorithm carries no parameters, otherwise their DER encoding.
    ASN1Type params = certData.getSignatureAlgorithm().getParameters();
    return params == null ? null : params.encode();
  }

  /**
   * The ECDSA provider signs and verifies a SHA-1 hash, so the to-be-signed bytes are hashed
   * first for it; the other algorithms take the bytes themselves.
   */
  public void
  verify(PublicKey key)
    throws NoSuchAlgorithmException, InvalidKeyException, SignatureException
  {
    Signature signature = Signature.getInstance(getSigAlgName());
    signature.initVerify(key);
    byte[] tbs = certData.getTbsBytes();
    if ("ECDSA".equals(getSigAlgName()))
    {
      MessageDigest sha1 = MessageDigest.getInstance("SHA");
      sha1.update(tbs);
      tbs = sha1.digest();
    }
    signature.update(tbs);
    // A mismatch is reported by exception, so a normal return means the signature checked out
    // against this key.
    if (!signature.verify(certData.getSignatureValue()))
      throw new SignatureException("signature does not verify");
  }

  public void
  verify(PublicKey key, String sigProvider)
    throws NoSuchAlgorithmException, InvalidKeyException, SignatureException
  {
    // The provider name is not used; verification goes through the same library Signature lookup
    // as verify(key).
    verify(key);
  }

  public void
  checkValidity()
    throws CertificateExpiredException, CertificateNotYetValidException
  {
    checkValidity(new Date());
  }

  public void
  checkValidity(Date date)
    throws CertificateExpiredException, CertificateNotYetValidException
  {
    // Both bounds are inclusive because before and after are strict: a date equal to notBefore or
    // notAfter passes.
    if (date.before(getNotBefore()))
      throw new CertificateNotYetValidException(getNotBefore().toString());
    if (date.after(getNotAfter()))
      throw new CertificateExpiredException(getNotAfter().toString());
  }

  public Date
  getNotBefore()
  {
    return certData.getValidity().getNotBefore().getTime();
  }

  public Date
  getNotAfter()
  {
    return certData.getValidity().getNotAfter().getTime();
  }

  public Set
  getCriticalExtensionOIDs()
  {
    // Null when the certificate has no extensions at all, but an empty set when it has extensions
    // and none of them are critical.
    return getExtensions() == null ? null : toStrings(getExtensions().getCriticalExtensions());
  }

  public Set
  getNonCriticalExtensionOIDs()
  {
    return getExtensions() == null ? null : toStrings(getExtensions().getNonCriticalExtensions());
  }

  private static Set
  toStrings(Vector oids)
  {
    // Each OID object is turned into its string form, and equal strings collapse into one entry of
    // the set.
    Set set = new HashSet();
    for (int i = 0; i < oids.size(); i++)
      set.add(oids.elementAt(i).toString());
    return set;
  }

  /**
   * -1 unless the certificate is a CA; a CA without a path length gives Integer.MAX_VALUE (no limit).
   */
  public int
  getBasicConstraints()
  {
    try
    {
      BasicConstraints constraints = getExtensions() == null ? null
        : getExtensions().getBasicConstraints();
      if (constraints != null && constraints.isCa())
        return constraints.hasPathLength() ? constraints.getPathLength() : Integer.MAX_VALUE;
    }
    catch (CertificateParsingException ex)
    {
      // unreadable constraints count as absent
    }
    return -1;
  }

  public boolean[]
  getKeyUsage()
  {
    KeyUsage usage = null;
    try
    {
      usage = getExtensions() == null ? null : getExtensions().getKeyUsage();
    }
    catch (CertificateParsingException ex)
    {
      // unreadable key usage counts as absent
    }
    if (usage == null)
      return null;

    // Bit i of the result is bit 31-i of getBits(), counted from the top. For getBits()
    // 0xA0000000, bits[0] and bits[2] are true and the other seven are false.
    boolean[] bits = new boolean[9];
    for (int i = 0; i < bits.length; i++)
      bits[i] = (usage.getBits() & (0x80000000 >>> i)) != 0;
    return bits;
  }

  public byte[]
  getExtensionValue(String oid)
  {
    Extension extension = getExtensions() == null ? null : getExtensions().getExtension(oid);
    // The value is wrapped again in an OCTET STRING because X509Certificate.getExtensionValue
    // returns the DER OCTET STRING, not the bare value.
    return extension == null ? null : new ASN1OctetString(extension.getValue()).encode();
  }

  public boolean
  hasUnsupportedCriticalExtension()
  {
    return false;
  }

  public int
  getVersion()
  {
    return certData.getVersionNumber();
  }

  public BigInteger
  getSerialNumber()
  {
    return certData.getSerialNumber();
  }

  public byte[]
  getEncoded()
  {
    return encoded.clone();
  }

  public byte[]
  getTBSCertificate()
  {
    // The constructor already checked that the to-be-signed bytes are non-null; the clone keeps
    // callers from changing what verify checks.
    return certData.getTbsBytes().clone();
  }

  public byte[]
  getSignature()
  {
    return certData.getSignatureValue().clone();
  }

  public boolean[]
  getIssuerUniqueID()
  {
    return null;
  }

  public boolean[]
  getSubjectUniqueID()
  {
    return null;
  }

  public String
  toString()
  {
    return certData.toString();
  }
}
