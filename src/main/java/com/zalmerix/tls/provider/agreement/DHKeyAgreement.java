/*
 * Computes a Diffie-Hellman shared secret with a "DH" CryptoTransform obtained from CryptoManager.
 * init keeps the private value and prime as BigInteger byte arrays. doPhase hands the prime, the
 * peer's public value and the private value to the engine in one final phase. generateSecret then
 * runs the engine and drops a leading zero byte. Calls must go init, doPhase, generateSecret,
 * because each step reads what the previous one stored.
 */
package com.zalmerix.tls.provider.agreement;

import com.zalmerix.ecc.scheme.CryptoTransform;
import com.zalmerix.ecc.system.CryptoManager;
import com.zalmerix.locale.Resources;
import com.zalmerix.tls.provider.KeyAgreement;
import com.zalmerix.tls.provider.keys.DHPrivateKey;
import com.zalmerix.tls.provider.keys.DHPublicKey;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;

/**
 * Class to perform Diffie-Hellman key agreements.
 */
public final class DHKeyAgreement extends KeyAgreement {

    private CryptoTransform engine;
    /**
     * Holds BigInteger.toByteArray output in two's complement form, so it carries an extra leading
     * zero when the top bit is set; for example, 255 encodes as {0x00, 0xFF}.
     */
    private byte[] privateKeyBytes;
    private byte[] primeBytes;
    /**
     * The random from init is only passed on to the engine in doPhase.
     */
    private SecureRandom random;

    /** Constructor. */
    public DHKeyAgreement() throws ClassNotFoundException {
        engine = (CryptoTransform) CryptoManager.getInstance(
            CryptoTransform.TYPE, "DH");
    }

    /** Returns the name of this key agreement scheme ("DH"). */
    public String getAlgorithm() {
        return "DH";
    }

    /**
     * Initializes this key agreement object with the specified private key.
     */
    public void init(Key key, SecureRandom random)
            throws InvalidKeyException {
        if (!(key instanceof DHPrivateKey)) {
            throw new InvalidKeyException(Resources.getMessage("93"));
        }
        privateKeyBytes = ((DHPrivateKey) key).getPrivateValue().
            toByteArray();
        primeBytes = ((DHPrivateKey) key).getPrime().toByteArray();
        this.random = random;
    }



    /**
     * Performs a phase in the agreement by the specified public key.
     */
    public Key doPhase(Key key, boolean lastPhase)
            throws IllegalStateException, InvalidKeyException {
        // Only a single phase is supported, and this check runs before the key type is examined.
        if (!lastPhase) {
            throw new IllegalStateException(Resources.getMessage("68"));
        }
        if (!(key instanceof DHPublicKey)) {
            throw new InvalidKeyException(Resources.getMessage("93"));
        }
        byte[] publicKeyBytes = ((DHPublicKey) key).
            getPublicValue().
            toByteArray();

        // The arguments go in the order prime, peer public value, own private value, together with
        // the random kept by init.
        engine.init(6,
            new Object[] {primeBytes, publicKeyBytes, privateKeyBytes}, random);

        // The agreement yields no intermediate key.
        return null;
    }

    /** Generates the shared secret. */
    public byte[] generateSecret() throws IllegalStateException {
        // No input is passed; the output comes entirely from the state set up in doPhase.
        byte[] bnSecret = engine.transform(null, 0, 0, true);
        // strip the leading sign byte
        if (bnSecret[0] == (byte)0x00){
            // Only one zero byte is removed; for example, {0x00, 0x80, 0x01} becomes {0x80, 0x01},
            // and a result whose first byte is nonzero is returned unchanged.
            byte[] tmp = new byte[bnSecret.length-1];
            System.arraycopy(bnSecret, 1, tmp, 0, tmp.length);
            return tmp;
        }
        return bnSecret;
    }
}
