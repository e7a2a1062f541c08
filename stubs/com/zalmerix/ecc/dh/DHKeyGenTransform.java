/*
 * Replacement written from the library's calls, standing in for the maker's separate crypto
 * engine: Diffie-Hellman key pairs, worked out with java.math.BigInteger.
 */
package com.zalmerix.ecc.dh;

import com.zalmerix.ecc.scheme.CryptoTransform;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.bouncycastle.crypto.CryptoServicesRegistrar;
import org.bouncycastle.util.BigIntegers;

/**
 * Makes x in [2, p-2] and y = g^x mod p.
 */
public final class DHKeyGenTransform extends CryptoTransform {

    private static final BigInteger TWO = BigInteger.valueOf(2);

    private BigInteger prime;
    private BigInteger base;
    private SecureRandom random;

    /** Mode 5; params are {prime, prime, base}, two's complement. */
    public void init(int mode, Object[] params, SecureRandom random) {
        prime = new BigInteger((byte[]) params[0]);
        base = new BigInteger((byte[]) params[2]);
        this.random = CryptoServicesRegistrar.getSecureRandom(random);
    }

    /** Returns {byte[] x, byte[] y}, unsigned. */
    public Object transformToObject(byte[] in, int off, int len, boolean last) {
        BigInteger x = BigIntegers.createRandomInRange(TWO, prime.subtract(TWO), random);
        BigInteger y = base.modPow(x, prime);
        return new Object[] {
            BigIntegers.asUnsignedByteArray(x), BigIntegers.asUnsignedByteArray(y)
        };
    }
}
