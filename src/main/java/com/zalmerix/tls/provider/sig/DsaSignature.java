/*
 * Adapts a DSA CryptoTransform engine to the provider's Signature API. The constructor builds the
 * engine for the RAW_DSA or SHA1_WITH_DSA variant. initSign or initVerify loads the domain
 * parameters and key into it, update streams message bytes into it, and sign or verify finishes
 * the digest. sign turns the engine's fixed-width r||s output into a DER SEQUENCE of two INTEGERs,
 * and verify turns such a SEQUENCE back into r||s, each half padded or trimmed to the byte length
 * of q. One of the init methods must run before update, sign or verify, and verify also needs q
 * from it.
 */
package com.zalmerix.tls.provider.sig;

import com.zalmerix.ecc.scheme.CryptoTransform;
import com.zalmerix.ecc.system.CryptoManager;
import com.zalmerix.ecc.system.SystemConfig;
import com.zalmerix.locale.Resources;
import com.zalmerix.tls.provider.Signature;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;

public final class DsaSignature extends Signature {
  /**
   * Variant codes accepted by the constructor; any other value is rejected with a
   * SignatureException.
   */
  public static int RAW_DSA = 1;
  public static int SHA1_WITH_DSA = 2;
  CryptoTransform engine = null;
  private int variant = 0;
  /**
   * Domain parameters from the last init call; verify sizes each half of r||s from q.
   */
  private BigInteger p;
  private BigInteger q;
  private BigInteger g;
  private int savedHashType = 0;
  /**
   * Kept from initSign and passed again by initVerify, so it is null there if initSign was never
   * called.
   */
  private SecureRandom random = null;

  public DsaSignature(int variant) throws SignatureException, ClassNotFoundException {
    if ((variant != RAW_DSA) && (variant != SHA1_WITH_DSA)) {
      throw new SignatureException(Resources.getMessage("193"));
    }

    this.variant = variant;
    // the engine reads the hash type when it is made: set it for this engine alone
    synchronized (SystemConfig.getConfig()) {
      savedHashType = SystemConfig.getConfig().getHashType();

      if (variant == RAW_DSA) {
        SystemConfig.getConfig().setHashType(18);
      } else {
        SystemConfig.getConfig().setHashType(17);
      }
      engine = (CryptoTransform)CryptoManager.getInstance(CryptoTransform.TYPE, "DSA");
      SystemConfig.getConfig().setHashType(savedHashType);
    }
  }

  public void initSign(PrivateKey key, SecureRandom random) throws InvalidKeyException {
    if (!(key instanceof DSAPrivateKey)) {
      throw new InvalidKeyException(Resources.getMessage("194"));
    }

    DSAPrivateKey dsaPrivKey = (DSAPrivateKey)key;

    DSAParams params = dsaPrivKey.getParams();


    p = params.getP();
    q = params.getQ();
    g = params.getG();
    this.random = random;

    // initSign passes mode 1 and initVerify passes 2; every number goes to the engine as the
    // big-endian two's-complement bytes from BigInteger.toByteArray.
    engine.init(1, new Object[]{p.toByteArray(), q.toByteArray(), g.toByteArray(), dsaPrivKey.getX().toByteArray()}, random);
  }

  public void initVerify(PublicKey key) throws InvalidKeyException {
    if (!(key instanceof DSAPublicKey)) {
      throw new InvalidKeyException(Resources.getMessage("94"));
    }

    DSAPublicKey dsaPubKey = (DSAPublicKey)key;

    DSAParams params = dsaPubKey.getParams();

    p = params.getP();
    q = params.getQ();
    g = params.getG();

    engine.init(2, new Object[]{p.toByteArray(), q.toByteArray(), g.toByteArray(), dsaPubKey.getY().toByteArray()}, random);
  }

  public byte[] sign() throws SignatureException {
    // Finishing with no more input yields r and s concatenated at equal width; an odd length
    // cannot be split in half and is rejected below.
    byte sig[] = engine.transform(null, 0, 0, true);

    int sigLen = sig.length;

    int nSize = sigLen/2;

    int pad1 = 0;
    int pad2 = 0;

    if ((sigLen%2) != 0) {
      throw new SignatureException(Resources.getMessage("195"));
    }

    // DER INTEGERs are minimal: leading zero bytes are dropped, and a 00 goes before a top bit
    int rStart = 0;
    // The bound nSize-1 keeps at least one byte even when r is zero; the loop for s does the same
    // within its half.
    while ((rStart < nSize-1) && (sig[rStart] == 0)) {
      rStart++;
    }
    int sStart = nSize;
    while ((sStart < sigLen-1) && (sig[sStart] == 0)) {
      sStart++;
    }

    int rSize = nSize-rStart;
    int sSize = sigLen-sStart;
    // A first byte with its top bit set would read as negative, so one more byte is counted and
    // the copy starts one place later, leaving the new array's zero in front.
    if ((sig[rStart]&0x80) != 0) {
      rSize++;
      pad1=1;
    }

    if ((sig[sStart]&0x80) != 0) {
      sSize++;
      pad2=1;
    }

    // Two bytes for the SEQUENCE header and two for each INTEGER header. Example: 40-byte output
    // with r = 00 00 8F... and s starting 0x12 gives rStart 2, rSize 18+1 with pad1 1, sSize 20,
    // so 45 bytes with SEQUENCE length 43. Each length is written as a single byte.
    byte[] sigBytes = new byte[6+rSize+sSize];

    int ind=0;
    sigBytes[ind++] = 0x30;  // ASN.1 sequence type

    sigBytes[ind++] = (byte)(rSize+sSize+4); // length of total encoding

    sigBytes[ind++] = 0x02;

    sigBytes[ind++] = (byte)rSize;

    System.arraycopy(sig, rStart, sigBytes, ind+pad1, rSize-pad1);
    ind += rSize;

    sigBytes[ind++] = 0x02;
    sigBytes[ind++] = (byte)sSize;
    System.arraycopy(sig, sStart, sigBytes, ind+pad2, sSize-pad2);
    ind += sSize;

    if (ind != sigBytes.length) {
      throw new SignatureException(Resources.getMessage("195"));
    }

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
    engine.transform(b, startInd, length, false);
  }

  public boolean verify(byte[] s) throws SignatureException {
    // For example, a 160-bit q gives nSize 20 and a 40-byte r||s buffer.
    int nSize=(q.bitLength()+7)/8;
    byte sig[] = new byte[2*nSize];
    int ind=0;
    int lenR=0;
    int lenS=0;
    int indR=0;
    int indS=0;
    int startR=0;
    int startS=0;
    int sizeR=0;
    int sizeS=0;
    // Completes the message digest before the signature bytes are parsed.
    engine.transform(null, 0, 0, true);

    if ((s == null) || (s.length < 4) || (s[0] != 0x30)) {
      throw new SignatureException(Resources.getMessage("5"));
    }

    if (s[2] != 2) {
      throw new SignatureException(Resources.getMessage("5"));
    }

    // Only one-byte lengths are read; s[1], the SEQUENCE length, is skipped.
    int rSize = s[3];

    if ((rSize <= 0) || (s.length < rSize + 6)) {
      throw new SignatureException(Resources.getMessage("5"));
    }

    // Shorter INTEGERs are right-aligned by zero-filling the front, and longer ones keep their
    // last nSize bytes. With nSize 20, rSize 21 (a 00 sign pad) gives startR 5 and lenR 20, while
    // rSize 19 copies 19 bytes to offset 1.
    if (rSize < nSize) {
      lenR = rSize;
      sizeR = nSize-rSize;

      for (int i=0; i<sizeR; i++) {
        sig[i] = 0;
      }

      startR = (4);
    }
    else {
      startR = (4+(rSize-nSize));
      lenR = nSize;
    }
    System.arraycopy(s, startR, sig, sizeR, lenR);

    // s follows r directly, so its tag sits at rSize+4 and its length at rSize+5.
    if (s[rSize+4] != 2) {
      throw new SignatureException(Resources.getMessage("5"));
    }

    int sSize = s[rSize+5];

    if ((sSize <= 0) || (s.length < rSize + 6 + sSize)) {
      throw new SignatureException(Resources.getMessage("5"));
    }

    if (sSize < nSize) {
      lenS = sSize;
      sizeS = nSize-sSize;

      for (int i=0; i<sizeS; i++) {
        sig[nSize+i] = 0;
      }

      startS = (6+rSize);
    }
    else {
      startS = (6+rSize+(sSize-nSize));
      lenS = nSize;
    }
    System.arraycopy(s, startS, sig, nSize+sizeS, lenS);

    return engine.verify(sig, 0, sig.length);
  }
}
