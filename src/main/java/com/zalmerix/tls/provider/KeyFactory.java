package com.zalmerix.tls.provider;

import com.zalmerix.locale.Resources;
import com.zalmerix.security.keyspec.DsaKeySpecCodec;
import com.zalmerix.security.d.privatekey.PrivateKeyInfo;
import com.zalmerix.security.keys.RsaPrivateKey;
import com.zalmerix.tls.provider.keyfactory.DsaKeyFactory;
import com.zalmerix.tls.provider.keyfactory.EcKeyFactory;
import com.zalmerix.tls.provider.keyfactory.RsaKeyFactory;
import com.zalmerix.tls.provider.keyfactory.RsaTransformKeyFactory;

import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateParsingException;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;

/**
 * Base for key factories. The format constants below name the encoding passed to generatePrivate
 * and generatePublic.
 */
public abstract class KeyFactory {
    
    public static final String PKCS8 = "pkcs8";
    public static final String DSA_PKCS8 = "dsa_pkcs8";
    public static final String RSA_PKCS1 = "rsa_pkcs1";
    public static final String DSA_OPENSSL_ASN1 = "dsa_openssl_asn1";
    /**
     * ECDSA key persistence format.
     */
    public static final String ECC_RAW = "ecc_raw";
    public static final String ECC_SEC1 = "ecc_sec1";
    
    protected KeyFactory() { }
    
    
    /**
     * Allows the generation of a private key object from encoded data in the specified format.
     */
    public abstract PrivateKey generatePrivate(byte[] encodedKey, String format);
    
    /**
     * Allows the generation of a public key object from encoded data in the specified format.
     */
    public abstract PublicKey generatePublic(byte[] encodedKey, String format);
    public abstract PublicKey generatePublic(BigInteger x, BigInteger y); 
    
    
    /**
     * Returns a KeyFactory class object for the given algorithm.
     * These algorithm strings refer to the key type: EC, ECDSA, ECDH, RSA or DSA.
     */
    public static final KeyFactory getInstance(String algorithm) throws NoSuchAlgorithmException {

        // EC, ECDSA and ECDH share one factory. Any Throwable while constructing, including a null
        // name, falls through to NoSuchAlgorithmException.
        try {
            if (algorithm.equalsIgnoreCase("EC") || algorithm.equalsIgnoreCase("ECDSA")
                || algorithm.equalsIgnoreCase("ECDH")) {
                    return new EcKeyFactory();
                }
            else if (algorithm.equalsIgnoreCase("RSA")) {
                try {
                    // Tries RsaTransformKeyFactory first, then RsaKeyFactory. If both fail,
                    // control leaves the if chain and reaches the throw below.
                    return new RsaTransformKeyFactory();
                } catch (Throwable t) {
                   // fall back to the other RSA implementation
                    try {
                        return new RsaKeyFactory();
                    } catch (Throwable t2) {
                    }
                }
            }
            else if (algorithm.equalsIgnoreCase("DSA")) {
                return new DsaKeyFactory();
            }
        } catch (Throwable t) {
            // error will throw exception from below
        }

        // The message is the requested name, a space, then the localized text.
        throw new NoSuchAlgorithmException(new StringBuffer(String.valueOf(algorithm)).append(" ")
                                           .append(Resources.getMessage("84")).toString());
    }

    //---------- utility methods for the subclasses ----------//
    
    protected DSAPrivateKeySpec parseOpenSslDsaPrivateKey(byte[] keybytes) throws CertificateParsingException {
        // Throws the declared CertificateParsingException if decoding fails.
        DsaKeySpecCodec codec = new DsaKeySpecCodec();
        codec.decode(keybytes);
        return codec.toKeySpec();

    } // parseOpenSslDsaPrivateKey
    
    /**
     * Reads a PKCS#1 RSA private key into a CRT key spec.
     */
    protected RSAPrivateCrtKeySpec parsePkcs1RsaPrivateKey(byte[] keybytes) throws CertificateParsingException {
        RsaPrivateKey codec = new RsaPrivateKey();
        codec.decode(keybytes);
        return codec.getKeySpec();
    }
    
    /*
     * Functionality redundant to some of the PrivateKeySpec codecs
     */
    protected DSAPrivateKeySpec parsePkcs8DsaPrivateKey(byte[] keybytes) throws CertificateParsingException {
        // PrivateKeyInfo decodes the PKCS#8 wrapper and yields the DSA spec directly.
        PrivateKeyInfo pki = new PrivateKeyInfo();
        pki.decode(keybytes);
        return pki.getDsaPrivateKeySpec();
    }
    
    /*
     * Functionality redundant to some of the PrivateKeySpec codecs
     */
    protected RSAPrivateCrtKeySpec parsePkcs8RsaPrivateKey(byte[] keybytes) throws CertificateParsingException {
        // Unwraps PKCS#8 first, then parses the inner bytes as PKCS#1. Both RSA formats therefore
        // yield the same spec type.
        PrivateKeyInfo pki = new PrivateKeyInfo();
        pki.decode(keybytes);
        return this.parsePkcs1RsaPrivateKey(pki.getPrivateKeyData());
    }
}
