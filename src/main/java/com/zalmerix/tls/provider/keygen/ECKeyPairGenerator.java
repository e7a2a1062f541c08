/*
 * Generates elliptic-curve key pairs with a "KEYGEN" CryptoTransform, always on the curve named
 * sect163k1. The constructor changes the point compression setting and looks up the engine.
 * initialize configures the engine with the fixed curve and the given random. generateKeyPair
 * turns the engine's private and public key specs into wrapper keys. initialize must run before
 * generateKeyPair.
 */
package com.zalmerix.tls.provider.keygen;

import com.zalmerix.ecc.interfaces.ECKey;
import com.zalmerix.ecc.interfaces.ECParams;
import com.zalmerix.ecc.scheme.CryptoTransform;
import com.zalmerix.ecc.scheme.CurveList;
import com.zalmerix.ecc.spec.ECPrivateKeySpec;
import com.zalmerix.ecc.spec.ECPublicKeySpec;
import com.zalmerix.ecc.system.CryptoManager;
import com.zalmerix.ecc.system.SystemConfig;
import com.zalmerix.tls.provider.KeyPairGenerator;
import com.zalmerix.tls.provider.keys.ECPrivateKeyImpl;
import com.zalmerix.tls.provider.keys.ECPublicKeyImpl;

import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.SecureRandom;

/**
 * Generator of Elliptic Curve public/private key pairs.
 */
public final class ECKeyPairGenerator extends KeyPairGenerator {

    CryptoTransform engine;

    /** Default elliptic curve parameters. */
    private static final ECParams defaultCurve =
        CurveList.byName("sect163k1");

    /** Constructor. */
    public ECKeyPairGenerator() {
        // Sets point compression on the object returned by SystemConfig.getConfig() every time a
        // generator is constructed.
        SystemConfig.getConfig().setPtCompression(2);
        engine =
             (CryptoTransform)
                 CryptoManager.getInstance(CryptoTransform.TYPE, "KEYGEN");
    }


    /** Generates an EC public/private key pair. */
    public KeyPair generateKeyPair() {
        // Element 0 must be an ECPrivateKeySpec and element 1 an ECPublicKeySpec; any other type
        // causes a ClassCastException in the casts below.
        ECKey[] pair = (ECKey[]) engine.transformToObject(null, 0, 0, true);
        ECPublicKeyImpl puk = new ECPublicKeyImpl((ECPublicKeySpec)pair[1]);
        ECPrivateKeyImpl prk = new ECPrivateKeyImpl((ECPrivateKeySpec)pair[0]);
        return new KeyPair(puk, prk);
    }

    /**
     * Initializes this generator with the default curve; the key size is ignored.
     */
    public void initialize(int keysize, SecureRandom random)
        throws InvalidParameterException {
        // keysize is never read, so every call selects the same default curve.
        engine.init(5,
            new Object[] {defaultCurve}, random);
    }


}
