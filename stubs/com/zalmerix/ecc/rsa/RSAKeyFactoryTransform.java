/*
 * Replacement written from the library's calls, standing in for the maker's separate crypto
 * engine: RSA public keys from X.509 SubjectPublicKeyInfo, read by java.security.KeyFactory.
 */
package com.zalmerix.ecc.rsa;

import com.zalmerix.ecc.scheme.CryptoTransform;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;

import org.bouncycastle.util.Arrays;

/**
 * Reads a DER SubjectPublicKeyInfo into an RSAPublicKey.
 */
public final class RSAKeyFactoryTransform extends CryptoTransform {

    /** Mode 5; params are {RSAPublicKey.class}, the only key type. */
    public void init(int mode, Object[] params, SecureRandom random) {
    }

    /**
     * Returns the RSAPublicKey.
     *
     * @throws IllegalArgumentException if the data is no RSA public key
     */
    public Object transformToObject(byte[] in, int off, int len, boolean last) {
        try {
            java.security.interfaces.RSAPublicKey key = (java.security.interfaces.RSAPublicKey)
                KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Arrays.copyOfRange(in, off, off + len)));
            return new RSAPublicKey(key.getModulus(), key.getPublicExponent());
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }
}
