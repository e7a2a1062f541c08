/*
 * Computes an elliptic-curve Diffie-Hellman shared secret with an "ECDH" CryptoTransform. init
 * unwraps the private key from an ECPrivateKeyImpl and keeps the random. doPhase gives that key
 * and the peer's public key spec to the transform in one final phase. generateSecret reads the
 * result. The calls must come in the order init, doPhase, generateSecret.
 */
package com.zalmerix.tls.provider.agreement;

import com.zalmerix.ecc.interfaces.ECPrivateKey;
import com.zalmerix.ecc.scheme.CryptoTransform;
import com.zalmerix.ecc.spec.ECPublicKeySpec;
import com.zalmerix.ecc.system.CryptoManager;
import com.zalmerix.locale.Resources;
import com.zalmerix.tls.provider.KeyAgreement;
import com.zalmerix.tls.provider.keys.ECPrivateKeyImpl;
import com.zalmerix.tls.provider.keys.ECPublicKeyImpl;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;

/**
 * Class to perform EC-Diffie-Hellman key agreement.
 */
public final class ECDHKeyAgreement extends KeyAgreement {

    /**
     * Holds the unwrapped key taken from the ECPrivateKeyImpl given to init; it is null until init
     * runs.
     */
    ECPrivateKey privateKey;
    CryptoTransform transform;
    SecureRandom random;

    /** Constructor. */
    public ECDHKeyAgreement() throws ClassNotFoundException {
        transform = (CryptoTransform)
            CryptoManager.getInstance(CryptoTransform.TYPE, "ECDH");
    }

    /** Returns the name of this key agreement scheme ("ECDH"). */
    public String getAlgorithm() {
        return "ECDH";
    }

    /**
     * Performs a phase in the agreement by the specified public key.
     */
    public Key doPhase(Key key, boolean lastPhase)
            throws IllegalStateException, InvalidKeyException {
        // Only a single final phase is accepted, and the key is not checked when this throws.
        if (!lastPhase) {
            throw new IllegalStateException(Resources.getMessage("70"));
        }
        if (!(key instanceof ECPublicKeyImpl)) {
            throw new InvalidKeyException(Resources.getMessage("95"));
        }

        // Only the peer key's spec reaches the transform, not the wrapper object.
        ECPublicKeySpec pubKeySpec = ((ECPublicKeyImpl) key).getKeySpec();

        // The private key comes first and the peer's public spec second.
        transform.init(7,
            new Object[] {privateKey, pubKeySpec}, random);

        return null;
    }

    /** Generates the shared secret. */
    public byte[] generateSecret() throws IllegalStateException {
        // Passes a length of 20 with no input array and returns the output as it is, without the
        // leading-zero removal that the DH agreement applies.
        return transform.transform(null, 0, 20, true);
    }

    /**
     * Initializes this key agreement object with the specified private key.
     */
    public void init(Key key, SecureRandom random)
            throws InvalidKeyException {
        // The concrete implementation class is required, so other key classes are rejected even if
        // they hold EC keys.
        if (!(key instanceof ECPrivateKeyImpl)) {
            throw new InvalidKeyException(Resources.getMessage("96"));
        }

        privateKey = ((ECPrivateKeyImpl) key).getPrivateKey();

        this.random = random;
    }

}
