package com.zalmerix.security.asn1;

/**
 * A UTC time value.
 */
public final class Asn1UtcTime extends ASN1Enumerated
{
    /**
     * Set the content for this time.
     * Called by the ASN.1 decoder.  If the content does not contain a
     * valid time the calendar becomes <code>null</code>.
     */
    void setContent (byte[] content)
    {
        // UTC times have two-digit years. parseTime maps them into a century and rejects any year
        // before 1970.
        parseTime (content, true);
    }

    /**
     * Encoding of times is not supported.
     * @return always <code>null</code>.
     */
    public byte[] getEncoded ()
    {
        // With a null encoding, the encoders write a header with a zero-length value.
        return null;
    }

    /**
     * Obtains the natural tag (without tag overriding).
     * @return <code>Asn1Tags.UTC_TIME_TAG</code>.
     */
    public byte getNaturalTag ()
    {
        return Asn1Tags.UTC_TIME_TAG;
    }


}
