/*
 * Replacement written from the library's calls, standing in for the maker's separate crypto
 * engine: its EC public key type, a BouncyCastle point.
 */
package com.zalmerix.ecc.interfaces;

import org.bouncycastle.math.ec.ECPoint;

/**
 * An elliptic curve public key.
 */
public interface ECPublicKey extends ECKey {

    /** Returns the public point. */
    ECPoint getW();
}
