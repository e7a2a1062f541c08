/*
 * Wraps an ECDSA CryptoTransform engine as a provider Signature that signs or checks one 20-byte
 * hash instead of a streamed message. Each init method rebuilds the engine under a temporarily
 * changed global hash type and loads the key. update stores the hash, and sign or verify hands it
 * to the engine. sign converts the engine's r||s output into a DER SEQUENCE. verify accepts DER,
 * which it converts to r||s, or raw r||s.
 */
package com.zalmerix.tls.provider.sig;

import com.zalmerix.ecc.interfaces.ECPrivateKey;
import com.zalmerix.ecc.interfaces.ECPublicKey;
import com.zalmerix.ecc.scheme.CryptoTransform;
import com.zalmerix.ecc.system.CryptoManager;
import com.zalmerix.ecc.system.SystemConfig;
import com.zalmerix.locale.Resources;
import com.zalmerix.security.x509.DsaSignatureValue;
import com.zalmerix.tls.provider.Signature;
import com.zalmerix.tls.provider.keys.ECPrivateKeyImpl;
import com.zalmerix.tls.provider.keys.ECPublicKeyImpl;

import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.cert.CertificateParsingException;

public final class EcdsaSignature extends Signature {
  /**
   * Replaced by a new instance in each init method, and only the instance built there is given a
   * key.
   */
  CryptoTransform engine = (CryptoTransform)CryptoManager.getInstance(CryptoTransform.TYPE, "ECDSA");
  /**
   * The 20 bytes from the latest update call; each call overwrites rather than appends.
   */
  byte[] signedHash;

  public EcdsaSignature() throws ClassNotFoundException {
  }

  public void initSign(PrivateKey key, SecureRandom random) throws InvalidKeyException {
    ECPrivateKey ecKey;

    // Provider key wrappers are unwrapped to the library key, and library keys are used as they
    // are.
    if (key instanceof ECPrivateKeyImpl) {
      ecKey = ((ECPrivateKeyImpl)key).getEccKey();
    } else if (key instanceof ECPrivateKey) {
      ecKey = (ECPrivateKey)key;
    } else {
      throw new InvalidKeyException(Resources.getMessage("96"));
    }

    // Same save, set and restore under the shared config lock as in DsaSignature, so the new
    // engine is built with hash type 18 while other code locking the config sees the old value.
    synchronized (SystemConfig.getConfig()) {
      int savedHashType = SystemConfig.getConfig().getHashType();
      SystemConfig.getConfig().setHashType(18);
      engine = (CryptoTransform)CryptoManager.getInstance(CryptoTransform.TYPE, "ECDSA");
      SystemConfig.getConfig().setHashType(savedHashType);
    }
    engine.init(1,  new Object[]{ecKey}, random);
  }

  public void initVerify(PublicKey key) throws InvalidKeyException {
    Object ecKey;

    if (key instanceof ECPublicKeyImpl) {
      ecKey = ((ECPublicKeyImpl)key).getEccKey();
    } else if (key instanceof ECPublicKey) {
      ecKey = key;
    } else {
      throw new InvalidKeyException(Resources.getMessage("80"));
    }

    synchronized (SystemConfig.getConfig()) {
      int savedHashType = SystemConfig.getConfig().getHashType();
      SystemConfig.getConfig().setHashType(18);
      engine = (CryptoTransform)CryptoManager.getInstance(CryptoTransform.TYPE, "ECDSA");
      SystemConfig.getConfig().setHashType(savedHashType);
    }
    engine.init(2,  new Object[]{ecKey}, null);
  }

  public byte[] sign() throws SignatureException {
    // The stored hash is the final input. The output is r||s at equal width, for example 42 bytes
    // with nSize 21. Rejecting odd lengths and lengths of 122 or more keeps every DER length below
    // 128, so each fits in one byte.
    byte[] token = engine.transform(signedHash, 0, 20, true);

    int tokenLen = token.length;
    int nSize = tokenLen/2;

    if (((tokenLen%2) != 0) || (tokenLen >= 122)) {
      throw new SignatureException(Resources.getMessage("99"));
    }

    // find r start and length
    int i=0;
    // Leading zeros are skipped. If any were skipped and the first nonzero byte has its top bit
    // set, one zero is kept as a sign byte. Example: nSize 21 and a token starting 00 00 9A move i
    // to 2, then back to 1, so rLength is 20. With no leading zero, all nSize bytes are kept.
    while (token[i]==0)
      i++;
    int min = nSize;
    if (i > 0) {
      if ((token[i]&0x80) != 0) {
        i--;
      }
      min -= i;
    }
    int rLength = min;

    // find s start and length
    i=nSize;
    // Same rule for s, counted from nSize, with its length measured to the end of the token.
    while (token[i]==0)
      i++;
    min = nSize;
    if (i > nSize) {
      if ((token[i]&0x80) != 0) {
        i--;
      }
      min = tokenLen - i;
    }
    int sLength = min;

    // The SEQUENCE length leaves out its own two header bytes, and each value is copied from the
    // tail of its half.
    byte[] sigBytes = new byte[4+rLength+1+1+sLength];
    sigBytes[0] = 0x30; // sequence
    sigBytes[1] = (byte)(2+rLength+1+1+sLength);
    sigBytes[2] = 0x02; // integer type
    sigBytes[3] = (byte)rLength; // length of this integer
    System.arraycopy(token, nSize-rLength, sigBytes, 4, rLength);
    sigBytes[4+rLength] = 0x02;
    sigBytes[4+rLength+1] = (byte)sLength;
    System.arraycopy(token, tokenLen-sLength, sigBytes, 4+rLength+2, sLength);
    return sigBytes;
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
    if (length != 20) {
      throw new SignatureException(Resources.getMessage("74"));
    }

    signedHash = new byte[20];
    System.arraycopy(b, startInd, signedHash, 0, 20);
  }

  public boolean verify(byte[] s) throws SignatureException {
    // The hash stored by update goes to the engine before the signature, so update must have run
    // first.
    engine.transform(signedHash, 0, signedHash.length, false);


    if (s != null) { // DER-encoded signature is converted to raw r || s
      // A leading 0x30 marks DER, and anything else is passed on as raw r||s. If decoding throws
      // CertificateParsingException, the original bytes are passed on unchanged.
      if (s[0] == 0x30) {
        try {
          DsaSignatureValue dsaSig = new DsaSignatureValue();
          dsaSig.decode(s);
          byte[] rBytes = dsaSig.getR().toByteArray();
          byte[] sBytes = dsaSig.getS().toByteArray();

          // toByteArray may add a sign byte, so both halves are left-padded to the longer length,
          // at least 21. Example: r of 20 bytes and s of 21 give len 21 and a 42-byte array with r
          // at offset 1.
          int len = rBytes.length>sBytes.length?rBytes.length:sBytes.length;
          if (len < 21) {
            len = 21;
          }
          s = new byte[2*len];
          System.arraycopy(rBytes, 0, s, len - rBytes.length, rBytes.length);
          System.arraycopy(sBytes, 0, s, 2*len - sBytes.length, sBytes.length);
        }
        catch (CertificateParsingException ex) {}
      }
    }
    return engine.verify(s, 0, s.length);
  }
}
