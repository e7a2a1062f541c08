/*
 * Replacement written from the library's calls, standing in for the maker's separate crypto
 * engine: RSA key pairs, made by java.security.KeyPairGenerator.
 */
package com.zalmerix.ecc.rsa;

import com.zalmerix.ecc.scheme.CryptoTransform;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.RSAKeyGenParameterSpec;

/**
 * Makes RSA key pairs.
 */
public final class RSAKeyGen extends CryptoTransform {

    private int keySize;
    private int publicExponent;
    private SecureRandom random;

    /** Mode 5; params are {Integer key size in bits, Integer public exponent}. */
    public void init(int mode, Object[] params, SecureRandom random) {
        keySize = (Integer) params[0];
        publicExponent = (Integer) params[1];
        this.random = random;
    }

    /**
     * Returns {RSAPrivateKey, RSAPublicKey} of this package.
     *
     * @throws IllegalArgumentException if the JDK refuses the key size
     */
    public Object transformToObject(byte[] in, int off, int len, boolean last) {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(new RSAKeyGenParameterSpec(keySize, BigInteger.valueOf(publicExponent)),
                (random != null) ? random : new SecureRandom());
            java.security.KeyPair pair = generator.generateKeyPair();
            RSAPrivateCrtKey priv = (RSAPrivateCrtKey) pair.getPrivate();
            java.security.interfaces.RSAPublicKey pub =
                (java.security.interfaces.RSAPublicKey) pair.getPublic();
            return new Object[] {
                new RSAPrivateKey(priv.getPrimeP(), priv.getPrimeQ(), priv.getPrimeExponentP(),
                    priv.getPrimeExponentQ(), priv.getCrtCoefficient()),
                new RSAPublicKey(pub.getModulus(), pub.getPublicExponent())
            };
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }
}
