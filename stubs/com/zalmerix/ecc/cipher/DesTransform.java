/*
 * Replacement written from the library's calls, standing in for the maker's separate crypto
 * engine: DES and triple DES in CBC mode, handed on to javax.crypto.Cipher.
 */
package com.zalmerix.ecc.cipher;

import com.zalmerix.ecc.scheme.CryptoTransform;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES or TDES in CBC mode without padding; the CBC state runs on from call to call.
 */
public final class DesTransform extends CryptoTransform {

    private Cipher cipher;

    /**
     * Mode 3 encrypt or 4 decrypt; params are {"DES/CBC" or "TDES/CBC", mode flags (not read),
     * byte[8] key or byte[][] {k1, k2, k3}, byte[8] iv}.
     */
    public void init(int mode, Object[] params, SecureRandom random) {
        String algorithm = "DES";
        byte[] key;
        if ("TDES/CBC".equals(params[0])) {
            algorithm = "DESede";
            byte[][] keys = (byte[][]) params[2];
            key = new byte[24];
            for (int i = 0; i < 3; i++) {
                System.arraycopy(keys[i], 0, key, 8 * i, 8);
            }
        } else {
            key = (byte[]) params[2];
        }
        try {
            cipher = Cipher.getInstance(algorithm + "/CBC/NoPadding");
            cipher.init(mode == 3 ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
                new SecretKeySpec(key, algorithm),
                new IvParameterSpec((byte[]) params[3]));
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    /** Transforms whole blocks and returns them. */
    public byte[] transform(byte[] in, int off, int len, boolean last) {
        byte[] out = cipher.update(in, off, len);
        return (out == null) ? new byte[0] : out;
    }
}
