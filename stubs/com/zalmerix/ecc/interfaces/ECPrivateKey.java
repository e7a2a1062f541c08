/*
 * Replacement written from the library's calls, standing in for the maker's separate crypto
 * engine: its EC private key type.
 */
package com.zalmerix.ecc.interfaces;

import java.math.BigInteger;

/**
 * An elliptic curve private key.
 */
public interface ECPrivateKey extends ECKey {

    /** Returns the private scalar. */
    BigInteger getS();
}
