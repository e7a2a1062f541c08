package com.zalmerix.tls.provider.cipher;

import com.zalmerix.ecc.scheme.CryptoTransform;
import com.zalmerix.ecc.system.CryptoManager;
import com.zalmerix.locale.Resources;
import com.zalmerix.tls.provider.Cipher;

import java.security.Key;
import java.security.SecureRandom;

/**
 * <p>Represents a DES or TDES cipher in CBC mode.
 */
public final class DesCbcCipher extends Cipher {

    //-------------------------------------------------------------------------
    // Class and Instance Variables
    //-------------------------------------------------------------------------

    /** Holds the DES or TDES transform */
    private CryptoTransform transform = null;

    /** The algorithm name, "DES" or "TDES" */
    private String algorithm;

    /** Temporary buffer of bytes until we have a multiple of 8 */
    private byte[] pendingInput;

    /** Not used */
    private int blockSize;

    /** Mode flags passed with the cryptospec */
    private boolean[] modeFlags = {false,true};


    //-------------------------------------------------------------------------
    // Constructors
    //-------------------------------------------------------------------------

    /**
     * Creates a cipher for the given algorithm, "DES" or "TDES".
     */
    public DesCbcCipher(String algorithm) {
        // Starts empty rather than null so the first doFinal can add its length and copy from it
        // without a special case.
        pendingInput = new byte[0];

        // instantiate an engine
        transform = (CryptoTransform) CryptoManager.getInstance(
            CryptoTransform.TYPE, "DES");

        this.algorithm = algorithm;
    }

    //-------------------------------------------------------------------------
    // Public Methods
    //-------------------------------------------------------------------------

    /**
     * <p>Returns the cipher's block size.
     *
     * @return this cipher's block size
     */
    public int getBlockSize() {
        // Fixed at 8 for both DES and TDES; doFinal splits its input on the same 8-byte boundary.
        return 8;
    }

    /**
     * <p>Not implemented.
     */
    public void init(int mode, Key key, SecureRandom random)
        throws IllegalArgumentException {
            // Only the IV-taking init below configures the transform; this form always throws.
            throw new IllegalArgumentException(Resources.getMessage("236"));
    }

    /**
     * <p>Initializes this cipher.
     *
     * @param mode mode in which to use this cipher
     * @param key key to use
     * @param iv initialization vector to use
     */
    public void init(int mode, Key key, byte[] iv)
        throws IllegalStateException {

        // extract the iv from the parameters
        byte[] ivBytes = new byte[8];
        // The IV must hold at least 8 bytes; only the first 8 are used and any further bytes are
        // ignored.
        System.arraycopy(iv, 0, ivBytes, 0, 8);

        // map the cipher mode onto the transform's mode
        int transformMode = (mode == ENCRYPT_MODE) ? 3 : 4;

        Object[] spec = null;

        // An algorithm name other than "DES" or "TDES" leaves the transform uninitialised; no
        // exception is raised here.
        if ("DES".equals(algorithm)) {
            // extract the key from the specification
            byte[] keyBytes = new byte[8];
            // The key's encoding must be at least 8 bytes long; only bytes 0 to 7 are taken.
            System.arraycopy(key.getEncoded(), 0, keyBytes, 0, 8);

            // bundle the cryptospec
            spec = new Object[] {
                "DES/CBC", modeFlags, keyBytes, ivBytes
            };

            // init the transform
            transform.init(transformMode, spec, null);

        } else if ("TDES".equals(algorithm)) {
            // extract the key from the specification
            byte[] key1 = new byte[8];
            byte[] key2 = new byte[8];
            byte[] key3 = new byte[8];
            // TDES needs an encoding of at least 24 bytes, split in order into three 8-byte keys:
            // bytes 0-7, 8-15 and 16-23.
            System.arraycopy(key.getEncoded(), 0, key1, 0, 8);
            System.arraycopy(key.getEncoded(), 8, key2, 0, 8);
            System.arraycopy(key.getEncoded(), 16, key3, 0, 8);

            byte[][] keyArray = new byte[][] {
                key1, key2, key3
            };

            // bundle the cryptospec
            spec = new Object[] {
                "TDES/CBC", modeFlags, keyArray, ivBytes
            };

            // init the transform
            transform.init(transformMode, spec, null);
        }
    }

    /**
     * <p>Transforms the given bytes, buffering any incomplete block
     * until more data arrives.
     */
    public byte[] doFinal(byte[] buffer)
        throws IllegalStateException {

        return doFinal(buffer, 0, buffer.length);
    }

    /**
     * <p>Transforms the given range of bytes, buffering any incomplete
     * block until more data arrives.
     */
    public byte[] doFinal(byte[] buffer, int start, int len)
        throws IllegalStateException {

        // Pending bytes always number fewer than 8 and lead the next block. Example: 3 pending
        // plus len 10 gives length 13, one block and processLen 8.
        int length = len+pendingInput.length;
        int blocks = length / 8;
        int processLen = blocks * 8;
        // Less than one whole block in total, so everything stays pending and an empty array is
        // returned. Zero-length input with nothing pending also returns an empty array.
        if (processLen == 0) {
            byte[] tmp = new byte[length];
            System.arraycopy(pendingInput, 0, tmp, 0, pendingInput.length);
            System.arraycopy(buffer, start, tmp, pendingInput.length, len);

            pendingInput = tmp;
            return new byte[0];
        }

        // create a temporary buffer
        byte[] input = new byte[processLen];

        // add any pending bytes
        System.arraycopy(pendingInput, 0, input, 0, pendingInput.length);

        // add the specified bytes
        int len0 = processLen - pendingInput.length;
        // Completes the blocks after the pending bytes. With 3 pending, len0 is 5, so
        // buffer[start..start+5) fills the rest of the first 8 bytes.
        System.arraycopy(buffer, start, input, pendingInput.length, len0);

        // save off the pending bytes
        int pendingLen = length - processLen;
        // processLen is at least 8 and so exceeds any pending count, which means the remainder
        // always comes from the end of the caller's range. In the example, pendingLen 5 is
        // buffer[start+5..start+10). Bytes held here are never padded or flushed by this class.
        pendingInput = new byte[pendingLen];
        System.arraycopy(buffer, start+len-pendingLen, pendingInput, 0, pendingLen);

        // transform the bytes
        return transform.transform(input, 0, processLen, false);
    }
}
