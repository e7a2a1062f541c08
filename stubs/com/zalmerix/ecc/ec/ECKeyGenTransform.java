/*
 * Replacement written from the library's calls, standing in for the maker's separate crypto
 * engine: EC key pairs, made by BouncyCastle (the JDK has no sect163k1).
 */
package com.zalmerix.ecc.ec;

import com.zalmerix.ecc.interfaces.ECKey;
import com.zalmerix.ecc.interfaces.ECParams;
import com.zalmerix.ecc.scheme.CryptoTransform;
import com.zalmerix.ecc.spec.ECPrivateKeySpec;
import com.zalmerix.ecc.spec.ECPublicKeySpec;

import java.security.SecureRandom;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.CryptoServicesRegistrar;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;

/**
 * Makes EC key pairs on a given curve.
 */
public final class ECKeyGenTransform extends CryptoTransform {

    private final ECKeyPairGenerator generator = new ECKeyPairGenerator();
    private ECParams params;

    /** Mode 5; params are {ECParams}. */
    public void init(int mode, Object[] params, SecureRandom random) {
        this.params = (ECParams) params[0];
        generator.init(new ECKeyGenerationParameters(this.params.getDomainParameters(),
            CryptoServicesRegistrar.getSecureRandom(random)));
    }

    /** Returns ECKey[] {ECPrivateKeySpec, ECPublicKeySpec}. */
    public Object transformToObject(byte[] in, int off, int len, boolean last) {
        AsymmetricCipherKeyPair pair = generator.generateKeyPair();
        return new ECKey[] {
            new ECPrivateKeySpec(params, ((ECPrivateKeyParameters) pair.getPrivate()).getD()),
            new ECPublicKeySpec(params, ((ECPublicKeyParameters) pair.getPublic()).getQ())
        };
    }
}
