package com.zalmerix.security.asn1;

import java.nio.charset.StandardCharsets;

/**
 * An ASN.1 IA5 string.
 */
public final class IA5String extends ASN1String
{
    /**
     * Creates a new, uninitialized string.
     */
    public IA5String()
    {
        super();
    }

    /**
     * Convert a Java string into its IA5 bytes.
     */
    protected byte[] encode(String chars)
    {
        // IA5 is encoded as US-ASCII. getBytes replaces characters outside ASCII with '?' rather
        // than failing.
        return chars.getBytes (StandardCharsets.US_ASCII);
    }

    /**
     * Convert a byte array into a Java string.
     * @param content the IA5 bytes to convert.
     */
    protected String decodeString(byte[] content)
    {
        // Bytes above 0x7F decode to the replacement character U+FFFD rather than throwing.
        return new String (content, StandardCharsets.US_ASCII);
    }

    /**
     * Obtains the natural tag (without tag overriding).
     * @return <code>Asn1Tags.IA5_STRING_TAG</code>.
     */
    public byte getNaturalTag ()
    {
        return Asn1Tags.IA5_STRING_TAG;
    }
}
