/*
 * Replacement written from the library's calls, standing in for the maker's separate crypto
 * engine: the common type of its EC keys.
 */
package com.zalmerix.ecc.interfaces;

/**
 * An elliptic curve key.
 */
public interface ECKey {

    /** Returns the curve of the key. */
    ECParams getParams();
}
