package com.zalmerix.tls.record;

/**
 * The Change Cipher Spec Message is exchanged between TLS participants to notify the recipient
 * that the sender is now using the cipher suite and parameters negotiated in the handshake
 * protocol.
 *
 */
public final class ChangeCipherSpec implements RecordMessage {


    /**
     * RecordMessage implementation. Returns the payload length: 1 byte.
     */
    public int getLength() {
        // Matches the one-byte array returned by getPayload.
        return 1;
    }

    /**
     * RecordMessage implementation. Returns correct content type.
     */
    public int getContentType() {
        return RecordMessage.CHANGE_CIPHER_SPEC;
    }

    /**
     * RecordMessage implementation.
     *
     * The ChangeCipherSpec message consists of a single byte of payload with the
     * value of 0x01.
     */
    public byte[] getPayload() {
        // A new array is built on every call, so a caller may change it without affecting later
        // payloads.
        return new byte[] { 1 };
    }
}
