package com.zalmerix.tls.provider.cipher;

import com.zalmerix.locale.Resources;
import com.zalmerix.tls.provider.Cipher;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.SecureRandom;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * <p>Represents an AES cipher in CBC mode, on the JDK's AES.
 */
public final class AesCipher extends Cipher {

    /** The JDK cipher doing the work */
    private javax.crypto.Cipher cipher;

    public AesCipher() throws GeneralSecurityException {
        cipher = javax.crypto.Cipher.getInstance("AES/CBC/NoPadding");
    }

    public int getBlockSize() {
        return 16;
    }

    /**
     * <p>Not implemented.
     */
    public void init(int mode, Key key, SecureRandom random) {
        throw new IllegalArgumentException(Resources.getMessage("236"));
    }

    /**
     * <p>Initializes this cipher with the key and the first 16 bytes of <code>iv</code>.
     */
    public void init(int mode, Key key, byte[] iv) {
        try {
            cipher.init(mode == 1 ? javax.crypto.Cipher.ENCRYPT_MODE : javax.crypto.Cipher.DECRYPT_MODE,
                new SecretKeySpec(key.getEncoded(), "AES"), new IvParameterSpec(iv, 0, 16));
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    public byte[] doFinal(byte[] buffer) {
        return doFinal(buffer, 0, buffer.length);
    }

    /**
     * <p>Transforms the given bytes, keeping any incomplete block and the CBC state
     * until more data arrives.
     */
    public byte[] doFinal(byte[] buffer, int start, int len) {
        byte[] out = cipher.update(buffer, start, len);
        return out == null ? new byte[0] : out;
    }
}
