/*
 * Replacement written from the library's calls, standing in for the maker's separate crypto
 * engine: the base of its transforms; the subclasses hand the work on to the JDK and BouncyCastle.
 */
package com.zalmerix.ecc.scheme;

import java.security.SecureRandom;

/**
 * One cryptographic operation. Modes given to {@link #init}: 1 sign, 2 verify, 3 encrypt,
 * 4 decrypt, 5 set-up (digest, key generation, key factory), 6 DH, 7 ECDH. A subclass overrides
 * the methods its scheme uses; the others throw UnsupportedOperationException.
 */
public abstract class CryptoTransform {

    /** The type name passed to CryptoManager. */
    public static final String TYPE = "com.zalmerix.ecc.scheme.CryptoTransform";

    /** Sets the transform up; params may be null where the scheme needs none. */
    public abstract void init(int mode, Object[] params, SecureRandom random);

    /** Makes the transform ready for new input. */
    public void reset() {
    }

    /**
     * Feeds input; with last set, ends the input and returns the result (digest, signature,
     * secret). A cipher returns its output on every call.
     */
    public byte[] transform(byte[] in, int off, int len, boolean last) {
        throw new UnsupportedOperationException(getClass().getName());
    }

    /** As the four-argument form; copies a result to out if out is not null; returns its length. */
    public int transform(byte[] in, int off, int len, byte[] out, int outOff,
                         boolean last) {
        byte[] result = transform(in, off, len, last);
        if (result == null) {
            return 0;
        }
        if (out != null) {
            System.arraycopy(result, 0, out, outOff, result.length);
        }
        return result.length;
    }

    /** As transform, for schemes whose result is an object (keys). */
    public Object transformToObject(byte[] in, int off, int len, boolean last) {
        throw new UnsupportedOperationException(getClass().getName());
    }

    /** Checks a signature against the input ended by transform(.., true). */
    public boolean verify(byte[] sig, int off, int len) {
        throw new UnsupportedOperationException(getClass().getName());
    }

    /** Returns the length of the result. */
    public int outputSize(int inLen, boolean last) {
        throw new UnsupportedOperationException(getClass().getName());
    }
}
