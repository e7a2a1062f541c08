/*
 * Creates RSA key objects backed by the JSafe library. The constructor requests a PKCS#1
 * block-02-padded RSA cipher and discards it. That call works as a load check:
 * NoClassDefFoundError escapes the constructor, while JSafe's unimplemented and invalid-parameter
 * exceptions are ignored. Private keys come from PKCS#8 bytes directly or from PKCS#1 bytes
 * through the inherited parser. Public keys come from a modulus/exponent pair or from encoded
 * bytes.
 */
package com.zalmerix.tls.provider.keyfactory;

import COM.rsa.jsafe.JSAFE_AsymmetricCipher;
import COM.rsa.jsafe.JSAFE_InvalidParameterException;
import COM.rsa.jsafe.JSAFE_UnimplementedException;

import com.zalmerix.tls.provider.KeyFactory;
import com.zalmerix.tls.provider.keys.JSafeRSAPrivateKey;
import com.zalmerix.tls.provider.keys.JSafeRSAPublicKey;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateParsingException;
import java.security.spec.RSAPrivateCrtKeySpec;

public final class RsaKeyFactory
extends KeyFactory {

  public RsaKeyFactory() {
    try {
      JSAFE_AsymmetricCipher.getInstance("RSA/PKCS1Block02Pad","Java");
    } catch(NoClassDefFoundError ncdfe){
      throw ncdfe;  // missing JSafe classes are reported to the caller
    } catch(JSAFE_UnimplementedException uimple) {
    } catch(JSAFE_InvalidParameterException ipe) {}
  }

  /**
   * Create a new PrivateKey from the passed data.
   *
   * @param data A DER encoded PKCS#8 or PKCS#1 RSA private key
   * @return An RSA private key
   */
  public PrivateKey generatePrivate(byte[] data, String format) {
   	// A null format defaults to PKCS#8, whose bytes JSafeRSAPrivateKey takes as they are, without
   	// parsing here.
   	if (format == null || format.equals("pkcs8")) {
   	  return new JSafeRSAPrivateKey(data);
   	}
    else if (format.equals("rsa_pkcs1")) {
      try {
        // PKCS#1 bytes are parsed into a CRT spec here. Its eight values go to the constructor in
        // the order the spec defines them.
        RSAPrivateCrtKeySpec ks = parsePkcs1RsaPrivateKey(data);
        return new JSafeRSAPrivateKey(ks.getModulus(),
                                     ks.getPublicExponent(),
                                     ks.getPrivateExponent(),
                                     ks.getPrimeP(),
                                     ks.getPrimeQ(),
                                     ks.getPrimeExponentP(),
                                     ks.getPrimeExponentQ(),
                                     ks.getCrtCoefficient());
      }
      catch (CertificateParsingException cpe) {
        // A malformed PKCS#1 encoding gives null instead of an exception.
        return null;
      }
   	}
    else {
   	  // Any format name other than "pkcs8" or "rsa_pkcs1" also yields null.
   	  return null;
   	}
  }

  public PublicKey generatePublic(BigInteger modulus, BigInteger exponent) {
    return new JSafeRSAPublicKey(modulus, exponent);
  }

  /**
   * DER encoded RSA public key
   */
  public PublicKey generatePublic(byte[] data, String format) {
    // format is ignored; every byte array goes to JSafeRSAPublicKey as a DER public key.
    return new JSafeRSAPublicKey(data);
  }
}
