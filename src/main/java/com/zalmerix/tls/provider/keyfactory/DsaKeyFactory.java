/*
 * Turns encoded DSA key bytes into this provider's DSA key objects. For private keys, inherited
 * helpers parse the bytes into a DSAPrivateKeySpec, and its p, q, g and x build a DsaPrivateKey.
 * For public keys, a SubjectPublicKeyInfo is decoded and its DSA spec supplies p, q, g and y.
 * Parse failures come back as null rather than as exceptions.
 */
package com.zalmerix.tls.provider.keyfactory;

import com.zalmerix.security.x509.SubjectPublicKeyInfo;
import com.zalmerix.tls.provider.KeyFactory;
import com.zalmerix.tls.provider.keys.DsaPrivateKey;
import com.zalmerix.tls.provider.keys.DsaPublicKey;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateParsingException;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;

public final class DsaKeyFactory
extends KeyFactory {

  public PrivateKey generatePrivate(byte[] data, String format) {
    DSAPrivateKeySpec ks = null;
    try {
      // A null format tries PKCS#8 first. A format string that is neither "dsa_pkcs8" nor
      // "dsa_openssl_asn1" matches no branch and ends in null.
      if (format == null || format.equals("dsa_pkcs8")) {
        ks = parsePkcs8DsaPrivateKey(data);
      }
      // With no format, the OpenSSL ASN.1 parse runs only if the PKCS#8 helper returned null. If
      // that helper throws, the catch below returns null without trying the OpenSSL form.
      if ("dsa_openssl_asn1".equals(format) ||
        (format == null && ks == null)) {
        ks = parseOpenSslDsaPrivateKey(data);
      }
      if (ks == null) return null;
      return new DsaPrivateKey(ks.getP(),
                                ks.getQ(),
                                ks.getG(),
                                ks.getX());
    }
    catch (CertificateParsingException cpe) {
      return null;
    }
  }

  public PublicKey generatePublic(BigInteger modulus, BigInteger exponent) {
    // Always returns null; this factory builds DSA public keys only from encoded bytes.
    return null;
  }

  /**
   * format is ignored; data is always decoded as an X.509 SubjectPublicKeyInfo.
   */
  public PublicKey generatePublic(byte[] data, String format) {
    try {
      SubjectPublicKeyInfo keyInfo = new SubjectPublicKeyInfo();
      keyInfo.decode(data);
      DSAPublicKeySpec  ks = keyInfo.getDsaPublicKeySpec();
      return new DsaPublicKey(ks.getP(),
                               ks.getQ(),
                               ks.getG(),
                               ks.getY());
    }
    catch (CertificateParsingException cpe) {
      return null;
    }
  }

}
