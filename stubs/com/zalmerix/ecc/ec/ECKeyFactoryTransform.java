/*
 * Replacement written from the library's calls, standing in for the maker's separate crypto
 * engine: EC keys from their raw forms, points decoded by BouncyCastle.
 */
package com.zalmerix.ecc.ec;

import com.zalmerix.ecc.interfaces.ECParams;
import com.zalmerix.ecc.interfaces.ECPrivateKey;
import com.zalmerix.ecc.scheme.CryptoTransform;
import com.zalmerix.ecc.spec.ECPrivateKeySpec;
import com.zalmerix.ecc.spec.ECPublicKeySpec;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.bouncycastle.util.Arrays;

/**
 * Turns a private scalar or an X9.62 point (any form) into a key.
 */
public final class ECKeyFactoryTransform extends CryptoTransform {

    private Object keyType;
    private ECParams params;

    /** Mode 5; params are {ECPrivateKey.class or ECPublicKey.class, ECParams}. */
    public void init(int mode, Object[] params, SecureRandom random) {
        keyType = params[0];
        this.params = (ECParams) params[1];
    }

    /** Returns an ECPrivateKeySpec or an ECPublicKeySpec. */
    public Object transformToObject(byte[] in, int off, int len, boolean last) {
        byte[] data = Arrays.copyOfRange(in, off, off + len);
        if (keyType == ECPrivateKey.class) {
            return new ECPrivateKeySpec(params, new BigInteger(1, data));
        }
        return new ECPublicKeySpec(params,
            params.getDomainParameters().getCurve().decodePoint(data));
    }
}
