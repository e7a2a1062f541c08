package com.zalmerix.tls.provider.cipher;

import com.zalmerix.tls.provider.Cipher;

import java.security.Key;
import java.security.SecureRandom;

/**
 * <p>The cipher of the null cipher suite: the data passes unchanged.
 */
public final class NullCipher extends Cipher {

    /**
     * <p>Returns 0: the null cipher has no blocks, so records are not padded.
     */
    public int getBlockSize() {
        return 0;
    }

    public void init(int mode, Key key, SecureRandom random) {
    }

    public void init(int mode, Key key, byte[] iv) {
    }

    public byte[] doFinal(byte[] buffer) {
        return doFinal(buffer, 0, buffer.length);
    }

    public byte[] doFinal(byte[] buffer, int start, int len) {
        byte[] out = new byte[len];
        System.arraycopy(buffer, start, out, 0, len);
        return out;
    }
}
