package com.zalmerix.security.asn1;

import java.io.UnsupportedEncodingException;

/**
 * An ASN.1 T61/ISO-8859-1 string.
 */
public final class Asn1T61String extends ASN1String
{
    /**
     * Creates a new, uninitialized string.
     */
    public Asn1T61String()
    {
        super();
    }

    /**
     * Creates a new string with the specified content.
     */
    public Asn1T61String(byte[] content)
    {
        setBytes (content);
    }

    /**
     * Convert a Java string into an ISO LATIN1 string.
     */
    protected byte[] encode(String chars)
    {
        int len = chars.length();
        byte[] encoding = new byte[len];
        for (int i = 0; i < len; ++i)
        {
            char c = chars.charAt(i);
            // Characters above 0xff have no single-byte form here, so the whole conversion fails
            // with null.
            if (c > 0xff)
            {
                // invalid ISO LATIN1 character
                return null;
            }
            // The low byte is the Latin-1 code, so char 0xE9 becomes byte 0xE9.
            encoding[i] = (byte) c;
        }
        return encoding;
    }

    /**
     * Convert a byte array into a Java string.
     * Bytes are binary-converted into characters of the same value
     * (with high byte missing zeros).
     * @param content the bytes to convert.
     */
    protected String decodeString(byte[] content)
    {
        try
        {
            // "8859_1" names ISO-8859-1, which every Java platform must support, so each byte maps
            // to the char of the same value.
            return new String (content, "8859_1");
        }
        catch (UnsupportedEncodingException e)
        {
            return null;
        }
    }

    /**
     * Obtains the natural tag (without tag overriding).
     * @return <code>Asn1Tags.T61_STRING_TAG</code>.
     */
    public byte getNaturalTag ()
    {
        return Asn1Tags.T61_STRING_TAG;
    }
}
