/*
 * Holds a DSA private key as the domain parameters p, q and g plus the private value x, exposed
 * through the standard DSAPrivateKey interface. getEncoded wraps the parameters and x in a
 * DsaPrivateKeyInfo and returns its encoding, which getFormat reports as DER.
 */
package com.zalmerix.tls.provider.keys;

import com.zalmerix.security.keys.DsaParameters;

import java.math.BigInteger;
import java.security.interfaces.DSAPrivateKey;

public final class DsaPrivateKey
    extends DsaKeyBase
    implements DSAPrivateKey {

    /** holds private value */
    private BigInteger privateValue;

    /**
     * Builds the key from the DSA parameters p, q, g and the private value x.
     */
    public DsaPrivateKey(BigInteger p, BigInteger q, BigInteger g,
                          BigInteger x) {

        // params is inherited from DsaKeyBase, so the base class sees the same p, q, g.
        this.params = new DsaParameters(p, q, g);
        this.privateValue = x;
    }

    public String getAlgorithm() {
        return "DSA";
    }

    public byte[] getEncoded() {
        // Builds a new structure and encoding on every call; nothing is cached.
        com.zalmerix.security.keyinfo.DsaPrivateKeyInfo obj =
            new com.zalmerix.security.keyinfo.DsaPrivateKeyInfo(
                params, privateValue);

        return obj.encode();
    }

    public String getFormat() {
        return "DER";
    }

    public BigInteger getX() {
        return privateValue;
    }
}
