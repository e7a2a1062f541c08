/*
 * Replacement written from the library's calls, standing in for the maker's separate crypto
 * engine: an EC public key value; points are BouncyCastle points.
 */
package com.zalmerix.ecc.spec;

import com.zalmerix.ecc.interfaces.ECParams;
import com.zalmerix.ecc.interfaces.ECPublicKey;
import com.zalmerix.ecc.system.SystemConfig;

import org.bouncycastle.math.ec.ECPoint;

/**
 * An EC public key: curve and point.
 */
public final class ECPublicKeySpec implements ECPublicKey {

    private final ECParams params;
    private final ECPoint w;

    public ECPublicKeySpec(ECParams params, ECPoint w) {
        this.params = params;
        this.w = w;
    }

    public ECParams getParams() {
        return params;
    }

    public ECPoint getW() {
        return w;
    }

    /**
     * Returns the point in X9.62 form, compressed if SystemConfig's point compression is 2.
     */
    public byte[] getEncoded() {
        return w.getEncoded(SystemConfig.getConfig().getPtCompression() == 2);
    }
}
