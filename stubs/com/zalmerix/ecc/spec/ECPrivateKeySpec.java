/*
 * Replacement written from the library's calls, standing in for the maker's separate crypto
 * engine: an EC private key value.
 */
package com.zalmerix.ecc.spec;

import com.zalmerix.ecc.interfaces.ECParams;
import com.zalmerix.ecc.interfaces.ECPrivateKey;

import java.math.BigInteger;

/**
 * An EC private key: curve and scalar.
 */
public final class ECPrivateKeySpec implements ECPrivateKey {

    private final ECParams params;
    private final BigInteger s;

    public ECPrivateKeySpec(ECParams params, BigInteger s) {
        this.params = params;
        this.s = s;
    }

    public ECParams getParams() {
        return params;
    }

    public BigInteger getS() {
        return s;
    }
}
