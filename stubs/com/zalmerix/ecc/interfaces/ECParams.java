/*
 * Replacement written from the library's calls, standing in for the maker's separate crypto
 * engine: curve parameters, held as BouncyCastle domain parameters.
 */
package com.zalmerix.ecc.interfaces;

import org.bouncycastle.crypto.params.ECDomainParameters;

/**
 * The parameters of an elliptic curve.
 */
public interface ECParams {

    /** Returns the curve, base point and order. */
    ECDomainParameters getDomainParameters();
}
