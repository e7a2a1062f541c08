package com.zalmerix.tls.record;

import com.zalmerix.tls.keys.CipherKeyGen;
import com.zalmerix.tls.provider.Cipher;
import com.zalmerix.tls.provider.Mac;

/**
 * The CipherState is a container for the cipher, the mac
 * and the record sequence number of one direction of a connection.
 *
 * The RecordOutputStream and RecordInputStream each maintain
 * a CipherState for protecting and verifying records.
 */
public final class CipherState implements CipherKeyGen {

    /** negotiated encryption engine */
	private Cipher cipher;
	
	/** negotiated hashing algorithm */
	private Mac mac; 
	
	/** record sequence number */
	private long sequenceNumber = 0;

    /** rollover epoch */
	private boolean epoch = false;

    /**
     * Creates a new CipherState object with
     * null engines for cipher and mac.
     */
    public CipherState() {
        // If either lookup throws, the exception is dropped and that field stays null.
        try {
            cipher = Cipher.getInstance("NullCipher");
            mac    = Mac.getInstance("NullMac");
        } catch (Exception e) { }
    }

    /**
     * Creates a new CipherState from the cipher
     * and mac values provided.
     */
    public CipherState(Cipher cipher, Mac mac) {
        this.cipher = cipher;
        this.mac = mac;
    }

    Cipher getCipher() { return cipher; }

    Mac getMac() { return mac; }

    /**
     * Returns the low 32 bits of the sequence number, big-endian encoded.
     */
    byte[] getTruncatedSequenceBytes() {
        if(epoch) { sequenceNumber |= 0x8000000000000000L; } // set the high bit after a rollover
        // The int cast keeps only the low 32 bits, e.g. a sequence number of 0x100000002 encodes
        // as 00 00 00 02.
        return RecordCodec.encodeUint32((int)sequenceNumber);
    }
	/**
	 * Returns the sequence number as a 64 bit big-endian encoded byte array.
	 */
	byte[] getSequenceBytes() {
		if(epoch) { sequenceNumber |= 0x8000000000000000L; } // set the high bit after a rollover
		return RecordCodec.encodeUint64(sequenceNumber);
	}
	
	/**
	 * Called once per record. At Long.MAX_VALUE the counter restarts at 0 and epoch toggles, so it
	 * never overflows into a negative value.
	 */
	public void advanceSequence() {
		if(sequenceNumber == Long.MAX_VALUE) {
			epoch = !epoch;  // bitflip epoch
			sequenceNumber = 0;
		}
		else {
			sequenceNumber++;
		}
	}

	/**
	 * Sets the cipher in effect.
     */
    public void setCipher(Cipher cipher)
    {
        this.cipher = cipher;
    }

    public void setMac(Mac mac)
    {
        this.mac = mac;
    }
}
