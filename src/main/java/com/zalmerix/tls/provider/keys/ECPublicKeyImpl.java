package com.zalmerix.tls.provider.keys;

import com.zalmerix.ecc.interfaces.ECPublicKey;
import com.zalmerix.ecc.spec.ECPublicKeySpec;

import java.security.PublicKey;

/**
 * <p>An elliptic curve public key, grafted on the engine's public key.
 */
public final class ECPublicKeyImpl implements PublicKey {

    /** The engine's public key */
    private ECPublicKeySpec keySpec;

    public ECPublicKeyImpl(ECPublicKeySpec keySpec) {
        this.keySpec = keySpec;
    }

    public String getAlgorithm() {
        return "EC";
    }

    /**
     * <p>Returns the public point in X9.62 form.
     */
    public byte[] getEncoded() {
        return keySpec.getEncoded();
    }

    public String getFormat() {
        return "X9.62";
    }

    public ECPublicKeySpec getKeySpec() {
        return keySpec;
    }

    public ECPublicKey getEccKey() {
        return keySpec;
    }
}
