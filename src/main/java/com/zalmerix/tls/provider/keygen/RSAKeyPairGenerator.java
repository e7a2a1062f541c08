/*
 * Generates RSA key pairs with an RSAKeyGen transform created directly rather than looked up
 * through CryptoManager. initialize passes the key size and public exponent from the spec, with
 * the random, to the transform. generateKeyPair reads the private and public keys it produces and
 * wraps them. The private wrapper also takes the modulus and exponent from the public wrapper, so
 * initialize must come before generateKeyPair.
 */
package com.zalmerix.tls.provider.keygen;

import com.zalmerix.ecc.rsa.RSAKeyGen;
import com.zalmerix.ecc.rsa.RSAPrivateKey;
import com.zalmerix.ecc.rsa.RSAPublicKey;
import com.zalmerix.ecc.scheme.CryptoTransform;
import com.zalmerix.tls.provider.KeyPairGenerator;
import com.zalmerix.tls.provider.spec.KeyGenParameterSpec;
import com.zalmerix.tls.provider.keys.RSAPrivateKeyImpl;
import com.zalmerix.tls.provider.keys.RSAPublicKeyImpl;

import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.SecureRandom;

/**
 * Generator of RSA public/private key pairs.
 */
public final class RSAKeyPairGenerator extends KeyPairGenerator {

    /**
     * Created once in the constructor and reused for every key pair.
     */
    CryptoTransform transform;

    /** Constructor. */
    public RSAKeyPairGenerator() {
        transform = new RSAKeyGen();
    }

    /** Generates a RSA public/private key pair. */
    public KeyPair generateKeyPair() {
        // Element 0 is the private key and element 1 the public key.
        Object[] ret = (Object[]) transform.transformToObject(null, 0, 0, true);
        RSAPublicKeyImpl publicKey =
            new RSAPublicKeyImpl((RSAPublicKey) ret[1]);
        // The modulus and public exponent come from the public wrapper, so both keys of the pair
        // report the same values.
        RSAPrivateKeyImpl privateKey =
            new RSAPrivateKeyImpl(
                (RSAPrivateKey) ret[0], publicKey.getModulus(),
                    publicKey.getPublicExponent());
        return new KeyPair(publicKey, privateKey);
    }

    /**
     * Initializes this generator with the specified parameters.
     */
    public void initialize(KeyGenParameterSpec spec, SecureRandom random)
        throws InvalidParameterException {
        // The key size comes before the public exponent in the parameter array.
        transform.init(5,
            new Object[] {spec.getKeySize(), spec.getPublicExponent()}, random);
    }
}
