/*
 * Abstract message digest whose factory maps MD5, SHA-1 (accepted as "SHA", "SHA1" or "SHA-1") and
 * MD2 to this package's implementations, ignoring case. It also provides a byte-by-byte array
 * comparison. Mac.getInstance builds its MACs on these digests.
 */
package com.zalmerix.tls.provider;

import com.zalmerix.locale.Resources;
import com.zalmerix.tls.provider.digest.MD2Digest;
import com.zalmerix.tls.provider.digest.MD5Digest;
import com.zalmerix.tls.provider.digest.SHA1Digest;

import java.security.NoSuchAlgorithmException;

public abstract class MessageDigest {
    
    protected MessageDigest() { }
    
    
    /**
     * Makes Object.clone public. It throws CloneNotSupportedException unless the concrete subclass
     * implements Cloneable, since this class does not.
     */
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }


    public abstract byte[] digest();


    /**
     * Appends input to any data already fed in and then finishes. For example, update(a) followed
     * by digest(b) hashes a and then b.
     */
    public byte[] digest(byte[] input) {
        update(input);
        return digest();
    }
    
    public abstract String getAlgorithm();

    
    public abstract int getDigestLength();
    
    
    public static MessageDigest getInstance(String algorithm) 
    throws NoSuchAlgorithmException {
        // Only NoClassDefFoundError is caught here. A null name therefore throws
        // NullPointerException to the caller instead of NoSuchAlgorithmException.
        try {
            if (algorithm.equalsIgnoreCase("MD5")) {
                return new MD5Digest();
            }
            else if (algorithm.equalsIgnoreCase("SHA")
                     || algorithm.equalsIgnoreCase("SHA1")
                     || algorithm.equalsIgnoreCase("SHA-1")) {
                return new SHA1Digest();
            }
            else if (algorithm.equalsIgnoreCase("MD2")) {
                return new MD2Digest();
            }
        } catch (NoClassDefFoundError ncdf) {
            // error will throw the exception from below
        }

        throw new NoSuchAlgorithmException(new StringBuffer(String.valueOf(algorithm)).append(" ")
                                           .append(Resources.getMessage("84")).toString());
    }
    
    
    /**
     * Returns false as soon as the lengths differ or at the first differing byte. Two empty arrays
     * compare equal, and a null argument throws NullPointerException.
     */
    public final static boolean isEqual(byte[] d1, byte[] d2) {
        if (d1.length != d2.length) {
            return false;
        }
        
        for (int i = 0; i < d1.length; i++) {
            if (d1[i] != d2[i]) {
                return false;
            }
        }
        
        return true;
    }


    public abstract void reset();

    public abstract void update(byte input);

    public abstract void update(byte[] input);

    public abstract void update(byte[] input, int offset, int length);
}
