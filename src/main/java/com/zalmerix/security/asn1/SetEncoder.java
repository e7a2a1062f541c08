package com.zalmerix.security.asn1;

import com.zalmerix.locale.Resources;

import java.io.IOException;
import java.io.OutputStream;
import java.security.cert.CertificateEncodingException;
import java.util.Arrays;
import java.util.Vector;

/**
 * Encodes SET types by sorting the elements by their leading bytes.
 * Elements are byte arrays consisting of the encoding.
 * Once the elements have been added to the set they can be written
 * to a stream to obtain the DER-encoding.
 */
class SetEncoder implements ASN1Visitor
{
    /**
     * The length of the sequence.
     */
    private int length;

    /**
     * The elements in this sequence.
     */
    private Vector encodings;

    /**
     * Create a sequence with no elements.
     */
    public SetEncoder()
    {
        length = 0;
        // Each element is kept as its own complete encoding so the set can be reordered before
        // writing.
        encodings = new Vector();
    }

    /**
     * Compare two byte arrays by their first bytes.
     * Returns a negative value, zero, or a positive value if the first
     * array sorts before, equal to, or after the second.
     */
    protected int compare(byte[] d1, byte[] d2)
    {
        // Only the first byte, the tag, is compared, so elements with the same tag compare equal.
        // The bytes are compared unsigned: universal tags sort before context-specific ones.
        if ((d1[0] & 0xff) < (d2[0] & 0xff))
        {
            return -1;
        }
        else if ((d1[0] & 0xff) > (d2[0] & 0xff))
        {
            return 1;
        }
        return 0;
    }

    /**
     * Adds a BitString element to this sequence.
     */
    public void visit(BitString value) throws CertificateEncodingException
    {
        addEncoding (value);
    }

    /**
     * Adds a boolean element to this sequence.
     */
    public void visit(ASN1Boolean value) throws CertificateEncodingException
    {
        addEncoding (value);
    }

    /**
     * Encodes the value to a byte array and adds it as an element.
     * @throws CertificateEncodingException if the value cannot be encoded.
     */
    private void addEncoding (ASN1Type value) throws CertificateEncodingException
    {
        // encode() reports failure as null, which is turned back into an exception here.
        byte[] encoding = value.encode ();
        if (encoding == null)
        {
            throw new CertificateEncodingException (
                Resources.getMessage ("213"));
        }
        encodings.addElement (encoding);
        // The running total covers whole encodings, headers included.
        length += encoding.length;
    }

    /**
     * Adds a integer element to this sequence.
     */
    public void visit(ASN1Integer value) throws CertificateEncodingException
    {
        addEncoding (value);
    }

    /**
     * Adds a null element to this sequence.
     */
    public void visit(ASN1Null value) throws CertificateEncodingException
    {
        addEncoding (value);
    }

    /**
     * Adds an OID element to this sequence.
     */
    public void visit(ObjectIdentifier value) throws CertificateEncodingException
    {
        addEncoding (value);
    }

    /**
     * Adds an octet string element to this sequence.
     */
    public void visit(ASN1OctetString value) throws CertificateEncodingException
    {
        addEncoding (value);
    }

    /**
     * Adds a sequence element to this sequence.
     */
    public void visit(ASN1Sequence value) throws CertificateEncodingException
    {
        addEncoding (value);
    }

    /**
     * Adds a set element to this sequence.
     */
    public void visit(ASN1Set value) throws CertificateEncodingException
    {
        addEncoding (value);
    }

    /**
     * Adds a tagged element to this sequence.
     */
    public void visit(ASN1Tagged value) throws CertificateEncodingException
    {
        addEncoding (value);
    }

    /**
     * Adds a generic string element to this sequence.
     */
    public void visit(ASN1String value) throws CertificateEncodingException
    {
        addEncoding (value);
    }

    public void visit (ASN1Enumerated value) 
        throws CertificateEncodingException
    {
        addEncoding (value);
    }

    /**
     * Get the length of the content.
     */
    public int getLength()
    {
        return length;
    }

    /**
     * The content of this sequence is kept as separate arrays.
     * @return always returns <code>null</code>.
     */
    public byte[] getContent ()
    {
        return null;
    }

    /**
     * Writes spooled sequence elements in correct order (after sorting).
     */
    public void writeTo(OutputStream out)
        throws CertificateEncodingException
    {
        int num = encodings.size();

        boolean sorted = false;

        int limit = num;
        // This is a bubble sort: each pass carries the largest remaining element to the end, so
        // the next pass can stop one element earlier.
        while (!sorted)
        {
            sorted = true;
            for (int i = 1; i < limit; i++)
            {
                byte[] e1 = (byte[])encodings.elementAt (i - 1);
                byte[] e2 = (byte[])encodings.elementAt (i);
                // Swapping only on a strictly greater result keeps equal elements, such as two
                // with the same tag, in the order they were added.
                if (compare (e1, e2) > 0)
                {
                    encodings.setElementAt (e2, i - 1);
                    encodings.setElementAt (e1, i);
                    sorted = false;
                }
            }
            --limit;
        }

        try
        {
            for (int i = 0; i < num; ++i)
            {
                // The sort reorders the stored list itself, so a second writeTo writes the same
                // order.
                out.write ((byte[])encodings.elementAt (i));
            }
        }
        catch (IOException e)
        {
            throw new CertificateEncodingException (
                Resources.getMessage ("214"));
        }
    }

    /**
     * Adds the given range of the byte array as one element and counts its length.
     * @throws CertificateEncodingException if the array is null, the length
     * is zero or the range exceeds the array.
     */
    public void writeRaw (byte[] bytes, int offset, int length)
        throws CertificateEncodingException
    {
        if (bytes == null || length == 0 || offset + length > bytes.length)
        {
            throw new CertificateEncodingException (
                Resources.getMessage ("213"));
        }
        encodings.addElement (Arrays.copyOfRange (bytes, offset, offset + length));
        this.length += length;
    }
}
