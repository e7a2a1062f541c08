package com.zalmerix.security.asn1;

/**
 * An ASN1Visitor that computes the length of the encoded content of
 * a constructed element without building the encoding.
 */
class LengthCalculator implements ASN1Visitor
{
    /**
     * The length.
     */
    private int length;

    /**
     * Creates a new length calculator.
     */
    public LengthCalculator()
    {
        length = 0;
    }

    /**
     * Compute the length of this value.
     * @param value the value.
     */
    public void visit (BitString value)
    {
        byte[] encoding = value.getEncoded ();
        if (encoding == null)
        {
            // A bit string with no encoding still costs a two-byte header and the unused-bits byte.
            addHeaderLength (value.getTag (), 1, true);
            length += 1;
        }
        else
        {
            // includes unused bits byte
            int len = encoding.length + 1;
            addHeaderLength (value.getTag (), len, true);
            length += len;
        }
    }

    /**
     * Compute the length of this value.
     * @param value the value.
     */
    public void visit (ASN1Boolean value)
    {
        addPrimitiveLength (value);
    }

    /**
     * Add length of header.
     */
    private void addHeaderLength (byte tag, int valueLength,
                                  boolean primitive)
    {
        // This counts one tag byte plus the first length byte. Lengths of 0x80 and above add one
        // byte per significant octet. A 300-byte value (0x012C) needs two extra bytes, so its
        // header is 4 bytes.
        length += 2;
        if (valueLength >= 0x80)
        {
            int bytes = 0;
            for (int rest = valueLength; rest > 0; rest >>= 8)
            {
                ++bytes;
            }
            length += bytes;
        }
    }

    /**
     * Compute the length of this value.
     * @param value the value.
     */
    public void visit (ASN1Integer value)
    {
        addPrimitiveLength (value);
    }

    /**
     * Compute the length of this value.
     * @param value the value.
     */
    public void visit (ASN1Null value)
    {
        addPrimitiveLength (value);
    }

    /**
     * Compute the length of this value.
     * @param value the value.
     */
    public void visit (ObjectIdentifier value)
    {
        addPrimitiveLength (value);
    }

    /**
     * Compute the length of this value.
     * @param value the value.
     */
    public void visit (ASN1OctetString value)
    {
        addPrimitiveLength (value);
    }

    /**
     * Compute the length a primitive element.
     */
    private void addPrimitiveLength (ASN1Primitive value)
    {
        byte[] encoding = value.getEncoded ();
        if (encoding == null)
        {
            addHeaderLength (value.getTag (), 0, true);
        }
        else
        {
            int len = encoding.length;
            addHeaderLength (value.getTag (), len, true);
            length += len;
        }
    }

    /**
     * Compute the length of this value.
     * @param value the value.
     */
    public void visit (ASN1Sequence value)
    {
        addConstructedLength (value);
    }

    /**
     * Compute the length of this value.
     * @param value the value.
     */
    public void visit (ASN1Set value)
    {
        addConstructedLength (value);
    }

    /**
     * Compute the length of this value.
     * @param value the value.
     */
    public void visit (ASN1Tagged value)
    {
        addConstructedLength (value);
    }

    /**
     * Compute the length of this value.
     * @param value the value.
     */
    public void visit (ASN1String value)
    {
        addPrimitiveLength (value);
    }

    /**
     * Compute the length a constructed element.
     */
    private void addConstructedLength (ASN1Constructed value)
    {
        // The content length of a nested element is how much the running total grows while its
        // children are visited.
        int oldLength = length;
        try
        {
            // A failing child stops the walk, so the total covers only what was counted before the
            // failure.
            value.writeContent (this);
        }
        catch (Exception e)
        {
            // errors are ignored; only the length is wanted
        }
        // The header is added after the content because its size depends on the content length.
        addHeaderLength (value.getTag (), length - oldLength, false);
    }

    /**
     * Compute the length of this value.
     * @param value the value.
     */
    public void visit (ASN1Enumerated value)
    {
        addPrimitiveLength (value);
    }

    /**
     * Get the total length of the content.
     */
    public int getLength()
    {
        // For the element passed to writeContent this is the content only; the caller writes that
        // element's own header.
        return length;
    }

    /**
     * Add a specified number of arbitrary octets to the length.
     * Ignores the actual content.
     */
    public void writeRaw (byte[] content, int offset, int len)
    {
        // Only the count matters here; the bytes and offset are never read.
        length += len;
    }
}
