/*
 * Replacement written from the library's calls, standing in for the vendor's RSA toolkit:
 * RSA private keys, made and read by java.security.KeyFactory.
 */
package COM.rsa.jsafe;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.util.Arrays;

/**
 * An RSA private key.
 */
public final class JSAFE_PrivateKey {

    private RSAPrivateKey key;

    JSAFE_PrivateKey(RSAPrivateKey key) {
        this.key = key;
    }

    /** Returns an empty key of the algorithm "RSA", to be filled by setKeyData. */
    public static JSAFE_PrivateKey getInstance(String algorithm, String device)
        throws JSAFE_UnimplementedException {
        if (!algorithm.equals("RSA")) {
            throw new JSAFE_UnimplementedException(algorithm);
        }
        return new JSAFE_PrivateKey(null);
    }

    /** Reads a DER PKCS#8 PrivateKeyInfo starting at offset. */
    public static JSAFE_PrivateKey getInstance(byte[] encoded, int offset, String device)
        throws JSAFE_UnimplementedException {
        try {
            return new JSAFE_PrivateKey((RSAPrivateKey) KeyFactory.getInstance("RSA").generatePrivate(
                new PKCS8EncodedKeySpec(Arrays.copyOfRange(encoded, offset, encoded.length))));
        } catch (GeneralSecurityException e) {
            throw new JSAFE_UnimplementedException(e.getMessage());
        }
    }

    /** Sets {n, e, d, p, q, dP, dQ, qInv}, each in two's complement. */
    public void setKeyData(byte[][] data) throws JSAFE_InvalidKeyException {
        BigInteger[] v = new BigInteger[8];
        for (int i = 0; i < 8; i++) {
            v[i] = new BigInteger(data[i]);
        }
        try {
            key = (RSAPrivateKey) KeyFactory.getInstance("RSA").generatePrivate(
                new RSAPrivateCrtKeySpec(v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7]));
        } catch (GeneralSecurityException e) {
            throw new JSAFE_InvalidKeyException(e.getMessage());
        }
    }

    /** Returns {modulus, private exponent}, each in two's complement. */
    public byte[][] getKeyData() {
        return new byte[][] {
            key.getModulus().toByteArray(), key.getPrivateExponent().toByteArray()
        };
    }

    /** "RSAPrivateKeyBER": {DER PKCS#8 PrivateKeyInfo}. */
    public byte[][] getKeyData(String format) throws JSAFE_UnimplementedException {
        if (!format.equals("RSAPrivateKeyBER")) {
            throw new JSAFE_UnimplementedException(format);
        }
        return new byte[][] {key.getEncoded()};
    }

    RSAPrivateKey getKey() {
        return key;
    }
}
