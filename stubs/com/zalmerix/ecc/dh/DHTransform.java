/*
 * Replacement written from the library's calls, standing in for the maker's separate crypto
 * engine: the Diffie-Hellman secret, worked out with java.math.BigInteger.
 */
package com.zalmerix.ecc.dh;

import com.zalmerix.ecc.scheme.CryptoTransform;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * Computes peerY^x mod p.
 */
public final class DHTransform extends CryptoTransform {

    private BigInteger prime;
    private BigInteger peerValue;
    private BigInteger privateValue;

    /** Mode 6; params are {prime, peer's public value, own private value}, two's complement. */
    public void init(int mode, Object[] params, SecureRandom random) {
        prime = new BigInteger((byte[]) params[0]);
        peerValue = new BigInteger((byte[]) params[1]);
        privateValue = new BigInteger((byte[]) params[2]);
    }

    /** With last set, returns the secret in two's complement form (BigInteger.toByteArray). */
    public byte[] transform(byte[] in, int off, int len, boolean last) {
        return last ? peerValue.modPow(privateValue, prime).toByteArray() : null;
    }
}
