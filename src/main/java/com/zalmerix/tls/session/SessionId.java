package com.zalmerix.tls.session;

import com.zalmerix.locale.Resources;
import com.zalmerix.tls.record.RecordCodec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.security.SecureRandom;

/**
 * Session ID class.
 */
public final class SessionId implements Serializable {

    /**
     * Holds one zero byte, the length prefix of an empty id.
     */
    private static final byte[] EMPTY_MARKER = new byte[1];

    /**
     * Data for session ID.
     */
    private byte[] data;

    public SessionId() {
        data = new byte[0];
    }

    /**
     * Create a new session ID from length-prefixed bytes read off the input stream.
     *
     * @param cin contains encoded session id
     */
    public SessionId(InputStream cin) throws IOException {
        // read returns -1 at end of stream, which this check rejects along with lengths above 32.
        int idLen = cin.read();
        if (idLen > 32 || idLen < 0) throw new IOException();
        data = new byte[idLen];
        RecordCodec.readFully(data, cin);
    }

    /**
     * Create a new session ID from fixed-size encoded bytes read off the input stream.
     *
     * @param cin contains encoded session id
     */
    public SessionId(InputStream cin, int idLength) throws IOException {
        // Only empty or 16-byte ids are accepted here.
        if (idLength != 0 && idLength != 16) throw new IOException();
        data = new byte[idLength];
        RecordCodec.readFully(data, cin);
    }

    /**
     * Create a new random session ID.
     */
    public SessionId(SecureRandom rand) {
        data = new byte[16];
        rand.nextBytes(data);
    }

    /**
     * <p>Use the given session data for the new ID.</p>
     *
     * @param data The session id data.  Required.
     */
    public SessionId(byte[] data) {
        setData(data);
    }

    /**
     * <p>Return true if the passed object is a SessionId with
     * the same contents as us.</p>
     *
     * @param o The object to compare.
     */
    public boolean equals(Object o) {
        if (!(o instanceof SessionId)) {
            return false;
        }

        SessionId id = (SessionId) o;
        if (data.length != id.data.length) {
            return false;
        }

        for (int i = 0; i < data.length; i++) {
            if (data[i] != id.data[i]) {
                return false;
            }
        }

        return true;
    }

    /**
     * <p>Get the session ID data.</p>
     *
     * @return byte[] The session ID data.
     */
    public byte[] getData() {
        // Returns the internal array, so changes to it alter this id's equality and hash.
        return data;
    }

    /**
     * <p>A cheap hash code built from the last two bytes of the session ID.</p>
     *
     * @return int The session ID hash code.
     */
    public int hashCode() {
        // IDs shorter than two bytes hash to zero.
        int length = data.length;
        if (length < 2) {
            return 0;
        }
        // Shifts before masking, on sign-extended bytes: 0x03,0x07 gives 6 & 7 = 6, and 0xFF,0xFF
        // gives -2. Equal contents always hash equal, matching equals.
        return data[length - 2] << 1 & data[length - 1];
    }

    /**
     * Return true if this session ID is empty.
     */
    public boolean isEmpty() {
        return data.length == 0;
    }

    /**
     * Set the session ID from the given data.
     *
     * @param data The session id data.
     */
    public void setData(byte[] data) {
        if (data == null || data.length > 32) {
            throw new IllegalArgumentException(Resources.getMessage("173"));
        }
        // The array is stored without copying.
        this.data = data;
    }

    /**
     * Encode the session ID as a length byte followed by the data.
     *
     * @return the encoded form of session id
     */
    public byte[] toBytes() {
        // Sized for the largest encoding: one length byte plus 32 data bytes.
        ByteArrayOutputStream cout = new ByteArrayOutputStream(33);
        try {
            if (data.length == 0) {
                cout.write(EMPTY_MARKER);
            } else {
                cout.write(data.length);
                cout.write(data);
            }
        } catch (IOException ioe) {
            // this should not throw an Exception
        }
        return cout.toByteArray();
    }
}
