package com.zalmerix.tls.provider.cipher;

import com.zalmerix.locale.Resources;
import com.zalmerix.tls.provider.Cipher;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.SecureRandom;

import javax.crypto.spec.SecretKeySpec;

/**
 * <p>Represents the RC4 stream cipher, on the JDK's ARCFOUR.
 */
public final class RC4Cipher extends Cipher {

    /** The JDK cipher doing the work */
    private javax.crypto.Cipher cipher;

    public RC4Cipher() throws GeneralSecurityException {
        cipher = javax.crypto.Cipher.getInstance("ARCFOUR");
    }

    /**
     * <p>Returns 0: a stream cipher has no blocks.
     */
    public int getBlockSize() {
        return 0;
    }

    /**
     * <p>Not implemented.
     */
    public void init(int mode, Key key, SecureRandom random) {
        throw new IllegalArgumentException(Resources.getMessage("236"));
    }

    /**
     * <p>Initializes this cipher; RC4 takes no IV, so <code>iv</code> is ignored.
     */
    public void init(int mode, Key key, byte[] iv) {
        try {
            cipher.init(mode == 1 ? javax.crypto.Cipher.ENCRYPT_MODE : javax.crypto.Cipher.DECRYPT_MODE,
                new SecretKeySpec(key.getEncoded(), "ARCFOUR"));
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    public byte[] doFinal(byte[] buffer) {
        return doFinal(buffer, 0, buffer.length);
    }

    /**
     * <p>Transforms the given bytes; the key stream runs on across calls.
     */
    public byte[] doFinal(byte[] buffer, int start, int len) {
        byte[] out = cipher.update(buffer, start, len);
        return out == null ? new byte[0] : out;
    }
}
