/*
 * Abstract signature engine whose factory chooses an implementation by name. "RawDSA" gives
 * unhashed DSA, and "SHA1withDSA", "SHA/DSA" or "DSA" give SHA-1 with DSA, all ignoring case. Any
 * name containing "RSA" goes to an RSA implementation with a fallback, and "ECDSA" gives ECDSA.
 * Subclasses then supply signing through initSign, update and sign, and checking through
 * initVerify, update and verify.
 */
package com.zalmerix.tls.provider;

import com.zalmerix.locale.Resources;
import com.zalmerix.tls.provider.sig.DsaSignature;
import com.zalmerix.tls.provider.sig.EcdsaSignature;
import com.zalmerix.tls.provider.sig.JsafeRsaSignature;
import com.zalmerix.tls.provider.sig.RsaSignature;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;

public abstract class Signature {
    
    protected Signature() { }

    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }


    public static final Signature getInstance(String algorithm) 
    throws NoSuchAlgorithmException {
        try{
            if (algorithm.equalsIgnoreCase("RawDSA")) {
                return new DsaSignature(DsaSignature.RAW_DSA);
            }
            else if (algorithm.equalsIgnoreCase("SHA1withDSA")
                     || algorithm.equalsIgnoreCase("SHA/DSA")
                     || algorithm.equalsIgnoreCase("DSA")) {
                return new DsaSignature(DsaSignature.SHA1_WITH_DSA);
            }
            else if (algorithm.indexOf("RSA") >= 0) {
                try {
                    // If this constructor throws any Throwable, JsafeRsaSignature is tried with
                    // the same name. If that also fails, control falls through to
                    // NoSuchAlgorithmException.
                    return new RsaSignature(algorithm);
                } catch (Throwable t) {
                    try {
                        return new JsafeRsaSignature(algorithm);
                    } catch (Throwable t2) {
                    }
                }
            }
            else if ( algorithm.equalsIgnoreCase("ECDSA") ) {
                return new EcdsaSignature();
            }
        } catch (Throwable t) {
            // fall through to end and throw exception
        }
        
        // The outer catch also takes the NullPointerException from a null name, so the message
        // then starts with "null".
        throw new NoSuchAlgorithmException(new StringBuffer(String.valueOf(algorithm)).append(" ")
                                           .append(Resources.getMessage("89")).toString());
    }


    public abstract void initSign(PrivateKey key, SecureRandom random) 
        throws InvalidKeyException, IllegalArgumentException;

    public abstract void initVerify(PublicKey key) throws InvalidKeyException;

    public abstract byte[] sign() throws IllegalStateException, SignatureException;

    public abstract void update(byte input) throws IllegalStateException,SignatureException;

    public abstract void update(byte[] input) throws IllegalStateException, SignatureException;

    public abstract void update(byte[] input, int offset, int length)
        throws IllegalStateException, SignatureException;

    public abstract boolean verify(byte[] signature) throws IllegalStateException,SignatureException;
}
