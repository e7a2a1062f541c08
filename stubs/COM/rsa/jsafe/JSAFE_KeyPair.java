/*
 * Replacement written from the library's calls, standing in for the vendor's RSA toolkit:
 * RSA key pairs, made by java.security.KeyPairGenerator.
 */
package COM.rsa.jsafe;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAKeyGenParameterSpec;

/**
 * Makes an RSA key pair.
 */
public final class JSAFE_KeyPair {

    private final KeyPairGenerator generator;
    private boolean initialized;
    private KeyPair pair;

    private JSAFE_KeyPair(KeyPairGenerator generator) {
        this.generator = generator;
    }

    /** Returns a key pair maker for "RSA". */
    public static JSAFE_KeyPair getInstance(String algorithm, String device)
        throws JSAFE_UnimplementedException {
        try {
            return new JSAFE_KeyPair(KeyPairGenerator.getInstance(algorithm));
        } catch (GeneralSecurityException e) {
            throw new JSAFE_UnimplementedException(algorithm);
        }
    }

    /** Sets {key size in bits, public exponent}; the first argument is not read. */
    public void generateInit(Object params, int[] keyGenParams, SecureRandom random)
        throws JSAFE_InvalidParameterException {
        try {
            generator.initialize(new RSAKeyGenParameterSpec(keyGenParams[0],
                BigInteger.valueOf(keyGenParams[1])),
                (random != null) ? random : new SecureRandom());
            initialized = true;
        } catch (GeneralSecurityException e) {
            throw new JSAFE_InvalidParameterException(e.getMessage());
        }
    }

    /** Makes a new pair. */
    public void generate() throws JSAFE_InvalidUseException {
        if (!initialized) {
            throw new JSAFE_InvalidUseException("generateInit");
        }
        pair = generator.generateKeyPair();
    }

    public JSAFE_PublicKey getPublicKey() {
        return new JSAFE_PublicKey((RSAPublicKey) pair.getPublic());
    }

    public JSAFE_PrivateKey getPrivateKey() {
        return new JSAFE_PrivateKey((RSAPrivateKey) pair.getPrivate());
    }
}
