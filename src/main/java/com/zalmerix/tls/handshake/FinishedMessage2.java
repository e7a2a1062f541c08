package com.zalmerix.tls.handshake;

import com.zalmerix.tls.record.RecordCodec;

import java.io.IOException;
import java.io.InputStream;

/**
 * SSL v2 FinishedMessage message
 *
 */
final class FinishedMessage2
    extends HandshakeMessage
{
    /**
     * The verify data
     */
    private byte[] verifyData;
    private int direction;

    /**
     * Create a new FinishedMessage2 message and immediately read the value
     * of its contribution to the message to be handled, from an
     * <code>InputStream</code>
     * @param dir_ 0 for the server's finished message, otherwise the client's
     * @param is_ source for byte information
     * @exception java.io.IOException I/O error
     */
    FinishedMessage2(int dir_,InputStream is_)
    throws IOException
    {
        this.direction = dir_;
        // The verify data is every byte currently available on the stream.
        verifyData = new byte[is_.available()];
        RecordCodec.readFully(verifyData, is_);
    }

    /**
     * Create a new FinishedMessage2 message from the given verify data
     * @param dir_ 0 for the server's finished message, otherwise the client's
     * @param verifyData_ The verify data
     * @exception java.io.IOException I/O error
     */
    FinishedMessage2(int dir_,byte [] verifyData_)
    throws IOException
    {
        this.verifyData = verifyData_;
        this.direction = dir_;
    }

    /**
     * Get the FinishInfo message type
     * @return FinishInfo message type
     */
    int getType()
    {
        // Direction 0 marks the server's finished message. Any other value marks the client's.
        if(direction == 0)
            return HandshakeConstants.SSL_MT_SERVER_FINISHED;
        else
            return HandshakeConstants.SSL_MT_CLIENT_FINISHED;
    }

    /**
     * Get the verify data
     * @return verify data
     */
    byte[] getVerifyData()
    {
        return verifyData;
    }


    public int getContentType()
    {
        return 0;
    }


    void encodeBody()
    {
        // Header setup must precede writing the body.
        initWithHeader1(16);
        try{
            body.write(verifyData);
        }
        catch(Exception e)
        {}

    }
}
