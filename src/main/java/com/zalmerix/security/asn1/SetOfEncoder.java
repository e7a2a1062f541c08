package com.zalmerix.security.asn1;

/**
 * Encodes SET OF values, sorting the elements by comparing their whole
 * encodings octet by octet.  An encoding that is a prefix of a longer one
 * sorts first.
 */

class SetOfEncoder extends SetEncoder
{
    /**
     * Create an encoder that sorts elements by their whole encodings.
     */
    public SetOfEncoder()
    {
    }

    /**
     * Compare two byte arrays octet by octet, then by length.
     * Returns a negative value, zero, or a positive value if the first
     * array sorts before, equal to, or after the second.
     */
    protected int compare(byte[] d1, byte[] d2)
    {
        // Only the common prefix is compared octet by octet. For example, 02 01 05 sorts before 02
        // 01 05 00 because it is shorter.
        int limit = (d1.length < d2.length) ? d1.length : d2.length;
        for (int j = 0; j < limit; ++j)
        {
            // octets are compared unsigned, so 0x80 and above sort after 0x7f
            if ((d1[j] & 0xff) < (d2[j] & 0xff))
            {
                return -1;
            }
            if ((d1[j] & 0xff) > (d2[j] & 0xff))
            {
                return 1;
            }
        }
        if (d1.length < d2.length)
        {
            return -1;
        }
        if (d1.length > d2.length)
        {
            return 1;
        }
        return 0; // both the same
    }
}
