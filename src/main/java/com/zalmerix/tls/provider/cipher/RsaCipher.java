package com.zalmerix.tls.provider.cipher;

import com.zalmerix.locale.Resources;
import com.zalmerix.tls.provider.Cipher;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;

/**
 * <p>Represents RSA with PKCS#1 padding or none ("RSA/ECB/PKCS1Padding",
 * "RSA/ECB/NoPadding"), on the JDK's RSA. Mode 1 with a private key is the
 * private-key operation (raw, or a type 1 block); mode 2 with a public key is
 * the public-key operation.
 */
public class RsaCipher extends Cipher {

    /** The JDK cipher doing the work */
    private javax.crypto.Cipher cipher;

    public RsaCipher(String transformation) throws GeneralSecurityException {
        cipher = javax.crypto.Cipher.getInstance(transformation);
    }

    /**
     * <p>Returns 0: the whole input is one RSA block.
     */
    public int getBlockSize() {
        return 0;
    }

    public void init(int mode, Key key, SecureRandom random) throws InvalidKeyException {
        cipher.init(mode == ENCRYPT_MODE ? javax.crypto.Cipher.ENCRYPT_MODE : javax.crypto.Cipher.DECRYPT_MODE,
            key, random);
    }

    /**
     * <p>Not implemented.
     */
    public void init(int mode, Key key, byte[] iv) {
        throw new IllegalArgumentException(Resources.getMessage("236"));
    }

    /**
     * <p>Transforms the whole RSA block at once.
     */
    public byte[] update(byte[] input, int offset, int length) {
        return doFinal(input, offset, length);
    }

    public byte[] doFinal(byte[] input) {
        return doFinal(input, 0, input.length);
    }

    public byte[] doFinal(byte[] input, int offset, int length) {
        try {
            return cipher.doFinal(input, offset, length);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e.getMessage());
        }
    }
}
