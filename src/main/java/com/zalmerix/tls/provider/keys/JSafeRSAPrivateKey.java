package com.zalmerix.tls.provider.keys;

import COM.rsa.jsafe.JSAFE_InvalidKeyException;
import COM.rsa.jsafe.JSAFE_PrivateKey;
import COM.rsa.jsafe.JSAFE_UnimplementedException;

import java.math.BigInteger;
import java.security.interfaces.RSAPrivateKey;

/**
 * Exposes a JSAFE private key through the java.security RSAPrivateKey interface; all key data
 * lives in the wrapped object.
 */
public final class JSafeRSAPrivateKey implements RSAPrivateKey {

    //-------------------------------------------------------------------------
    // Class and Instance Variables
    //-------------------------------------------------------------------------

    /** The jsafe private key */
    private JSAFE_PrivateKey jsafeKey;


    //-------------------------------------------------------------------------
    // Constructors
    //-------------------------------------------------------------------------

    /**
     * <p>Constructs a JSafeRSAPrivateKey using the specified jsafe key.
     * We are just "grafting" a java security key interface on to
     * an already created jsafe key.
     */
    public JSafeRSAPrivateKey(JSAFE_PrivateKey privKey) {
        // The key is held by reference; no copy or check is made.
        jsafeKey = privKey;
    }

    /**
     * <p>Constructs a JSAFE_PrivateKey.
     */
    public JSafeRSAPrivateKey(BigInteger modulus, BigInteger publicExponent,
                              BigInteger privateExponent, BigInteger p,
                              BigInteger q, BigInteger dP, BigInteger dQ,
                              BigInteger u) {
        try {
            // instantiate the private key
            jsafeKey = JSAFE_PrivateKey.getInstance("RSA","Java");

            // extract the keys
            byte[] nBytes = modulus.toByteArray();
            // toByteArray yields two's-complement bytes, so a value with its top bit set gains a
            // leading zero byte.
            byte[] eBytes = publicExponent.toByteArray();
            byte[] dBytes = privateExponent.toByteArray();
            byte[] pBytes = p.toByteArray();
            byte[] qBytes = q.toByteArray();
            byte[] dPBytes = dP.toByteArray();
            byte[] dQBytes = dQ.toByteArray();
            // The array passed to setKeyData is ordered n, e, d, p, q, dP, dQ, u.
            byte[] uBytes = u.toByteArray();

            // initialize the key
            jsafeKey.setKeyData(
                new byte[][] {nBytes, eBytes, dBytes, pBytes, qBytes,
                                dPBytes, dQBytes, uBytes});

        } catch (JSAFE_UnimplementedException e) {
            // Only the message is kept; the original exception is not attached as the cause.
            throw new IllegalStateException(e.getMessage());

        } catch (JSAFE_InvalidKeyException e) {
            throw new IllegalStateException(e.getMessage());
        }
    }

    /**
     * <p>Constructs a JSafeRSAPrivateKey from its encoded
     * value.
     */
    public JSafeRSAPrivateKey(byte[] encoded) {
        try {
            // load the private key from the encoded value
            jsafeKey = JSAFE_PrivateKey.getInstance(encoded, 0, "Java");

        } catch (JSAFE_UnimplementedException e) {
            throw new IllegalStateException(e.getMessage());
        }
    }

    //-------------------------------------------------------------------------
    // Interface java.security.Key
    //-------------------------------------------------------------------------

    /**
     * <p>Returns the key's algorithm.
     */
    public String getAlgorithm() {
        return "RSA";
    }

    /**
     * <p>Returns the key's BER-encoded private key data.
     */
    public byte[] getEncoded() {
        try {
            // Returns the first element of the "RSAPrivateKeyBER" key data.
            return jsafeKey.getKeyData("RSAPrivateKeyBER")[0];
        } catch (JSAFE_UnimplementedException e) {
            // No message is attached.
            throw new IllegalStateException();
        }
    }

    /**
     * <p>Returns the key's format ("PKCS#8").
     * @return the key's format/encoding type
     */
    public String getFormat() {
        return "PKCS#8";
    }


    //-------------------------------------------------------------------------
    // Public Methods
    //-------------------------------------------------------------------------

    /**
     * Returns the underlying JSAFE_PrivateKey.
     */
    public JSAFE_PrivateKey getJsafeKey() {
        return jsafeKey;
    }

    /**
     * <p>Returns the private key's modulus.
     */
    public BigInteger getModulus() {
        // Key data is fetched from the JSAFE key on every call; nothing is cached here.
        byte[][] keyParts = jsafeKey.getKeyData();
        return new BigInteger(keyParts[0]);
    }

    /**
     * <p>Returns the private key's private exponent.
     */
    public BigInteger getPrivateExponent() {
        byte[][] keyParts = jsafeKey.getKeyData();
        return new BigInteger(keyParts[1]);
    }
}
