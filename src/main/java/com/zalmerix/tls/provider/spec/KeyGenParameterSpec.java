package com.zalmerix.tls.provider.spec;

/**
 * The parameters of an RSA key pair generation: the key size in bits and the public exponent.
 */
public final class KeyGenParameterSpec {

    private int keySize;
    private int publicExponent;

    public KeyGenParameterSpec(int keySize, int publicExponent) {
        this.keySize = keySize;
        this.publicExponent = publicExponent;
    }

    public int getKeySize() {
        return keySize;
    }

    public int getPublicExponent() {
        return publicExponent;
    }
}
