package com.zalmerix.security.asn1;

import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateParsingException;

/**
 * An ASN.1 octet string.
 */
public class ASN1OctetString extends ASN1Primitive
{
    /**
     * The expected size of this string, or 0 if the size is variable.
     */
    private int fixedLength = 0;

    /**
     * The value of this element.  If the value has not been read or set
     * this field is null.
     */
    private byte[] content;

    /**
     * Creates a new octet string with content of variable size.
     */
    public ASN1OctetString()
    {
        content = null;
    }

    /**
     * Creates a new octet string with content of fixed size.
     * @param fixedLength the number of bytes that the content must be.
     */
    public ASN1OctetString (int fixedLength)
    {
        content = null;
        // Zero means variable size, so a fixed length of zero cannot be expressed.
        this.fixedLength = fixedLength;
    }

    /**
     * Creates a new octet string with a copy of the specified content.
     */
    public ASN1OctetString (byte[] content)
    {
        // The content is copied, so later changes to the caller's array do not affect this string.
        this.content = new byte[content.length];
        System.arraycopy (content, 0, this.content, 0, content.length);
    }

    /**
     * Returns the length of this string.
     */
    public int getContentLength ()
    {
        // Unset content counts as length zero, the same as an empty string.
        return content == null ? 0 : content.length;
    }

    /**
     * Decode this element from the decoder.
     * @param input the decoder.
     * @throws CertificateParsingException if this element cannot be decoded.
     */
    public void decode (Visitor input) throws CertificateParsingException
    {
        input.visit (this);
    }

    /**
     * Encode this element into the encoder.
     * @param output the encoder.
     * @throws CertificateEncodingException if this element cannot be encoded.
     */
    public void encode (ASN1Visitor output) throws CertificateEncodingException
    {
        output.visit (this);
    }

    /**
     * Get the fixed length for this string.
     * @return the length or 0 to indicate that the string has variable length
     * or has not been set.
     */
    public int getFixedLength ()
    {
        return fixedLength;
    }

    /**
     * Set the content for this string.
     * @param content the new content.  The fixed length is not enforced.
     */
    public void setContent(byte[] content)
    {
        if (fixedLength != 0 &&
            (content != null && content.length == fixedLength)) {
        }

        // The array is stored without copying, so the caller and this string share it. Passing
        // null returns the string to the unset state.
        this.content = content;
    }

    /**
     * Obtain the encoding of this string.
     * @return the encoding.
     */
    public byte[] getEncoded ()
    {
        // This returns the stored array itself, or null when unset. For null, the encoders write a
        // zero-length value.
        return content;
    }

    /**
     * Obtains the natural tag (without tag overriding).
     * @return <code>Asn1Tags.OCTET_STRING_TAG</code>.
     */
    public byte getNaturalTag ()
    {
        return Asn1Tags.OCTET_STRING_TAG;
    }
}
