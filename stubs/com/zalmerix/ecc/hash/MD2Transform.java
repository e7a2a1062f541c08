/*
 * Replacement written from the library's calls, standing in for the maker's separate crypto
 * engine: its MD2 transform, handed on to java.security.MessageDigest.
 */
package com.zalmerix.ecc.hash;

/**
 * The MD2 digest.
 */
public final class MD2Transform extends DigestTransform {

    public MD2Transform() {
        super("MD2");
    }
}
