package com.zalmerix.tls.provider.keys;

import java.math.BigInteger;
import java.security.PrivateKey;

/**
 * <p>A Diffie-Hellman private key: the private value with its prime and base.
 */
public final class DHPrivateKey implements PrivateKey {

    /** The dh private value */
    private BigInteger privateValue;

    /** The dh prime value */
    private BigInteger prime;

    /** The dh base */
    private BigInteger base;

    public DHPrivateKey(BigInteger x, BigInteger p, BigInteger g) {
        privateValue = x;
        prime = p;
        base = g;
    }

    public String getAlgorithm() {
        return "DH";
    }

    /** The private value is not exported. */
    public byte[] getEncoded() {
        return null;
    }

    public String getFormat() {
        return null;
    }

    public BigInteger getBase() {
        return base;
    }

    public BigInteger getPrime() {
        return prime;
    }

    public BigInteger getPrivateValue() {
        return privateValue;
    }
}
