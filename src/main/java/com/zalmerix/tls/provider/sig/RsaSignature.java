/*
 * Makes RSA signatures over a CryptoTransform engine, in one of two modes chosen by the name given
 * to the constructor. For names containing SHA, MD5 or MD2, the engine applies EMSA-PKCS1-v1_5
 * encoding with that hash, and message bytes stream straight into it. For the exact name RSA, the
 * class buffers the data itself, builds a 01 FF..FF 00 data block sized from the key, and hands it
 * to the engine's RawRSA scheme. An init method must run first, because it sets the key, the
 * scheme and the raw flag that update, sign and verify branch on.
 */
package com.zalmerix.tls.provider.sig;

import com.zalmerix.ecc.scheme.CryptoTransform;
import com.zalmerix.ecc.system.CryptoManager;
import com.zalmerix.locale.Resources;
import com.zalmerix.tls.provider.Signature;
import com.zalmerix.tls.provider.keys.RSAPrivateKeyImpl;
import com.zalmerix.tls.provider.keys.RSAPublicKeyImpl;
import com.zalmerix.tls.provider.keyfactory.RsaTransformKeyFactory;

import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

public final class RsaSignature extends Signature {
  /**
   * Message bytes gathered in raw mode; cleared after each sign or verify.
   */
  byte[]              buffer   = null;
  boolean             raw      = false;
  /**
   * One engine per object, initialised again by each init call.
   */
  CryptoTransform     engine   = (CryptoTransform)CryptoManager.getInstance(CryptoTransform.TYPE, "RSA");
  /**
   * Key length in bytes, set only in raw mode.
   */
  int                 keyBytes;
  String              hashName;

  static {

  	// Registers the hash names, among them NoHash, that hashInfo hands to the engine in the init
  	// methods.
  	CryptoManager.addScheme("MD5", "com.zalmerix.ecc.scheme.CryptoTransform", "com.zalmerix.ecc.hash.MD5Transform", null);
  	CryptoManager.addScheme("MD2", "com.zalmerix.ecc.scheme.CryptoTransform", "com.zalmerix.ecc.hash.MD2Transform", null);
	CryptoManager.addScheme("NoHash", "com.zalmerix.ecc.scheme.CryptoTransform",  "com.zalmerix.ecc.rsa.NoHash", null);
  }

  public RsaSignature(String hashName) throws ClassNotFoundException {
     this.hashName = hashName;
  }

  public void initSign(PrivateKey key, SecureRandom random) throws InvalidKeyException {
    RSAPrivateKeyImpl srcKey;
    if (key instanceof RSAPrivateKeyImpl) {
      srcKey = (RSAPrivateKeyImpl)key;
    }
    else if (key instanceof RSAPrivateKey) {
      // Other RSAPrivateKey types are rebuilt from their encoded form.
      srcKey = (RSAPrivateKeyImpl)new RsaTransformKeyFactory().generatePrivate(key.getEncoded(), null);
    }
    else {
      throw new InvalidKeyException(Resources.getMessage("97"));
    }

    String scheme = "EMSA-PKCS1-v1_5-Encode";
    Object hashInfo[] = null;

    // SHA is tested first. A name matching no case keeps hashInfo null and the PKCS1 scheme.
    if (hashName.indexOf("SHA") >= 0) {
      hashInfo = new Object[]{"SHA-1", "MGF1"};
    } else if ((hashName.indexOf("MD5") >= 0) || (hashName.indexOf("MD-5") >= 0)) {
      hashInfo = new Object[]{"MD5", "MGF1"};
    } else if ((hashName.indexOf("MD2") >= 0) || (hashName.indexOf("MD-2") >= 0)) {
      hashInfo = new Object[]{"MD2", "MGF1"};
    } else  if (hashName.equals("RSA")) {
      // The length is taken as twice the bit length of p; for example, a 512-bit p gives 128
      // bytes. The block itself is one byte shorter.
      keyBytes = (( srcKey.getEccKey().p().bitLength()*2 + 7 ) / 8);
      hashInfo = new Object[]{"NoHash", new Object[]{"NoHash", keyBytes-1}};
      scheme = "RawRSA";
      raw = true;
    }

    com.zalmerix.ecc.rsa.RSAPrivateKey privKey = srcKey.getEccKey();

    engine.init(1, new Object[]{privKey, scheme, hashInfo},  null);
  }

  public void initVerify(PublicKey key) throws InvalidKeyException {
    RSAPublicKeyImpl srcKey;
    if (key instanceof RSAPublicKeyImpl) {
      srcKey = (RSAPublicKeyImpl)key;
    } else if (key instanceof RSAPublicKey) {
      srcKey = new RSAPublicKeyImpl(((RSAPublicKey)key).getModulus(), ((RSAPublicKey)key).getPublicExponent());
    } else {
      throw new InvalidKeyException(Resources.getMessage("97"));
    }

    String scheme = "EMSA-PKCS1-v1_5-Encode";
    Object hashInfo[] = null;

    if (hashName.indexOf("SHA") >= 0) {
      hashInfo = new Object[]{"SHA-1", "MGF1"};
    } else if ((hashName.indexOf("MD5") >= 0) || (hashName.indexOf("MD-5") >= 0)) {
      hashInfo = new Object[]{"MD5", "MGF1"};
    } else if ((hashName.indexOf("MD2") >= 0) || (hashName.indexOf("MD-2") >= 0)) {
      hashInfo = new Object[]{"MD2", "MGF1"};
    } else  if (hashName.equals("RSA")) {
      // Here the length comes straight from n; for example, 1024 bits gives 128.
      keyBytes = ((srcKey.getEccKey().n().bitLength() + 7) / 8);
      hashInfo = new Object[]{"NoHash", new Object[]{"NoHash", keyBytes-1}};
      scheme = "RawRSA";
      raw = true;
    }

    com.zalmerix.ecc.rsa.RSAPublicKey pubKey = srcKey.getEccKey();
    engine.init(2, new Object[]{pubKey, scheme, hashInfo},  null);
  }

  public byte[] sign() throws SignatureException {
    if (raw) {
      // Example with keyBytes 128 and 36 buffered bytes: a 127-byte array with 01 at 0, FF at 1 to
      // 89, 00 at 90, and the data at 91 to 126. Raw mode needs at least one update first. More
      // than keyBytes-1 buffered bytes makes the index negative and throws.
      byte sigBytes[] = new byte[keyBytes-1];
      sigBytes[0] = 0x01;
      for (int i=1; i < keyBytes-1; i++) {
        sigBytes[i] = (byte)0xFF;
      }
      sigBytes[keyBytes - buffer.length - 2] = 0x00;
      System.arraycopy(buffer, 0, sigBytes, keyBytes - buffer.length - 1, buffer.length);
      // the next signature starts from an empty buffer
      buffer = null;
      return engine.transform(sigBytes, 0, sigBytes.length, true);
    } else {
      // All data already went to the engine through update, so it finishes with no input.
      return engine.transform(null, 0, 0, true);
    }
  }

  public String toString() {
    return "";
  }

  public void update(byte b) throws SignatureException {
    update(new byte[]{b});
  }

  public void update(byte[] b) throws SignatureException {
    update(b, 0, b.length);
  }

  public void update(byte[] b, int startInd, int length) throws SignatureException {
    // Each call copies the old bytes and the new ones into a larger array, so the block is built
    // only once the whole message is known.
    if (raw) {
      if (buffer == null) {
        buffer = new byte[length];
        System.arraycopy(b, startInd, buffer, 0, length);
      } else {
        byte newBuffer[] = new byte[buffer.length + length];
        System.arraycopy(buffer, 0, newBuffer, 0, buffer.length);
        System.arraycopy(b, startInd, newBuffer, buffer.length, length);
        buffer = newBuffer;
      }
    } else {
      engine.transform(b, startInd, length, null, 0, false);
    }
  }

  public boolean verify(byte[] signature) throws SignatureException {
    if (raw) {
      byte sigBytes[] = new byte[keyBytes-1];
      sigBytes[0] = 0x01;
      for (int i=1; i < keyBytes-1; i++) {
        sigBytes[i] = (byte)0xFF;
      }
      sigBytes[keyBytes - buffer.length - 2] = 0x00;
      System.arraycopy(buffer, 0, sigBytes, keyBytes - buffer.length - 1, buffer.length);
      // the next check starts from an empty buffer
      buffer = null;

      // The expected block is the final input, and the engine then checks the signature against
      // it.
      engine.transform(sigBytes, 0, sigBytes.length, null, 0, true);
      return engine.verify(signature, 0, signature.length);
    } else {
      // Completes the hashed data before the check.
      engine.transform(null, 0, 0, true);
      return engine.verify(signature, 0, signature.length);
    }
  }
}
