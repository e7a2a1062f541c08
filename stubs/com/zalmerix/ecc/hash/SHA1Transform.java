/*
 * Replacement written from the library's calls, standing in for the maker's separate crypto
 * engine: its SHA-1 transform, handed on to java.security.MessageDigest.
 */
package com.zalmerix.ecc.hash;

/**
 * The SHA-1 digest.
 */
public final class SHA1Transform extends DigestTransform {

    public SHA1Transform() {
        super("SHA-1");
    }
}
