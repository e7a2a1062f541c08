/*
 * Holds a client random byte array, which is either generated, read as exactly 32 bytes from a
 * stream, or adopted as given; getBytes and toBytes return the stored array.
 */
package com.zalmerix.tls.handshake;

import com.zalmerix.tls.record.RecordCodec;
import com.zalmerix.tls.session.TLSConfiguration;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Client random value in the client hello message.
 *
 */
final class ClientRandom
{
    private byte [] randomBytes;

    ClientRandom()
    {
        generate(32);
    }

    ClientRandom(int length_)
    {
        generate(length_);
    }

    ClientRandom(InputStream is_) throws IOException
    {
        randomBytes = new byte[32];
        RecordCodec.readFully(randomBytes, is_);
    }

    ClientRandom( byte [] rb )
    {
        randomBytes = rb;
    }

    byte[]getBytes()
    {
        return randomBytes;
    }

    /** Four bytes of Unix time followed by random bytes. */
    private void generate(int length_)
    {
        try {
            // The result is length_ bytes: four bytes of Unix seconds from encodeUint32, then
            // length_ - 4 random bytes, so the default 32 gives 4 + 28; a length_ below 4 makes
            // this size negative and throws NegativeArraySizeException.
            byte cl_randomBytes[] = new byte[ length_ - 4];
            TLSConfiguration.getRandom().nextBytes(cl_randomBytes);
            long unixTime = System.currentTimeMillis() / 1000;
            ByteArrayOutputStream finalByte = new ByteArrayOutputStream(32);
            finalByte.write(RecordCodec.encodeUint32((int) unixTime));
            finalByte.write(cl_randomBytes);
            randomBytes = finalByte.toByteArray();
        }
        catch (IOException e) {
        }
    }

    byte [] toBytes(){ return getBytes();}

}
