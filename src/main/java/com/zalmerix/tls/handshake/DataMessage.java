package com.zalmerix.tls.handshake;

import com.zalmerix.tls.record.RecordCodec;

import java.io.IOException;
import java.io.InputStream;

/**
 * DataMessage, for reading data from a stream.
 *
 */
final class DataMessage
    extends HandshakeMessage
{
    private byte[] data;

    /**
     * Initialize the object from a stream
     * @param is_ <code>InputStream</code> that contains all the messages.
     */
    DataMessage(InputStream is_) throws IOException
    {
        try{
            // The data size is whatever available() reports at construction time.
            data = new byte[is_.available()];
            RecordCodec.readFully(data, is_);
        }
        catch (IOException e_)
            {
                // An IOException is printed and not rethrown. If it occurs before the array is
                // created, data stays null.
                System.err.println(e_.toString());
        }

    }

    DataMessage(byte[] data_)
    {
        data = data_;
    }

    /**
     * Access the data
     * @return data
     */
    byte[] getData()
    {
        return data;
    }

    /**
     * Get field contentType of the (fixed part of that Message record
     */
    public int getContentType()
    {
        return 0;
    }

    /**
     * Get the object type
     * @return object type
     */
    int getType()
    {
        // Fixed message type 5.
        return 5;
    }

    /** Encodes the body into bytes */
    void encodeBody()
    {
        // Header setup must precede writing the body.
        initWithHeader1(32);
        try {
            body.write(data);
        }
        catch (Exception e){ e.printStackTrace(); }
    }

}
