package com.zalmerix.security.asn1;

import com.zalmerix.locale.Resources;

import java.io.ByteArrayOutputStream;
import java.security.cert.CertificateParsingException;

/**
 * Reads the tag, length, and value of an element as a byte array.  This
 * class reads enough of the input to determine the length of the element
 * and extracts the tag, length, and value fields from the input into
 * a byte array.
 */
public class TlvReader
{
    /**
     * The input from which the elements will be read.
     */
    DERDecoder input;

    /**
     * Field into which the tag and length bytes will be placed.
     */
    byte[] buffer;

    /**
     * The offset of the next byte in the buffer.
     */
    int offset;

    /**
     * The number of value bytes read from the input at a time.
     */
    private static final int READ_CHUNK_SIZE = 4096;

    /**
     * Create a reader that reads from the specified input.
     * @param input the visitor providing input to this reader.
     * @throws CertificateParsingException if the input is not a DERDecoder.
     */
    public TlvReader(Visitor input) throws CertificateParsingException
    {
        // Only a DERDecoder offers the readByte and readFully calls that this reader depends on.
        if (input instanceof DERDecoder)
        {
            this.input = (DERDecoder) input;
        }
        else
        {
            throw new CertificateParsingException (
                Resources.getMessage("215"));
        }
        buffer = null;
        offset = 0;
    }

    /**
     * Read a length.
     * Reads one byte.  If the byte has the high-bit set then
     * bits 0-6 give the number of length bytes that follow.  Otherwise, the
     * length is the read byte.  Returns the length or -1 if the length
     * is indefinite.
     * @return the length as an integer.
     * @throws CertificateParsingException if the length takes more than
     * four bytes or there is a read error on the input.
     */
    private int readLength () throws CertificateParsingException
    {
        int value = 0;
        byte first = input.readByte ();
        buffer[offset++] = first;
        // In long form the low seven bits count the length bytes that follow. For example, 0x82
        // 0x01 0x2C means two bytes and a length of 300.
        if ((first & 0x80) != 0)
        {
            // Long length.
            byte bytes = (byte)(first & 0x7f);
            // More than four length bytes cannot fit in an int.
            if (bytes > 4)
            {
                throw new CertificateParsingException(
                    Resources.getMessage("206"));
            }

            byte[] byteBuf = new byte[bytes];
            input.readFully (byteBuf, 0, bytes);
            System.arraycopy (byteBuf, 0, buffer, offset, bytes);
            offset += bytes;

            for (int i = 0; i < bytes; i++)
            {
                value = (value << 8) | (byteBuf[i] & 0xff);
            }
            // Four length bytes with the top bit set, such as 0x84 0x80 ..., shift into the sign
            // bit and give a negative int.
            if (value < 0)
            {
                throw new CertificateParsingException(
                    Resources.getMessage("206"));
            }
            // A long-form length of zero is reported as -1, the same as indefinite, and readTlv
            // rejects it.
            if (value == 0)
            {
                value = -1;
            }
        }
        else
        {
            // Short length.
            value = first;
        }
        return value;
    }

    /**
     * Read one whole element: its tag, length and value bytes.
     * @return the bytes of the element.
     * @throws CertificateParsingException if the length is indefinite or
     * the element cannot be read.
     */
    public byte[] readTlv () throws CertificateParsingException
    {
        // Sixteen bytes hold the tag, the first length byte and at most four more length bytes,
        // which is six in all.
        buffer = new byte[16];
        offset = 0;

        buffer[offset++] = input.readByte ();
        int length = readLength ();
        if (length < 0)
        {
            throw new CertificateParsingException(
                Resources.getMessage("216"));
        }
        // The tag and length bytes are added to the value length, so the total must stay within an
        // int.
        if (length > Integer.MAX_VALUE - offset)
        {
            throw new CertificateParsingException(
                Resources.getMessage("206"));
        }
        // Reading in chunks makes memory grow with the bytes actually received, not with the
        // declared length. A length of 10000 is read as 4096, 4096 and 1808.
        int chunkSize = Math.min (length, READ_CHUNK_SIZE);
        ByteArrayOutputStream element =
            new ByteArrayOutputStream (offset + chunkSize);
        element.write (buffer, 0, offset);
        byte[] chunk = new byte[chunkSize];
        int remaining = length;
        while (remaining > 0)
        {
            int count = Math.min (remaining, chunk.length);
            input.readFully (chunk, 0, count);
            element.write (chunk, 0, count);
            remaining -= count;
        }
        return element.toByteArray ();
    }

    /**
     * Read the specified number of bytes from the input.
     * @param count the number of bytes.
     * @return the bytes read.
     */
    public byte[] readBytes (int count)
        throws CertificateParsingException
    {
        byte[] bytes = new byte[count];
        input.readFully (bytes, 0, count);
        return bytes;
    }
}
