package com.zalmerix.tls.provider.spec;

import java.security.Key;

/**
 * A raw secret key: the key bytes and, optionally, the name of the algorithm they are for.
 * An empty key is allowed (the TLS PRF runs with an empty secret).
 */
public final class KeySpec implements Key {

    /** The key bytes */
    private byte[] key;

    /** The algorithm name, or null */
    private String algorithm;

    public KeySpec(byte[] key) {
        this(key, null);
    }

    public KeySpec(byte[] key, String algorithm) {
        this.key = key;
        this.algorithm = algorithm;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public String getFormat() {
        return "RAW";
    }

    public byte[] getEncoded() {
        return key;
    }
}
