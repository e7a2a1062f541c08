package com.zalmerix.security.asn1;

/**
 * A generalized time value.
 */
public final class Asn1GeneralizedTime extends ASN1Enumerated
{
    /**
     * Set the content for this time.
     * Called by the ASN.1 decoder.  If the content does not contain a
     * valid time the calendar becomes <code>null</code>.
     */
    void setContent (byte[] content)
    {
        // Generalized times have four-digit years. Only 1970 to 2105 are accepted; any other year
        // makes the calendar null.
        parseTime (content, false);
    }

    /**
     * Encoding of times is not supported.
     * @return always <code>null</code>.
     */
    public byte[] getEncoded ()
    {
        // With a null encoding, the encoders write a zero-length value.
        return null;
    }

    /**
     * Obtains the natural tag (without tag overriding).
     * @return <code>Asn1Tags.GENERALIZED_TIME_TAG</code>.
     */
    public byte getNaturalTag ()
    {
        return Asn1Tags.GENERALIZED_TIME_TAG;
    }
}
