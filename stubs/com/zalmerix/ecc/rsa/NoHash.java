/*
 * Replacement written from the library's calls, standing in for the maker's separate crypto
 * engine: the identity "digest" that raw RSA signatures run through; it needs no outside code.
 */
package com.zalmerix.ecc.rsa;

import com.zalmerix.ecc.scheme.CryptoTransform;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;

/**
 * Collects its input and returns it unchanged at the end.
 */
public final class NoHash extends CryptoTransform {

    private final ByteArrayOutputStream data = new ByteArrayOutputStream();

    /** Mode 5; the params ({"NoHash", Integer output length}) are not needed. */
    public void init(int mode, Object[] params, SecureRandom random) {
        data.reset();
    }

    public byte[] transform(byte[] in, int off, int len, boolean last) {
        if (len > 0) {
            data.write(in, off, len);
        }
        if (!last) {
            return null;
        }
        byte[] out = data.toByteArray();
        data.reset();
        return out;
    }
}
