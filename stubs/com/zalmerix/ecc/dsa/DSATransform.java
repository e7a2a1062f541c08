/*
 * Replacement written from the library's calls, standing in for the maker's separate crypto
 * engine: DSA, handed on to java.security.Signature.
 */
package com.zalmerix.ecc.dsa;

import com.zalmerix.ecc.scheme.CryptoTransform;
import com.zalmerix.ecc.system.SystemConfig;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;

/**
 * DSA with signatures as r || s. SystemConfig's hash type, read when the transform is made,
 * says what the input is: 17 the message (SHA-1 is applied), 18 a 20-byte digest.
 */
public final class DSATransform extends CryptoTransform {

    private final String algorithm = (SystemConfig.getConfig().getHashType() == 17)
        ? "SHA1withDSAinP1363Format" : "NONEwithDSAinP1363Format";
    private Signature signature;
    private boolean signing;

    /** Mode 1 sign with {p, q, g, x} or 2 verify with {p, q, g, y}, two's complement. */
    public void init(int mode, Object[] params, SecureRandom random) {
        BigInteger p = new BigInteger((byte[]) params[0]);
        BigInteger q = new BigInteger((byte[]) params[1]);
        BigInteger g = new BigInteger((byte[]) params[2]);
        BigInteger v = new BigInteger((byte[]) params[3]);
        signing = (mode == 1);
        try {
            KeyFactory factory = KeyFactory.getInstance("DSA");
            signature = Signature.getInstance(algorithm);
            if (signing) {
                signature.initSign(factory.generatePrivate(
                    new DSAPrivateKeySpec(v, p, q, g)), random);
            } else {
                signature.initVerify(factory.generatePublic(
                    new DSAPublicKeySpec(v, p, q, g)));
            }
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    /** Feeds input; with last set when signing, returns r || s. */
    public byte[] transform(byte[] in, int off, int len, boolean last) {
        try {
            if (len > 0) {
                signature.update(in, off, len);
            }
            return (last && signing) ? signature.sign() : null;
        } catch (SignatureException e) {
            throw new IllegalStateException(e.getMessage());
        }
    }

    /** Checks r || s against the input; a malformed signature does not verify. */
    public boolean verify(byte[] sig, int off, int len) {
        try {
            return signature.verify(sig, off, len);
        } catch (SignatureException e) {
            return false;
        }
    }
}
