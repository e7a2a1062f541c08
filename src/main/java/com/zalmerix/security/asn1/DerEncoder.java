package com.zalmerix.security.asn1;

import com.zalmerix.locale.Resources;

import java.io.IOException;
import java.security.cert.CertificateEncodingException;

/**
 * Encodes value into a byte array with DER rules.
 */
public class DerEncoder implements ASN1Visitor
{
    /**
     * A stream into which the encoding will be written as it is made.
     */
    private ExposedByteArrayOutputStream _buffer;

    /**
     * Creates a new DER encoder.
     */
    public DerEncoder()
    {
        _buffer = new ExposedByteArrayOutputStream();
    }

    /**
     * Write a bit string to the buffer.
     */
    public void visit (BitString value) throws CertificateEncodingException
    {
        byte[] encoding = value.getEncoded ();
        if (encoding != null)
        {
            // The number of unused bits in the final octet follows the
            // length.
            int unusedBits = value.getUnusedBits();
            // The extra content byte is the unused-bit count, which is written before the bits.
            writeHeader (value.getTag (), encoding.length + 1, true);
            writeByte ((byte)unusedBits);
            writeBytes (encoding);
        }
        else
        {
            // With no bits, the content is only the unused-bit byte, which is zero.
            writeHeader (value.getTag (), 1, true);
            writeByte ((byte)0);
        }
    }

    /**
     * Write a boolean element to the buffer.
     */
    public void visit (ASN1Boolean value) throws CertificateEncodingException
    {
        writePrimitive (value);
    }

    /**
     * Write a header: tag byte and length.
     */
    private void writeHeader(byte tag, int length, boolean primitive)
        throws CertificateEncodingException
    {
        writeTagByte (tag, primitive);
        writeLength (length);
    }

    /**
     * Write a tag byte with the constructed flag cleared or set.
     */
    private void writeTagByte(byte tag, boolean primitive)
        throws CertificateEncodingException
    {
        if (primitive)
        {
            // Primitive encodings clear 0x20 and constructed ones set it. For example, SEQUENCE
            // 0x10 is written as 0x30.
            writeByte ((byte)(tag & ~Asn1Tags.CONSTRUCTED_FLAG));
        }
        else
        {
            writeByte ((byte)(tag | Asn1Tags.CONSTRUCTED_FLAG));
        }
    }

    /**
     * Write an integer to the buffer.
     */
    public void visit (ASN1Integer value) throws CertificateEncodingException
    {
        writePrimitive (value);
    }

    /**
     * Write a length to the buffer.
     * <p>
     * Writes short form for values < 128, otherwise writes long form:
     * a first byte giving the number (1 to 4) of length bytes that follow.
     * @param len the length of the encoded value.
     */
    private void writeLength (int len)
        throws CertificateEncodingException
    {
        if (len < 0x80)
        {
            // short form
            writeByte ((byte)len);
        }
        else
        {
            int lenBytes = 0;
            // This picks the fewest bytes that hold len: 200 needs one (0x81 0xC8), and 300 needs
            // two (0x82 0x01 0x2C).
            if (len < 0x100)
            {
                lenBytes = 1;
            }
            else if (len < 0x10000)
            {
                lenBytes = 2;
            }
            else if (len < 0x1000000)
            {
                lenBytes = 3;
            }
            else
            {
                lenBytes = 4;
            }
            writeByte ((byte)(0x80 | lenBytes));
            switch (lenBytes)
            {
            // The cases fall through, so each one writes its byte and continues down to the least
            // significant byte.
            case 4:
                writeByte ((byte)(len >> 24));
            case 3:
                writeByte ((byte)(len >> 16));
            case 2:
                writeByte ((byte)(len >> 8));
            case 1:
                writeByte ((byte)(len));
            default:
                // cannot happen
            }
        }
    }

    /**
     * Write a null to the buffer.
     */
    public void visit (ASN1Null value) throws CertificateEncodingException
    {
        writePrimitive (value);
    }

    /**
     * Write an OID to the buffer.
     */
    public void visit (ObjectIdentifier value) throws CertificateEncodingException
    {
        writePrimitive (value);
    }

    /**
     * Write an Octet string to the buffer.
     */
    public void visit (ASN1OctetString value) throws CertificateEncodingException
    {
        writePrimitive (value);
    }

    /**
     * Write a primitive type to the buffer.
     */
    private void writePrimitive (ASN1Primitive value)
        throws CertificateEncodingException
    {
        byte[] encoding = value.getEncoded ();
        if (encoding != null)
        {
            writeHeader (value.getTag (), encoding.length, true);
            writeBytes (encoding);
        }
        else
        {
            // A null encoding yields an empty value: the tag and 0x00 only.
            writeHeader (value.getTag (), 0, true);
        }
    }

    /**
     * Encode and write a sequence.
     */
    public void visit (ASN1Sequence value)
        throws CertificateEncodingException
    {
        // Compute the content length first so that the header can be
        // written before the content.
        LengthCalculator lencalc = new LengthCalculator ();
        // writeContent runs twice, first to measure and then to write, so it must produce the same
        // content both times.
        value.writeContent (lencalc);
        writeHeader (value.getTag (), lencalc.getLength (), false);

        value.writeContent (this);
    }

    /**
     * Encode and write a set.
     */
    public void visit (ASN1Set value) throws CertificateEncodingException
    {
        // Compute the length of the encoded passed value and write it in the 
        // buffer followed with actual encoded passed value
        LengthCalculator lencalc = new LengthCalculator ();
        value.writeContent (lencalc);
        writeHeader (value.getTag (), lencalc.getLength (), false);

        // the elements are sorted by their leading bytes before writing
        SetEncoder setEncoder = new SetEncoder ();
        // SetEncoder collects each element's full encoding and orders them by first byte when it
        // writes them.
        value.writeContent (setEncoder);
        setEncoder.writeTo (_buffer);
    }

    /**
     * Encode and write the element, sorting its content like a SET OF.
     */
    public void visit (ASN1Tagged value) throws CertificateEncodingException
    {
        LengthCalculator lencalc = new LengthCalculator ();
        value.writeContent (lencalc);
        writeHeader (value.getTag (), lencalc.getLength (), false);
        // Unlike in a set, elements here are ordered by their whole encodings.
        SetEncoder setEncoder = new SetOfEncoder ();
        value.writeContent (setEncoder);
        setEncoder.writeTo(_buffer);
    }

    /**
     * Write a string to the buffer.
     */
    public void visit (ASN1String value) throws CertificateEncodingException
    {
        writePrimitive (value);
    }

    /**
     * Write a time value to the buffer.
     */
    public void visit (ASN1Enumerated value) throws CertificateEncodingException
    {
        writePrimitive (value);
    }


    /**
     * Get the buffer containing the encoding.
     */
    public byte[] toByteArray()
    {
        return _buffer.toByteArray ();
    }

    /**
     * Write a byte to the buffer.
     */
    private void writeByte (byte value)
    {
        _buffer.write (value);
    }

    /**
     * Write a byte array to the buffer.
     */
    private void writeBytes (byte[] value)
        throws CertificateEncodingException
    {
        try
        {
            // An IOException from the stream is reported as an encoding exception.
            _buffer.write (value);
        }
        catch (IOException e)
        {
            throw new CertificateEncodingException (
                Resources.getMessage ("212"));
        }
    }

    /**
     * Write the specified raw bytes to the buffer.
     */
    public void writeRaw (byte[] bytes, int offset, int len)
        throws CertificateEncodingException
    {
        // The bytes are written as given, with no header.
        _buffer.write (bytes, offset, len);
    }

}
