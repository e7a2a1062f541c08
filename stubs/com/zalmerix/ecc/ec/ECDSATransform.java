/*
 * Replacement written from the library's calls, standing in for the maker's separate crypto
 * engine: ECDSA, handed on to BouncyCastle (the JDK has no sect163k1).
 */
package com.zalmerix.ecc.ec;

import com.zalmerix.ecc.interfaces.ECPrivateKey;
import com.zalmerix.ecc.interfaces.ECPublicKey;
import com.zalmerix.ecc.scheme.CryptoTransform;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.ECDSASigner;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.BigIntegers;

/**
 * ECDSA over a digest (the caller hashes); signatures are r || s, each as long as the order.
 */
public final class ECDSATransform extends CryptoTransform {

    private final ECDSASigner signer = new ECDSASigner();
    private ECDomainParameters domain;
    private byte[] hash;

    /** Mode 1 sign with {ECPrivateKey} or 2 verify with {ECPublicKey}. */
    public void init(int mode, Object[] params, SecureRandom random) {
        if (mode == 1) {
            ECPrivateKey key = (ECPrivateKey) params[0];
            domain = key.getParams().getDomainParameters();
            signer.init(true, new ParametersWithRandom(
                new ECPrivateKeyParameters(key.getS(), domain), random));
        } else {
            ECPublicKey key = (ECPublicKey) params[0];
            domain = key.getParams().getDomainParameters();
            signer.init(false, new ECPublicKeyParameters(key.getW(), domain));
        }
    }

    /** Takes the digest; with last set, signs it and returns r || s. */
    public byte[] transform(byte[] in, int off, int len, boolean last) {
        hash = Arrays.copyOfRange(in, off, off + len);
        if (!last) {
            return null;
        }
        BigInteger[] rs = signer.generateSignature(hash);
        int size = BigIntegers.getUnsignedByteLength(domain.getN());
        return Arrays.concatenate(BigIntegers.asUnsignedByteArray(size, rs[0]),
            BigIntegers.asUnsignedByteArray(size, rs[1]));
    }

    /** Checks r || s (two halves of equal length) against the digest. */
    public boolean verify(byte[] sig, int off, int len) {
        int half = len / 2;
        BigInteger r = new BigInteger(1, Arrays.copyOfRange(sig, off, off + half));
        BigInteger s = new BigInteger(1, Arrays.copyOfRange(sig, off + half, off + len));
        return signer.verifySignature(hash, r, s);
    }
}
