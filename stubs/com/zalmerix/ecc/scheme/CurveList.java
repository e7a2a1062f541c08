/*
 * Replacement written from the library's calls, standing in for the maker's separate crypto
 * engine: its named curves, taken from BouncyCastle's SEC tables.
 */
package com.zalmerix.ecc.scheme;

import com.zalmerix.ecc.interfaces.ECParams;

import org.bouncycastle.asn1.sec.SECNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.params.ECDomainParameters;

/**
 * Looks curves up by their SEC name.
 */
public final class CurveList {

    private CurveList() {
    }

    /**
     * Returns the parameters of a named curve, e.g. "sect163k1".
     *
     * @throws IllegalArgumentException if the name is unknown
     */
    public static ECParams byName(String name) {
        X9ECParameters x9 = SECNamedCurves.getByName(name);
        if (x9 == null) {
            throw new IllegalArgumentException(name);
        }
        ECDomainParameters domain = new ECDomainParameters(x9);
        return () -> domain;
    }
}
