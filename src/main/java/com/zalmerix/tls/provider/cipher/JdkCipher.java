package com.zalmerix.tls.provider.cipher;

import com.zalmerix.locale.Resources;
import com.zalmerix.tls.provider.Cipher;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.SecureRandom;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * <p>A symmetric cipher on the JDK's own, without padding. Each <code>doFinal</code>
 * call goes to the JDK's <code>update</code>, so an incomplete block, the CBC state
 * or the key stream carries over to the next call.
 */
abstract class JdkCipher extends Cipher {

    /** The JDK cipher doing the work */
    private final javax.crypto.Cipher cipher;

    /** The JDK's key algorithm name */
    private final String keyAlgorithm;

    /** The block size, 0 for a stream cipher (which takes no IV) */
    private final int blockSize;

    JdkCipher(String transformation, String keyAlgorithm, int blockSize) throws GeneralSecurityException {
        cipher = javax.crypto.Cipher.getInstance(transformation);
        this.keyAlgorithm = keyAlgorithm;
        this.blockSize = blockSize;
    }

    public int getBlockSize() {
        return blockSize;
    }

    /**
     * <p>Not implemented.
     */
    public void init(int mode, Key key, SecureRandom random) {
        throw new IllegalArgumentException(Resources.getMessage("236"));
    }

    /**
     * <p>Initializes this cipher with the key and, for a block cipher, the first
     * block of <code>iv</code>.
     */
    public void init(int mode, Key key, byte[] iv) {
        try {
            int jdkMode = mode == ENCRYPT_MODE ? javax.crypto.Cipher.ENCRYPT_MODE : javax.crypto.Cipher.DECRYPT_MODE;
            SecretKeySpec spec = new SecretKeySpec(key.getEncoded(), keyAlgorithm);
            if (blockSize == 0) {
                cipher.init(jdkMode, spec);
            } else {
                cipher.init(jdkMode, spec, new IvParameterSpec(iv, 0, blockSize));
            }
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    public byte[] doFinal(byte[] buffer) {
        return doFinal(buffer, 0, buffer.length);
    }

    public byte[] doFinal(byte[] buffer, int start, int len) {
        byte[] out = cipher.update(buffer, start, len);
        return out == null ? new byte[0] : out;
    }
}
