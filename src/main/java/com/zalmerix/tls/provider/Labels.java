package com.zalmerix.tls.provider;

/**
 * The fixed byte strings of SSL 3.0 and TLS 1.0: the SSL 3.0 MAC pads, the PRF labels and the
 * SSL 3.0 Finished senders.
 */
public interface Labels {

    /**
     * SSL 3.0 MAC pads: 48 bytes for MD5, 40 for SHA. These arrays are shared public constants, so
     * callers must not write into them.
     */
    byte[] MD5_PAD1 = fill(48, 0x36);
    byte[] MD5_PAD2 = fill(48, 0x5C);
    byte[] SHA_PAD1 = fill(40, 0x36);
    byte[] SHA_PAD2 = fill(40, 0x5C);

    byte[] MASTER_SECRET_LABEL = ascii("master secret");
    byte[] KEY_EXPANSION = ascii("key expansion");
    byte[] CLIENT_WRITE_KEY = ascii("client write key");
    byte[] SERVER_WRITE_KEY = ascii("server write key");
    byte[] IV_BLOCK = ascii("IV block");
    byte[] CLIENT_FINISHED_LABEL = ascii("client finished");
    byte[] SERVER_FINISHED_LABEL = ascii("server finished");

    /**
     * The four-byte sender values for the SSL 3.0 Finished hash, client first, server second.
     */
    byte[] SSL3_CLIENT_SENDER = { 0x43, 0x4C, 0x4E, 0x54 };
    byte[] SSL3_SERVER_SENDER = { 0x53, 0x52, 0x56, 0x52 };

    /** Builds a pad of the given length. */
    private static byte[] fill(int length, int value) {
        byte[] pad = new byte[length];
        java.util.Arrays.fill(pad, (byte) value);
        return pad;
    }

    /** Builds a label from its ASCII text. */
    private static byte[] ascii(String label) {
        // US-ASCII encoding, so each label is exactly one byte per character.
        return label.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
    }
}
