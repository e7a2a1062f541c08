/*
 * Shared int constants for sizes, flags and length limits; 0x7fff and 0x3fff are the largest
 * values that fit in 15 and 14 bits, 32767 and 16383.
 */
package com.zalmerix.tls.handshake;

public interface LengthConstants
{
    public static final int SMALL_KEY_SIZE = 16;
    public static final int SECRET_SIZE = 16;
    public static final int IV_SIZE = 16;
    public static final int COMPRESSION_NONE = 1;
    public static final int FLAG_ONE = 1;
    public static final int BUFFER_SIZE_256 = 256;
    public static final int DIGEST_SIZE = 16;
    public static final int SMALL_BUFFER_SIZE = 64;
    public static final int MAX_SHORT_LENGTH = 0x7fff;
    public static final int MAX_LENGTH_14BIT = 0x3fff;
}
