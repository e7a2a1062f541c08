package com.zalmerix.tls.provider.digest;

import com.zalmerix.ecc.scheme.CryptoTransform;
import com.zalmerix.ecc.system.CryptoManager;
import com.zalmerix.locale.Resources;
import com.zalmerix.tls.provider.MessageDigest;

/**
 * Implementation of the SHA-1 message digest, using the SHA-1 CryptoTransform.
 */
public final class SHA1Digest
	extends MessageDigest implements Cloneable  {
	
    /** Engines shared by this digest and up to three clones. */
    private static final int ENGINE_COUNT = 4;

    /**
     * Counts clone attempts, including those that fail; the new clone takes this value as its
     * engine index.
     */
    private int cloneCount = 0;
    
    /** Index of the engine itself. */
    private int index;
    
    private CryptoTransform engines[];
    private boolean finished[];

    /**
     * Standard constructor.
     */
    public SHA1Digest() throws IllegalArgumentException {
	super();
	try {
	    engines = new CryptoTransform[ENGINE_COUNT];
	    finished = new boolean[ENGINE_COUNT];
	    cloneCount = 0;
	    index = 0;
	    for (int i=0;i<ENGINE_COUNT;i++) {
		engines[i] = (CryptoTransform)
		    CryptoManager.getInstance(
		            CryptoTransform.TYPE,"SHA-1");
		finished[i] = false;
	    }
	    reset();
	} catch (IllegalArgumentException e) {
	    // The resource message is prefixed while the original detail is kept.
	    throw new IllegalArgumentException(Resources.getMessage("174") +
			               " " + e.getMessage());
	}
    }

    /** Private constructor for <code>clone()</code>. */
    private SHA1Digest(CryptoTransform[] engines, boolean[] finished,
	int index) {
	this.index = index;
	this.engines = engines;
	this.finished = finished;
	// Marking the slot finished stops the original from feeding or finishing this engine any
	// longer.
	finished[index] = true;
    }

    /** Clone implementation. */
    public Object clone() throws CloneNotSupportedException {
	cloneCount++;
	// A clone's own slot is always finished, so clones can never be cloned.
	if (finished[index] == true) {
	    throw new CloneNotSupportedException(Resources.getMessage("175"));
	}
	// Slot 0 belongs to the original, so at most three clones exist (cloneCount 1 to 3).
	if (cloneCount >= ENGINE_COUNT) {
	    throw new CloneNotSupportedException(Resources.getMessage("175"));
	}
	return new SHA1Digest(engines, finished, cloneCount);
    }

    /**
     * Returns the digest value.
     **/
    public byte[] digest() {
        byte[] out = null;
        // The original updates all unclaimed engines in step, so any of them holds its digest; the
        // last one read is returned.
        if (index == 0) {
            for (int i=0;i<ENGINE_COUNT;i++) {
                if (finished[i] == false) {
                    out = engines[i].transform(null, 0, 0, true);
                }
            }
        } else {
            out = engines[index].transform(null, 0, 0, true);
        }
	// Resetting after finishing makes the object ready for a new message.
	reset();
	return out;
    }
    
    /**
     * Returns the algorithm that this message digest implements.
     **/
    public String getAlgorithm() {
        return "SHA-1";
    }
    
    /**
     * Returns the length of the digest.
     **/
    public int getDigestLength() {
        // The length is asked from the engine rather than fixed as in the MD5 and MD2 digests.
        return engines[0].outputSize(0, true);
    }
    
    /**
     * Resets this class ready for digesting a new message.
     **/
    public void reset() {
	// For the original only unclaimed engines are reset, so clones keep their state.
	if (index == 0) {
	    for (int i=0;i<ENGINE_COUNT;i++) {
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
    
    /**
     * Updates the digest using the specified byte.
     **/
    public void update(byte b) {
	if (index == 0) {
	    for (int i=0; i < ENGINE_COUNT; i++) {
		if (finished[i] == false) {
		    engines[i].transform(new byte[] {b}, 0, 1, false);
		}
	    }
	} else {
	    engines[index].transform( new byte[] {b}, 0, 1, false);
	}
    }
    
    /**
     * Updates the digest using the specified byte array.
     **/
    public void update(byte input[]) {
	// A null array throws NullPointerException when its length is read.
	if (index == 0) {
	    for (int i=0;i<ENGINE_COUNT;i++){
		if (finished[i] == false) {
		    engines[i].transform(input, 0, input.length, false);
		}
	    }
	} else {
	    engines[index].transform(input, 0, input.length, false);
	}
    }
    
    /**
     * Update the digest using the specified array of bytes, starting at the
     * specified offset.
     **/
    public void update(byte input[], int offset, int length) {
	if (index == 0) {
	    for (int i=0;i<ENGINE_COUNT;i++){
		if (finished[i] == false) {
		    engines[i].transform(input, offset, length, false);
		}
	    } 
	} else {
	    engines[index].transform(input, offset, length, false);
	}
    }
}
