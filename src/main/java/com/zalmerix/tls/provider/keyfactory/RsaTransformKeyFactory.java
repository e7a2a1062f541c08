/*
 * Builds RSA keys from this provider's own RSAPrivateKeyImpl and RSAPublicKeyImpl classes. For
 * private keys, inherited PKCS#8 or PKCS#1 helpers parse the bytes into an RSAPrivateCrtKeySpec,
 * whose eight CRT values build the key. Public keys come either from a modulus/exponent pair or
 * from encoded bytes decoded by a CryptoTransform held per instance. Private-key parse errors
 * return null; the public decoding path has no catch, so its failures reach the caller.
 */
package com.zalmerix.tls.provider.keyfactory;

import com.zalmerix.ecc.rsa.RSAPublicKey;
import com.zalmerix.ecc.scheme.CryptoTransform;
import com.zalmerix.ecc.system.CryptoManager;
import com.zalmerix.tls.provider.KeyFactory;
import com.zalmerix.tls.provider.keys.RSAPrivateKeyImpl;
import com.zalmerix.tls.provider.keys.RSAPublicKeyImpl;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateParsingException;
import java.security.spec.RSAPrivateCrtKeySpec;

public final class RsaTransformKeyFactory
extends KeyFactory {

  /**
   * Fetched once per instance. Every generatePublic(byte[], String) call re-initialises it, so
   * concurrent calls on one instance share its state.
   */
  private CryptoTransform transform = (CryptoTransform)
      CryptoManager.getInstance(CryptoTransform.TYPE, "RSAKEYFAC");

  public PrivateKey generatePrivate(byte[] data, String format) {
   	try {
   	  // A null format is handled exactly like "pkcs8": both parse the bytes as PKCS#8.
   	  if (format == null) {
   	  	RSAPrivateCrtKeySpec ks = parsePkcs8RsaPrivateKey(data);
        return new RSAPrivateKeyImpl(ks.getModulus(),
                                     ks.getPublicExponent(),
                                     ks.getPrivateExponent(),
                                     ks.getPrimeP(),
                                     ks.getPrimeQ(),
                                     ks.getPrimeExponentP(),
                                     ks.getPrimeExponentQ(),
                                     ks.getCrtCoefficient());
   	  }
      else if (format.equals("pkcs8")) {
        RSAPrivateCrtKeySpec ks = parsePkcs8RsaPrivateKey(data);
        return new RSAPrivateKeyImpl(ks.getModulus(),
                                     ks.getPublicExponent(),
                                     ks.getPrivateExponent(),
                                     ks.getPrimeP(),
                                     ks.getPrimeQ(),
                                     ks.getPrimeExponentP(),
                                     ks.getPrimeExponentQ(),
                                     ks.getCrtCoefficient());
      }
      else if (format.equals("rsa_pkcs1")) {
        // PKCS#1 bytes use a different parser but give the same spec type, so the key is built the
        // same way.
        RSAPrivateCrtKeySpec ks = parsePkcs1RsaPrivateKey(data);
        return new RSAPrivateKeyImpl(ks.getModulus(),
                                     ks.getPublicExponent(),
                                     ks.getPrivateExponent(),
                                     ks.getPrimeP(),
                                     ks.getPrimeQ(),
                                     ks.getPrimeExponentP(),
                                     ks.getPrimeExponentQ(),
                                     ks.getCrtCoefficient());
   	  }
   	}
   	catch (CertificateParsingException cpe) {}
   	// Reached for unknown format names and for parse failures, whose exception the catch above
   	// swallows.
   	return null;
  }

  public PublicKey generatePublic(BigInteger modulus, BigInteger exponent) {
    // Builds the public key straight from the two integers; no encoding is involved.
    return new RSAPublicKeyImpl(modulus, exponent);
  }

  public PublicKey generatePublic(byte[] data, String format) {
   // format is ignored. The transform is set to produce an RSAPublicKey, with the same mode value
   // 5 the EC factory uses.
   transform.init(5,
                   new Object[] { RSAPublicKey.class },
                   null);
   // Decodes the entire array; a result of any other type fails this cast.
   RSAPublicKey key = (RSAPublicKey)
       transform.transformToObject(data, 0, data.length, true);
   return new RSAPublicKeyImpl(key);
 }
}
