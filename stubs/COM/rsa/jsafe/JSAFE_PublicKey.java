/*
 * Replacement written from the library's calls, standing in for the vendor's RSA toolkit:
 * RSA public keys, read by java.security.KeyFactory.
 */
package COM.rsa.jsafe;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

/**
 * An RSA public key.
 */
public final class JSAFE_PublicKey {

    private final RSAPublicKey key;

    JSAFE_PublicKey(RSAPublicKey key) {
        this.key = key;
    }

    /** Reads a DER X.509 SubjectPublicKeyInfo starting at offset. */
    public static JSAFE_PublicKey getInstance(byte[] encoded, int offset, String device)
        throws JSAFE_UnimplementedException {
        try {
            return new JSAFE_PublicKey((RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(
                new X509EncodedKeySpec(Arrays.copyOfRange(encoded, offset, encoded.length))));
        } catch (GeneralSecurityException e) {
            throw new JSAFE_UnimplementedException(e.getMessage());
        }
    }

    /** Returns {modulus, public exponent}. */
    public byte[][] getKeyData() {
        return new byte[][] {
            key.getModulus().toByteArray(), key.getPublicExponent().toByteArray()
        };
    }

    /** "RSAPublicKey": as getKeyData(); "RSAPublicKeyBER": {DER SubjectPublicKeyInfo}. */
    public byte[][] getKeyData(String format) throws JSAFE_UnimplementedException {
        if (format.equals("RSAPublicKey")) {
            return getKeyData();
        } else if (format.equals("RSAPublicKeyBER")) {
            return new byte[][] {key.getEncoded()};
        }
        throw new JSAFE_UnimplementedException(format);
    }

    RSAPublicKey getKey() {
        return key;
    }
}
