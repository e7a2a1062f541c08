/*
 * Replacement written from the library's calls, standing in for the maker's separate crypto
 * engine: ECDH, handed on to BouncyCastle (the JDK has no sect163k1).
 */
package com.zalmerix.ecc.ec;

import com.zalmerix.ecc.interfaces.ECPrivateKey;
import com.zalmerix.ecc.interfaces.ECPublicKey;
import com.zalmerix.ecc.scheme.CryptoTransform;

import java.security.SecureRandom;

import org.bouncycastle.crypto.agreement.ECDHBasicAgreement;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.util.BigIntegers;

/**
 * The ECDH secret: the x coordinate of the shared point, as long as a field element.
 */
public final class ECDHTransform extends CryptoTransform {

    private final ECDHBasicAgreement agreement = new ECDHBasicAgreement();
    private ECPublicKeyParameters peerKey;

    /** Mode 7; params are {own ECPrivateKey, peer's ECPublicKey}. */
    public void init(int mode, Object[] params, SecureRandom random) {
        ECPrivateKey own = (ECPrivateKey) params[0];
        ECPublicKey peer = (ECPublicKey) params[1];
        agreement.init(new ECPrivateKeyParameters(own.getS(),
            own.getParams().getDomainParameters()));
        peerKey = new ECPublicKeyParameters(peer.getW(),
            peer.getParams().getDomainParameters());
    }

    /** With last set, returns the whole x coordinate; len is not read. */
    public byte[] transform(byte[] in, int off, int len, boolean last) {
        return last ? BigIntegers.asUnsignedByteArray(agreement.getFieldSize(),
            agreement.calculateAgreement(peerKey)) : null;
    }
}
