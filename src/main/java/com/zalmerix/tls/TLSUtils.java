package com.zalmerix.tls;

import java.util.HexFormat;

/**
 * Helpers for tracing TLS messages.
 */
public final class TLSUtils {

    private TLSUtils() { }

    /**
     * Returns the first <code>length</code> bytes of <code>msg</code> as hex,
     * two digits per byte, the bytes separated by single spaces.
     * The version argument is not used.
     */
    public static String dumpHex(byte[] msg, int version, int length) {
        // A length beyond msg.length is clamped, so {0x01, 0x0a} with length 5 gives "01 0a". A
        // negative length makes HexFormat throw IndexOutOfBoundsException.
        return HexFormat.ofDelimiter(" ").formatHex(msg, 0, Math.min(length, msg.length));
    }

}
