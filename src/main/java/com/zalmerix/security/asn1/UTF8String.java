package com.zalmerix.security.asn1;

import java.nio.charset.StandardCharsets;

/**
 * An ASN.1 UTF-8 string.
 */
public final class UTF8String extends ASN1String
{
    /**
     * Creates a new, uninitialized string.
     */
    public UTF8String()
    {
        super();
    }

    /**
     * Convert a Java string into its UTF-8 bytes.
     */
    protected byte[] encode(String chars)
    {
        // getBytes writes '?' for an unpaired surrogate instead of rejecting the string.
        return chars.getBytes (StandardCharsets.UTF_8);
    }

    /**
     * Convert a byte array into a Java string.
     * @param content the UTF-8 bytes to convert.
     */
    protected String decodeString(byte[] content)
    {
        // Malformed UTF-8 decodes to U+FFFD characters instead of throwing.
        return new String (content, StandardCharsets.UTF_8);
    }

    /**
     * Obtains the natural tag (without tag overriding).
     * @return <code>Asn1Tags.UTF8_STRING_TAG</code>.
     */
    public byte getNaturalTag ()
    {
        return Asn1Tags.UTF8_STRING_TAG;
    }
}
