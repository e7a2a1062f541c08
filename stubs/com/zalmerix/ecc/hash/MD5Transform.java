/*
 * Replacement written from the library's calls, standing in for the maker's separate crypto
 * engine: its MD5 transform, handed on to java.security.MessageDigest.
 */
package com.zalmerix.ecc.hash;

/**
 * The MD5 digest.
 */
public final class MD5Transform extends DigestTransform {

    public MD5Transform() {
        super("MD5");
    }
}
