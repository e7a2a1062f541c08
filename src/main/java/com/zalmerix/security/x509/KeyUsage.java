package com.zalmerix.security.x509;

import com.zalmerix.security.asn1.BitString;

/**
 * Extension object for the KeyUsage extension.
 *
 */
public class KeyUsage extends BitString
{
    /** Bitstring value for signature usage. */
    public static final int DIGITAL_SIGNATURE   = 0x80000000;
    /** Bitstring value for nonrepudiation usage. */
    public static final int NON_REPUDIATION     = 0x40000000;
    /** Bitstring value for key encipherment usage. */
    public static final int KEY_ENCIPHERMENT    = 0x20000000;
    /** Bitstring value for data encipherment usage. */
    public static final int DATA_ENCIPHERMENT   = 0x10000000;
    /** Bitstring value for key agreement usage. */
    public static final int KEY_AGREEMENT       = 0x08000000;
    /** Bitstring value for cert sign usage. */
    public static final int KEY_CERT_SIGN       = 0x04000000;
    /** Bitstring value for CRL sign usage. */
    public static final int CRL_SIGN            = 0x02000000;
    /** Bitstring value for encipher-only usage. */
    public static final int ENCIPHER_ONLY       = 0x01000000;
    /** Bitstring value for decipher-only usage. */
    public static final int DECIPHER_ONLY       = 0x00800000;

    /**
     * bits is computed on the first getBits call and then cached, so later changes to the encoded
     * bytes are not seen.
     */
    private boolean decoded = false;
    private int bits = 0x0;

    /**
     * Up to the first four bytes are packed big-endian and shorter input is left-aligned, so the
     * bits line up with the constants. For example, {0xA0} gives 0xA0000000, which is
     * DIGITAL_SIGNATURE and KEY_ENCIPHERMENT, and {0x80, 0x80} adds DECIPHER_ONLY. Bytes past the
     * fourth are ignored, and null gives 0.
     */
    private void decodeBits() {
        byte[] vals = getEncoded();
        bits = 0;
        if (vals != null) {
            int i;
            for (i=0; i<vals.length && i<4; i++) {
                bits = bits << 8;
                bits |= vals[i] & 0xff;
            }
            for (; i<4; i++)
                bits = bits << 8;
        }
    }

    /**
     * This method returns an integer representation of the key usage
     * bit string.
     *
     * @return an integer representing the key usage bits.
     */
    public int getBits() {
        if (!decoded) {
            decodeBits();
            decoded = true;
        }
        return bits;
    }
}
