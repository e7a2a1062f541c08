package com.zalmerix.tls.provider.keys;

import com.zalmerix.ecc.interfaces.ECPrivateKey;
import com.zalmerix.ecc.spec.ECPrivateKeySpec;

import java.security.PrivateKey;

/**
 * <p>An elliptic curve private key, grafted on the engine's private key.
 */
public final class ECPrivateKeyImpl implements PrivateKey {

    /** The engine's private key */
    private ECPrivateKeySpec keySpec;

    public ECPrivateKeyImpl(ECPrivateKeySpec keySpec) {
        this.keySpec = keySpec;
    }

    public String getAlgorithm() {
        return "EC";
    }

    /** The private value is not exported. */
    public byte[] getEncoded() {
        return null;
    }

    public String getFormat() {
        return null;
    }

    public ECPrivateKey getPrivateKey() {
        return keySpec;
    }

    public ECPrivateKey getEccKey() {
        return keySpec;
    }
}
