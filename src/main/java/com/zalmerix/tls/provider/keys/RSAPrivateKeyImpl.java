package com.zalmerix.tls.provider.keys;

import java.math.BigInteger;
import java.security.cert.CertificateParsingException;
import java.security.interfaces.RSAPrivateKey;

/**
 * Private key backed by the engine's RSA key, which holds p, q and the CRT values. The modulus,
 * the exponents and the encoding are kept alongside it.
 */
public final class RSAPrivateKeyImpl implements RSAPrivateKey {

    //-------------------------------------------------------------------------
    // Class and Instance Variables
    //-------------------------------------------------------------------------

    /** The engine's RSA private key */
    private com.zalmerix.ecc.rsa.RSAPrivateKey rsaKey;

    /** The private key's modulus */
    private BigInteger modulus;

    /** The private key public exponent */
    private BigInteger publicExponent;

    /** The private key private exponent */
    private BigInteger privateExponent;

    /** The encoded private key */
    private byte[] encoded = null;


    //-------------------------------------------------------------------------
    // Constructors
    //-------------------------------------------------------------------------

    /**
     * Derives the private exponent from the public exponent and the
     * key's primes.
     */
    public RSAPrivateKeyImpl(com.zalmerix.ecc.rsa.RSAPrivateKey rsaKey,
                             BigInteger modulus, BigInteger publicExponent) {
        this.rsaKey = rsaKey;
        this.modulus = modulus;
        this.publicExponent = publicExponent;

        // d is the inverse of e modulo (p-1)(q-1). Example: p 61 and q 53 give phi 3120, and e 17
        // gives d 2753. modInverse throws ArithmeticException when e shares a factor with phi.
        BigInteger phiN = rsaKey.q().subtract(BigInteger.ONE).multiply(
            rsaKey.p().subtract(BigInteger.ONE));
        this.privateExponent = publicExponent.modInverse(phiN);
    }

    public RSAPrivateKeyImpl(BigInteger modulus, BigInteger publicExponent,
                              BigInteger privateExponent, BigInteger p,
                              BigInteger q, BigInteger dP, BigInteger dQ,
                              BigInteger u) {

        // Here privateExponent is taken as given and not checked against p, q or publicExponent.
        this.rsaKey = new com.zalmerix.ecc.rsa.RSAPrivateKey(p, q, dP, dQ, u);
        this.modulus = modulus;
        this.publicExponent = publicExponent;
        this.privateExponent = privateExponent;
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
     * <p>Returns this private key's encoded byte[].
     */
    public byte[] getEncoded() {
        // The encoding is built once and cached, and every later call returns the same array. A
        // null return on CertificateParsingException is not cached, so the next call tries again.
        if (encoded == null) {
            // construct the algid
            com.zalmerix.security.x509.AlgorithmIdentifier algId = null;
            try {
                algId = new com.zalmerix.security.x509.AlgorithmIdentifier(
                    "1.2.840.113549.1.1.1", null);
            } catch (CertificateParsingException e) {
                return null;
            }

            // construct the key
            com.zalmerix.security.asn1.ASN1Type key =
                new com.zalmerix.security.keys.RsaPrivateKey(modulus,
                    publicExponent, privateExponent, rsaKey.p(), rsaKey.q(),
                    rsaKey.dP(), rsaKey.dQ(), rsaKey.qInv());

            // now construct the private key info
            com.zalmerix.security.d.privatekey.PrivateKeyInfo pki =
                new com.zalmerix.security.d.privatekey.PrivateKeyInfo(
                    algId, key.encode());

            // store the encoded private key
            encoded = pki.encode();
        }

        return encoded;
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
     * <p>Returns the wrapped engine RSAPrivateKey.
     */
    public com.zalmerix.ecc.rsa.RSAPrivateKey getEccKey() {
        return rsaKey;
    }

    /**
     * <p>Returns the private key's modulus.
     */
    public BigInteger getModulus() {
        return modulus;
    }

    /**
     * <p>Returns the private key's private exponent.
     */
    public BigInteger getPrivateExponent() {
        return privateExponent;
    }

    /**
     * <p>Returns the private key's private exponent.
     */
    public BigInteger getPrivateExponentValue() {
        // Same value as getPrivateExponent.
        return privateExponent;
    }
}
