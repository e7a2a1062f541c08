package com.zalmerix.tls.provider.keys;

import java.math.BigInteger;
import java.security.cert.CertificateParsingException;
import java.security.interfaces.RSAPublicKey;

/**
 * <p>
 * <b>RSA Public Key Encoding </b>
 * </p>
 * <p>
 * The RSA public key is represented using the <code>RSAPublicKey</code>'s ASN1
 * object and encoded using the Distinguished Encoding Rules (DER).
 * </p>
 */
public final class RSAPublicKeyImpl implements RSAPublicKey {

    // -------------------------------------------------------------------------
    // Class and Instance Variables
    // -------------------------------------------------------------------------

    /** The engine's RSA public key */
    private com.zalmerix.ecc.rsa.RSAPublicKey rsaKey;

    // -------------------------------------------------------------------------
    // Constructors
    // -------------------------------------------------------------------------

    public RSAPublicKeyImpl(com.zalmerix.ecc.rsa.RSAPublicKey publicKey) {
        // Modulus and exponent are always read through this engine key, so both constructors give
        // the same getter behaviour.
        this.rsaKey = publicKey;
    }

    public RSAPublicKeyImpl(BigInteger modulus, BigInteger publicExponent) {
        this.rsaKey = new com.zalmerix.ecc.rsa.RSAPublicKey(modulus,
                publicExponent);
    }

    // -------------------------------------------------------------------------
    // Interface java.security.Key
    // -------------------------------------------------------------------------

    /**
     * <p>
     * Returns the key's algorithm.
     * </p>
     */
    public String getAlgorithm() {
        return "RSA";
    }

    /**
     * <p>
     * Returns the key's DER-encoded <code>subjectPublicKeyInfo</code> ASN1
     * structure.
     * </p>
     */
    public byte[] getEncoded() {
        // Rebuilt on every call; nothing is cached.
        try {
            com.zalmerix.security.asn1.ASN1Type key = new com.zalmerix.security.keys.RsaPublicKey(
                    rsaKey.n(), rsaKey.e());

            // use the rsaEncryption oid with no parameters
            com.zalmerix.security.x509.AlgorithmIdentifier algid = new com.zalmerix.security.x509.AlgorithmIdentifier(
                    "1.2.840.113549.1.1.1", null);

            // construct the subjectPublicKeyInfo ASN1
            com.zalmerix.security.x509.SubjectPublicKeyInfo pki = new com.zalmerix.security.x509.SubjectPublicKeyInfo(
                    algid, key.encode());

            // return the encoded public info
            return pki.encode();

        } catch (CertificateParsingException e) {
            // A CertificateParsingException while building the algorithm identifier or key info
            // yields null rather than an exception.
            return null;
        }
    }

    /**
     * <p>
     * Returns the key's format ("X.509").
     * </p>
     * 
     * @return the key's format/encoding type
     */
    public String getFormat() {
        return "X.509";
    }

    // -------------------------------------------------------------------------
    // Public Methods
    // -------------------------------------------------------------------------

    /**
     * <p>
     * Returns the wrapped engine RSAPublicKey.
     * </p>
     */
    public com.zalmerix.ecc.rsa.RSAPublicKey getEccKey() {
        return rsaKey;
    }

    /**
     * <p>
     * Returns the key's modulus (n).
     * </p>
     */
    public BigInteger getModulus() {
        // Read from the engine key on each call.
        return rsaKey.n();
    }

    /**
     * <p>
     * Returns the key's exponent (e).
     * </p>
     */
    public BigInteger getPublicExponent() {
        return rsaKey.e();
    }
}
