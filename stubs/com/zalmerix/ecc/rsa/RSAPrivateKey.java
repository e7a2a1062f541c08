/*
 * Replacement written from the library's calls, standing in for the maker's separate crypto
 * engine: its RSA private key value, in CRT form only (the modulus is p * q).
 */
package com.zalmerix.ecc.rsa;

import java.math.BigInteger;

/**
 * An RSA private key: primes, CRT exponents and coefficient.
 */
public final class RSAPrivateKey {

    private final BigInteger p;
    private final BigInteger q;
    private final BigInteger dP;
    private final BigInteger dQ;
    private final BigInteger qInv;

    public RSAPrivateKey(BigInteger p, BigInteger q, BigInteger dP, BigInteger dQ,
                         BigInteger qInv) {
        this.p = p;
        this.q = q;
        this.dP = dP;
        this.dQ = dQ;
        this.qInv = qInv;
    }

    public BigInteger p() {
        return p;
    }

    public BigInteger q() {
        return q;
    }

    public BigInteger dP() {
        return dP;
    }

    public BigInteger dQ() {
        return dQ;
    }

    public BigInteger qInv() {
        return qInv;
    }
}
