/*
 * Replacement written from the library's calls, standing in for the maker's separate crypto
 * engine: its RSA public key value.
 */
package com.zalmerix.ecc.rsa;

import java.math.BigInteger;

/**
 * An RSA public key: modulus and exponent.
 */
public final class RSAPublicKey {

    private final BigInteger n;
    private final BigInteger e;

    public RSAPublicKey(BigInteger n, BigInteger e) {
        this.n = n;
        this.e = e;
    }

    public BigInteger n() {
        return n;
    }

    public BigInteger e() {
        return e;
    }
}
