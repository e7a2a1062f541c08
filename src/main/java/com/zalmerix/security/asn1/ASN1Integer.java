package com.zalmerix.security.asn1;

import java.math.BigInteger;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateParsingException;

/**
 * An ASN.1 integer.
 */
public class ASN1Integer extends ASN1Primitive
{
    /**
     * The constant integer zero represented as a BigInteger.
     */
    public static final BigInteger ZERO_VALUE = BigInteger.valueOf(0);

    /**
     * The value of this element.
     * Constructed upon parsing.
     */
    private BigInteger value;

    /**
     * Creates a new, unitialized integer.
     */
    public ASN1Integer()
    {
        value = null;
    }

    /**
     * Creates a new integer from an <code>int</code>.
     * @param value the value of this integer.
     */
    public ASN1Integer(int value)
    {
        this.value = BigInteger.valueOf (value);
    }

    /**
     * Creates a new integer from an <code>BigInteger</code>.
     * @param value the value of this integer.
     */
    public ASN1Integer(BigInteger value)
    {
        // Building from toByteArray gives this object its own BigInteger instance.
        this.value = new BigInteger (value.toByteArray ());
    }

    /**
     * Creates a new integer from a byte array of the integer in Big-Endian 2's
     * complement format.
     * @param value the value of this integer.
     */
    public ASN1Integer(byte[] value)
    {
        // An empty array makes the BigInteger constructor throw NumberFormatException.
        this.value = new BigInteger (value);
    }

    /**
     * Decode this integer from the decoder.
     * @param input the decoder.
     * @throws CertificateParsingException if this integer cannot be decoded.
     *
     */
    public void decode (Visitor input) throws CertificateParsingException
    {
        input.visit (this);
    }

    /**
     * Encode this integer into the encoder.
     * @param output the encoder.
     * @throws CertificateEncodingException if this integer cannot be encoded.
     */
    public void encode (ASN1Visitor output) throws CertificateEncodingException
    {
        output.visit (this);
    }

    /**
     * Set the content for this integer.
     * Called by the ASN.1 decoder.
     * @param content the integer in Big-Endian 2's complement format.
     */
    void setContent (byte[] content)
    {
        // Decoded content behaves the same way: zero content bytes throw NumberFormatException.
        value = new BigInteger (content);
    }

    /**
     * Get the value of this integer, as a BigInteger.
     */
    public BigInteger getValue ()
    {
        // An uninitialized integer reads as zero.
        if (value == null)
        {
            return ZERO_VALUE;
        }
        else
        {
            return value;
        }
    }

    /**
     * Obtain the encoding of thie integer.
     * @return the encoding.
     */
    public byte[] getEncoded ()
    {
        if (value == null)
        {
            // A single 0x00 byte is the minimal content for zero, which matches getValue.
            byte[] zero = new byte[1];
            zero[0] = 0;
            return zero;
        }
        // toByteArray gives minimal two's complement, so 128 encodes as 0x00 0x80 and -1 as 0xFF.
        return value.toByteArray ();
    }

    /**
     * Obtains the natural tag (without tag overriding).
     * @return <code>Asn1Tags.INTEGER_TAG</code>.
     */
    public byte getNaturalTag ()
    {
        return Asn1Tags.INTEGER_TAG;
    }
}
