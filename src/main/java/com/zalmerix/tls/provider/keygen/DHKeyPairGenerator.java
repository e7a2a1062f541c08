/*
 * Generates Diffie-Hellman key pairs with a "DHKEYGEN" CryptoTransform. initialize stores the
 * prime and base from the parameter spec and configures the engine with them. generateKeyPair
 * reads two byte arrays from the engine, reads them as positive integers, and wraps them with the
 * stored prime and base. initialize must run first, because generateKeyPair copies prime and base
 * into both keys.
 */
package com.zalmerix.tls.provider.keygen;

import com.zalmerix.ecc.scheme.CryptoTransform;
import com.zalmerix.ecc.system.CryptoManager;
import com.zalmerix.tls.provider.KeyPairGenerator;
import com.zalmerix.tls.provider.spec.DHParameterSpec;
import com.zalmerix.tls.provider.keys.DHPrivateKey;
import com.zalmerix.tls.provider.keys.DHPublicKey;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.SecureRandom;

/**
 * Generator of Diffie-Hellman public/private key pairs.
 */
public final class DHKeyPairGenerator extends KeyPairGenerator {
    /**
     * Set by initialize and copied into every key pair, so both halves of a pair always carry the
     * same group.
     */
    BigInteger prime;
    BigInteger base;

    CryptoTransform engine;

    /** Constructor. */
    public DHKeyPairGenerator() throws ClassNotFoundException {

        engine = (CryptoTransform)
            CryptoManager.getInstance(CryptoTransform.TYPE, "DHKEYGEN");
    }

    /** Generates a Diffie-Hellman public/private key pair. */
    public KeyPair generateKeyPair() {
        // Element 0 is the private value and element 1 the public value, both as byte arrays.
        Object[] outBytes =
           (Object[]) engine.transformToObject(null, 0, 0, true);
        // Signum 1 reads the bytes as an unsigned magnitude, so {0xFF} becomes 255 rather than -1.
        BigInteger pairPrivate = new BigInteger(1, (byte[]) outBytes[0]);
        BigInteger pairPublic = new BigInteger(1, (byte[]) outBytes[1]);
        DHPrivateKey privateKey = new DHPrivateKey(pairPrivate, prime, base);
        DHPublicKey publicKey = new DHPublicKey(pairPublic, prime, base);

        return new KeyPair(publicKey, privateKey);
    }

    /**
     * Initializes this generator with the specified parameters.
     */
    public void initialize(DHParameterSpec spec, SecureRandom random) {
        this.base = spec.getBase();
        this.prime = spec.getPrime();
        // toByteArray gives two's complement form, which may carry a leading zero byte.
        byte[] baseArray = this.base.toByteArray();
        byte[] primeArray = this.prime.toByteArray();

        // The prime array fills the first two positions and the base the third, along with the
        // caller's random.
        engine.init(5, new Object[] {primeArray,
            primeArray, baseArray}, random);
    }
}
