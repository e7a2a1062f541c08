/*
 * Replacement written from the library's calls, standing in for the maker's separate crypto
 * engine: its message digests, handed on to java.security.MessageDigest.
 */
package com.zalmerix.ecc.hash;

import com.zalmerix.ecc.scheme.CryptoTransform;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * A digest transform: transform(.., false) absorbs, transform(.., true) returns the digest.
 */
public abstract class DigestTransform extends CryptoTransform {

    private final MessageDigest digest;

    protected DigestTransform(String algorithm) {
        try {
            digest = MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    /** Mode 5; there are no parameters. */
    public void init(int mode, Object[] params, SecureRandom random) {
        digest.reset();
    }

    public void reset() {
        digest.reset();
    }

    public byte[] transform(byte[] in, int off, int len, boolean last) {
        if (len > 0) {
            digest.update(in, off, len);
        }
        return last ? digest.digest() : null;
    }

    public int outputSize(int inLen, boolean last) {
        return digest.getDigestLength();
    }
}
