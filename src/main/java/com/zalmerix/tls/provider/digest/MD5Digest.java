/*
 * Computes MD5 hashes with four "MD5" CryptoTransform engines split between one original object
 * and at most three clones. The original (index 0) feeds each update to every engine that is not
 * yet claimed. cloning hands one of those engines, with the data it holds so far, to the new
 * object. After that the clone drives only its own engine. A shared finished array marks claimed
 * engines so that the original's reset, update and digest skip them.
 */
package com.zalmerix.tls.provider.digest;

import com.zalmerix.ecc.scheme.CryptoTransform;
import com.zalmerix.ecc.system.CryptoManager;
import com.zalmerix.locale.Resources;
import com.zalmerix.tls.provider.MessageDigest;

/**
 * Implements the MD5 message digest.
 */
public final class MD5Digest extends MessageDigest implements Cloneable {

    /**
     * Engine 0 serves the original; engines 1 to 3 go to clones in the order they are made.
     */
    private CryptoTransform[] engines;
    /**
     * The same array instance is held by the original and all of its clones.
     */
    private boolean[] finished;
    /**
     * Zero for the original; for a clone, the engine slot it owns.
     */
    private int index = 0;
    /**
     * Only ever incremented, and only by calls to clone on this instance.
     */
    private int cloneCount = 0;
    private static final int ENGINE_COUNT = 4;
    private static final int DIGEST_SIZE = 16;

    /** Constructor. */
    public MD5Digest() {
        engines = new CryptoTransform[ENGINE_COUNT];
        finished = new boolean[ENGINE_COUNT];
        cloneCount = 0;
        index = 0;
        for (int i=0; i < ENGINE_COUNT; i++) {
            engines[i] = (CryptoTransform)
                CryptoManager.getInstance(CryptoTransform.TYPE,
                    "MD5");
            finished[i] = false;
        }
        // Initializes every engine before first use, using the same sequence that follows each
        // digest.
        this.reset();
    }

    /** Private constructor for clone. */
    private MD5Digest(CryptoTransform[] engines, boolean[] finished, int index) {
        // Because finished is shared, setting this slot removes the engine from the original's
        // loops from now on.
        this.index = index;
        this.engines = engines;
        this.finished = finished;
        finished[index] = true;
    }

    /** Clone implementation. */
    public Object clone() throws CloneNotSupportedException {
        // The counter rises even when one of the checks below throws.
        cloneCount++;
        // A clone's own slot is already marked, so cloning a clone always fails here.
        if (finished[index]) {
            throw new CloneNotSupportedException(Resources.getMessage("175"));
        }
        // With four engines, the fourth clone call gives a count of 4 and throws, so at most three
        // clones succeed.
        if (cloneCount >= ENGINE_COUNT) {
            throw new CloneNotSupportedException(Resources.getMessage("175"));
        }
        // The clone's slot number equals the running count, so clones take engines 1, 2 and 3 in
        // turn.
        return new MD5Digest(engines, finished, cloneCount);
    }

    /** Returns the hash value. */
    public final byte[] digest() {
        byte[] digest = null;
        // Every unclaimed engine is finalized; since all saw identical input, the last value
        // assigned is what is returned.
        if (index == 0) {
            for (int i=0; i < ENGINE_COUNT; i++ ) {
                if (finished[i] == false) {
                    digest = engines[i].transform(null, 0, 0, true);
                }
            }
        } else {
            digest = engines[index].transform(null, 0, 0, true);
        }
        // Starts a new message on the engines this object owns once the hash has been taken.
        this.reset();
        return digest;
    }

    /** Returns the algorithm that this <code>MessageDigest</code> implements.
     */
    public final String getAlgorithm() {
        return "MD5";
    }

    /** Returns the length of this digest. */
    public final int getDigestLength() {
        return DIGEST_SIZE;
    }

    /** Resets this <code>MessageDigest</code>. */
    public final void reset() {

        // Only unclaimed engines are restarted, so resetting the original leaves the clones'
        // progress intact.
        if (index == 0) {
            for (int i=0; i < ENGINE_COUNT; i++) {
                if (finished[i] == false) {
                    engines[i].reset();
                    engines[i].init(5, null, null);
                }
            }
        } else {
            engines[index].reset();
            engines[index].init(5, null, null);
        }
    }

    /** Updates the digest using the specified byte. */
    public final void update(byte input) {
        // The byte is wrapped in a new one-element array for every engine it is sent to.
        if (index==0) {
            for (int i=0; i < ENGINE_COUNT; i++ ) {
                if (finished[i] == false) {
                    engines[i].transform(new byte[] {input}, 0, 1, false);
                }
            }
        } else {
            engines[index].transform(new byte[] {input}, 0, 1, false);
        }
    }

    /** Updates the digest using the specified array of bytes. */
    public final void update(byte[] input) {
        // Delegates with the whole array; a null array fails when its length is read.
        update(input, 0, input.length);
    }

    /** Updates the digest using the specified array of bytes. */
    public final void update(byte[] input, int offset, int len) {
        // Offset and length go to each engine as given, with no bounds check here.
        if (index==0) {
            for (int i=0; i < ENGINE_COUNT; i++ ) {
                if (finished[i] == false) {
                    engines[i].transform(input, offset, len, false);
                }
            }
        } else {
            engines[index].transform(input, offset, len, false);
        }
    }

}
