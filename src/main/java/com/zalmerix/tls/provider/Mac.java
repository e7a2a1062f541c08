/*
 * Abstract MAC whose factory pairs a digest from this package's MessageDigest with a construction
 * chosen by name, ignoring case. HMAC names use MD5 or SHA-1 with a 64-byte block. SSL3MAC_ names
 * use Ssl3Mac and SSL2MAC_ names use DigestMac over the matching digest, while NullMac needs no
 * digest. After that, callers init with a key, feed data with update, and finish with doFinal.
 */
package com.zalmerix.tls.provider;

import com.zalmerix.tls.provider.mac.DigestMac;
import com.zalmerix.tls.provider.mac.Hmac;
import com.zalmerix.tls.provider.mac.NullMac;
import com.zalmerix.tls.provider.mac.Ssl3Mac;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

public abstract class Mac implements Cloneable {

    protected Mac() { }


    public abstract byte[] doFinal() throws IllegalStateException;


    /**
     * Equivalent to update(input) followed by doFinal(), so it includes any data already passed to
     * update.
     */
    public byte[] doFinal(byte[] input) throws IllegalStateException {
        update(input);
        return doFinal();
    }


    public static final Mac getInstance(String algorithm)
    throws NoSuchAlgorithmException {
        try {
            if (algorithm.equalsIgnoreCase("NullMac")) {
                return new NullMac();
            }
            
            // The bare digest names "MD5" and "SHA" also select HMAC, not a plain digest MAC.
            if (algorithm.equalsIgnoreCase("HmacMD5") || algorithm.equalsIgnoreCase("MD5")) {
                MessageDigest md = MessageDigest.getInstance("MD5");
                // 64 is the HMAC block size in bytes for both MD5 and SHA-1.
                return new Hmac(md, 64);
            }
            
            if (algorithm.equalsIgnoreCase("HmacSHA1") || algorithm.equalsIgnoreCase("SHA")) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                return new Hmac(md, 64);
            }
            
            if (algorithm.equalsIgnoreCase("SSL3MAC_SHA")) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                return new Ssl3Mac(md);
            }
            
            if (algorithm.equalsIgnoreCase("SSL3MAC_MD5")) {
                MessageDigest md = MessageDigest.getInstance("MD5");
                return new Ssl3Mac(md);
            }
            
            if (algorithm.equalsIgnoreCase("SSL2MAC_SHA")) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                return new DigestMac(md);
            }
            
            if (algorithm.equalsIgnoreCase("SSL2MAC_MD5")) {
                MessageDigest md = MessageDigest.getInstance("MD5");
                return new DigestMac(md);
            }
        }
        catch (Throwable t) { // ignore it and fall to end for NSAE
        }

        // The catch above takes every Throwable, including a NullPointerException from a null name
        // and a NoSuchAlgorithmException from MessageDigest.getInstance. All of them end here with
        // no message.
        throw new NoSuchAlgorithmException();
    } // getInstance method


    public abstract int getMacLength();


    public abstract void init(Key key) throws InvalidKeyException;


    public abstract void reset();


    public abstract void update(byte input) throws IllegalStateException;


    public abstract void update(byte[] input) throws IllegalStateException;


    public abstract void update(byte[] input, int offset, int length)
        throws IllegalStateException;
}
