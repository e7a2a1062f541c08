package com.zalmerix.tls.provider.keygen;

import COM.rsa.jsafe.JSAFE_InvalidUseException;
import COM.rsa.jsafe.JSAFE_KeyPair;
import COM.rsa.jsafe.JSAFE_UnimplementedException;

import com.zalmerix.tls.provider.KeyPairGenerator;
import com.zalmerix.tls.provider.keys.JSafeRSAPrivateKey;
import com.zalmerix.tls.provider.keys.JSafeRSAPublicKey;
import com.zalmerix.tls.provider.spec.KeyGenParameterSpec;

import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.SecureRandom;

/**
 * Generator of RSA public/private key pairs.
 */
public final class JSafeRSAKeyPairGenerator extends KeyPairGenerator {

    private SecureRandom random;
    /**
     * Not read: initialize passes the spec's values to the key pair object, and no defaults
     * stand in for them.
     */
    private int keySize = 512;
    private int publicExponent = 0x010001;
    private JSAFE_KeyPair keyPair;


    public JSafeRSAKeyPairGenerator() {
    }

    public void initEngine() {
        try {
            // If RSA is unavailable keyPair stays null and a later generateKeyPair fails with a
            // NullPointerException.
            keyPair= JSAFE_KeyPair.getInstance("RSA","Java");
        } catch (JSAFE_UnimplementedException jue) {
            // the engine stays unset when RSA is unavailable
        }
    }

    /** Generates a RSA public/private key pair. */
    public KeyPair generateKeyPair() {
        try {
            keyPair.generate();
            JSafeRSAPublicKey puk = new JSafeRSAPublicKey(keyPair.getPublicKey());
            JSafeRSAPrivateKey prk = new JSafeRSAPrivateKey(keyPair.getPrivateKey());
            return new KeyPair(puk, prk);
        } catch (JSAFE_InvalidUseException iue) {
            // A misuse of the underlying key pair object yields null instead of an exception, so
            // callers must check the result.
            return null;
        }
    }

    /**
     * Initializes this generator with the specified parameters.
     */
    public void initialize(KeyGenParameterSpec spec, SecureRandom random)
        throws InvalidParameterException {
        try {
            // A fresh engine is created on every initialize, discarding any earlier state.
            keyPair= JSAFE_KeyPair.getInstance("RSA","Java");
            keyPair.generateInit(null,new int[] {spec.getKeySize(),spec.getPublicExponent()},random);
            this.random = random;
        } catch (Exception e) {
            // Any failure, including an unimplemented algorithm, surfaces as
            // InvalidParameterException with the original message.
            throw new InvalidParameterException(e.getMessage());
        }
    }
}
