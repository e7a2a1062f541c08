package com.zalmerix.security.asn1;

import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateParsingException;

/**
 * An ASN.1 value.
 * This is the superclass for the Java classes that represent ASN.1 values.
 */
public abstract class ASN1Type
{
    /**
     * The tag for this element as it should appear in the encoding.
     */
    byte tag;
    /**
     * Set to <code>true</code> if the tag has been overridden with
     * <code>setTag()</code> or <code>overrideTag()</code>.
     */
    boolean tagSet = false;

    /**
     * The explicit tag of this element, or <code>NO_EXPLICIT_TAG</code> if it has
     * not been set.
     */
    int explicitTag = NO_EXPLICIT_TAG;

    /**
     * The value of the unset explicit tag.
     */
    private static final int NO_EXPLICIT_TAG = 0xffff;

    /**
     * Decode this value from the decoder.
     * @param input the decoder.
     * @throws CertificateParsingException if the value cannot be decoded.
     */
    abstract public void decode (Visitor input)
        throws CertificateParsingException;

    /**
     * Decode this value from the encoded byte array.
     * @param encoding the buffer containing the encoded value.
     * @throws CertificateParsingException if the value cannot be decoded.
     */
    public void decode (byte[] encoding)
        throws CertificateParsingException
    {
        // The whole array goes to a new DERDecoder, and the subclass's decode(Visitor) decides how
        // much of it is read.
        decode (new DERDecoder (encoding));
    }

    /**
     * Encode this value into a byte array.
     * @return the DER encoded representation or <code>null</code> if this
     * value cannot be encoded.
     */
    public byte[] encode ()
    {
        // Encoding failures become a null result, so callers must test for null instead of
        // catching an exception.
        try
        {
            DerEncoder out = new DerEncoder ();
            encode (out);
            return out.toByteArray ();
        }
        catch (CertificateEncodingException e)
        {
            return null;
        }
    }

    /**
     * Encode this value into the specified encoder.
     * @param output the encoder.
     * @throws CertificateEncodingException if this value cannot be encoded.
     */
    abstract public void encode (ASN1Visitor output)
        throws CertificateEncodingException;

    /**
     * Check if the explicit tag for this element has been set.
     * @return <code>true</code> if the explicit tag has been set.
     * @see #setExplicitTag
     */
    public boolean hasExplicitTag ()
    {
        // 0xffff is the sentinel, so an explicit tag of exactly 65535 also reads as unset.
        return explicitTag != NO_EXPLICIT_TAG;
    }

    /**
     * Set the tag of this element's explicit wrapper.
     * @param explicitTag the explicit tag.
     * @see #hasExplicitTag
     */
    public void setExplicitTag (int explicitTag)
    {
        this.explicitTag = explicitTag;
    }

    /**
     * Set the tag for this element.
     * @param tag the new tag.
     */
    public void setTag (byte tag)
    {
        // This is the same as overrideTag, so setting a tag also clears the explicit tag.
        overrideTag (tag);
    }

    /**
     * Set the tag for this element, overriding the natural tag.
     * Clears the explicit tag.
     * @param tag the new tag.
     */
    public void overrideTag (byte tag)
    {
        tagSet = true;
        this.tag = tag;
        explicitTag = NO_EXPLICIT_TAG;
    }

    /**
     * Get the tag that will be written into the encoded element.
     * @return the tag.
     */
    public final byte getTag ()
    {
        // Once a tag is overridden it stays in force, and no shown method returns an element to
        // its natural tag.
        if (tagSet)
        {
            return tag;
        }
        else
        {
            return getNaturalTag ();
        }
    }

    /**
     * Get the "natural" tag for this class.
     * Obtains the natural tag (without tag overriding).
     * @return the tag.
     */
    public abstract byte getNaturalTag ();
}
