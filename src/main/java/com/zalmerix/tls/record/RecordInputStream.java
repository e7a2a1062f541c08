package com.zalmerix.tls.record;

import com.zalmerix.locale.Resources;
import com.zalmerix.tls.session.CipherSuite;
import com.zalmerix.tls.session.CipherSuites;
import com.zalmerix.tls.session.TlsConnection;
import com.zalmerix.tls.alert.Alert;
import com.zalmerix.tls.handshake.HandshakeHandler;
import com.zalmerix.tls.provider.Cipher;
import com.zalmerix.tls.provider.Mac;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The RecordInputStream implements automatic decoding of incoming TLS 
 * protocol messages.  The contents of the record fragments are dispatched
 * to the handlers of the supplied TlsConnection according to their type.
 * Application data is buffered until it is read from this stream.
 */
public final class RecordInputStream extends InputStream implements CipherSuites {

    /**
     * Once set, read returns -1. close only sets this flag and leaves the underlying stream open.
     */
    private boolean closed = false;

    /** the input stream for raw unparsed received data */
    private InputStream in;

    /** The TlsConnection which composed this record stream, for dispatching */
    private TlsConnection connection;

    /** Read state of current connection */
    private CipherState cipherState;

    /** pending byte data to be read by this RecordInputStream */
    private byte[] buffer = new byte[0];

    /**
     * Number of bytes currently buffered in pending buffer.
     */
    private int bufferedLength = 0;

    /**
     * Creates a new RecordInputStream for reading protected TLS messages.
     * A single TlsConnection is used over the life of the RecordInputStream,
     * records are read from the provided InputStream.
     * @param con the TlsConnection for dispatching received messages
     * @param in  the InputStream for reading full TLS records from
     */
    public RecordInputStream(TlsConnection con, InputStream in) {
        this.connection = con;
        this.in = in;
        this.cipherState = new CipherState();
    }

    /**
     * Returns the number of bytes available for reading:
     * the buffered application data, which read() returns
     * without blocking.
     */
    public int available() throws IOException {
        // Counts only application bytes already buffered. Nothing is read from the underlying
        // stream here.
        return bufferedLength;
    }

    /**
     * Closes this input stream.
     */
    public void close() {
        closed = true;
    }

    /**
     * The connection is closed only when the result of sendAlert reports isDirectionKnown as
     * false.
     */
    private void raiseAlert(Alert alert) throws IOException {
        if(!connection.sendAlert(alert).isDirectionKnown()) {
            connection.close();
        }
    }

    public CipherState getCipherState() { return cipherState; }

    /**
     * Dispatches the incoming messages to the proper handlers contained in the TlsConnection.
     */
    private void dispatchRecord(byte[] data, int len, int type, CipherSuite suite) throws IOException {
        HandshakeHandler handler = connection.getHandshake();
        if(connection.getHandshake().isDebugFlagSet()) {
            System.out.print("\nAttempting to read "); // extra newline
            RecordCodec.dumpRecord(data, 2, type, data.length);
            if((type == RecordMessage.HANDSHAKE) || (type == RecordMessage.
                    SSL2_RECORD)){
                System.out.print("Message was: ");
            } else {
                System.out.println("End read");
            }
        }

        switch(type) {								// choose dest based on type
            case RecordMessage.CHANGE_CIPHER_SPEC:
                handler.receiveChangeCipherSpec();
                break;

            case RecordMessage.ALERT:                   // alert
                // The alert bytes are parsed from the first len bytes only.
                ByteArrayInputStream msgin = new ByteArrayInputStream(data, 0, len);
                connection.getAlertHandler().readAlerts(msgin);
                break;

            case RecordMessage.HANDSHAKE:
                handler.processInput(data, len, suite);
                break;

            case RecordMessage.APPLICATION_DATA:
                // application data before the handshake completes raises a fatal illegal_parameter alert
                if(!connection.isHandshakeComplete()) {
                    raiseAlert(new Alert(Alert.LEVEL_FATAL, 47));
                }
                // Unread data always lies in buffer[0, bufferedLength). The new array holds that
                // data followed by the record, e.g. 10 buffered plus 5 received gives a 15-byte
                // array.
                byte[] temp = new byte[len + bufferedLength];
                    System.arraycopy(buffer, 0, temp, 0, bufferedLength); // copy left to right
                    System.arraycopy(data, 0, temp, bufferedLength, len); // copy to end of buffer
                buffer = temp;   // new buffer
                bufferedLength += len; // increase length of buffered data
                break;

            case RecordMessage.SSL2_RECORD:
                // Before the handshake completes, SSL2 records go to the handshake handler. After
                // that they are buffered like application data.
                if(!connection.isHandshakeComplete()) {
                    handler.receiveMessage(data);
                    break;
                }
                byte[] temp2 = new byte[len + bufferedLength];
                    System.arraycopy(buffer, 0, temp2, 0, bufferedLength); // copy left to right
                    System.arraycopy(data, 0, temp2, bufferedLength, len); // copy to end of buffer
                buffer = temp2;   // new buffer
                bufferedLength += len; // increase length of buffered data
                break;

            default:                   // unknown record type: fatal decode_error

                raiseAlert(new Alert(Alert.LEVEL_FATAL, 50));
                break;

        }
    }

    /**
     * Reads the contents of a single byte from the available data buffers.
     * If no application data remains, -1 is returned.
     */
    public int read() throws IOException {
        byte[] b = new byte[1];
        if(read(b) == -1) {
            return -1;                          // premature eof
        }
        // Masking keeps the byte 0xFF at 255, so -1 stays reserved for the end of data.
        return b[0] & 0xFF;
    }
    /**
     * Reads up to buf.length bytes from the stream into the
     * buf, returning the number of bytes read into buf
     */
    public int read(byte[] buf) throws IOException {
        return read(buf, 0, buf.length);
    }

    /**
     * Reads and returns the number of bytes specified contained in the current
     * contents of the record buffer.
     * @param buf buffer to read data into
     * @param off offset within buffer to begin reading bytes at
     * @param len the maximum number of bytes to read; fewer are returned
     * if less data is buffered.
     */
    public int read(byte[] buf, int off, int len) throws IOException {

        if(buf == null) {
            throw new NullPointerException();
        }

        if(off < 0 || len < 0 || off + len > buf.length) {
            throw new IndexOutOfBoundsException();
        }

        // A zero-length read returns 0 at once, even when the stream is closed, and never starts
        // the handshake.
        if (len == 0) {
            return 0;
        }

        // check before attempting to synch
        if(closed) { // see if the stream has been closed
            return -1;
        }

        try {
            // This blocks until at least one application byte is buffered. Handshake, alert and
            // empty application records make it read again.
            while (bufferedLength <= 0) {
                if (!connection.isHandshakeComplete()) {
                    // complete the handshake, checking for errors
                    connection.completeHandshake();
                }
                if(readRecord() == -1) {
                    return -1;
                }
                // the stream may have been closed while processing the record
                if(closed) {
                    return -1;
                }
            }
        } catch (IOException e) {
            // After the session handling, the same exception is always rethrown.
            if(!connection.getVersion().equals(CipherSuites.SSL2_VERSION)) {
                // cipher suite is in effect:
                // invalidate the session unless the connection is resumable
                if(!connection.getSessionImpl().isResumable()) {
                    connection.getSession().invalidate();
                }

            } else {
                // invalidate the session if the handshake did not complete
                if(!connection.isHandshakeComplete()) {
                    connection.getSession().invalidate();
                }
            }
            throw e;
        }

        // copy to user buffer, leaving excess in record buffer
        if(len > bufferedLength) {
            int rlen = bufferedLength;
            System.arraycopy(buffer, 0, buf, off, rlen);
            bufferedLength = 0;
            return rlen;
        } else {
            System.arraycopy(buffer, 0, buf, off, len);
            // System.arraycopy handles the overlapping source and destination in the same array.
            System.arraycopy(buffer, len, buffer, 0, bufferedLength - len);
            bufferedLength -= len;
            return len;   // returns copied length
        }
    }

    /**
     * Reads and processes one full TLS record from the stream.
     *
     * After the record header is read, the full length of the payload
     * is loaded into memory, deciphered and MAC verified, and then
     * dispatched to the TLS connection for further processing.
     *
     * @return 0 after a record was processed, -1 at the end of the stream
     */
    private int readRecord() throws IOException {								// read a TLS packet

        int majorVersion = 0;
        int minorVersion = 0;
        int type = 0;
        CipherSuite recSuite = null;
        byte[] payload      = null;
        byte[] contentMac   = null;
        byte[] calculatedMac = null;
        int contentLength = 0x00;
        int macLength = 0x00;
        Cipher cipher = cipherState.getCipher();
        Mac mac = cipherState.getMac();
        int blockLen = 0;
        // When the high bit of the first byte is set, it starts a 2-byte SSL2 header. Otherwise it
        // is the content type of a 5-byte header.
        int firstByte = in.read();	// read the first byte
        HandshakeHandler handler = connection.getHandshake();
        CipherSuite suite = connection.getVersion();

        if(firstByte == -1) {							// end of stream
            return -1;
        }

        // For SSL2 records, type stays 0, which is RecordMessage.SSL2_RECORD, and recSuite stays
        // null.
        if((firstByte & 0x80) == 0x80) {
            // ssl2 record: 15 bit length, no content type
            int recLength = ((firstByte & 0x7F) << 8) | RecordCodec.readUint8(in) ;
            payload = new byte[recLength];            					// the payload is everything after the length
            RecordCodec.readFully(payload, in);    // read payload in single block at this point
        } else {

            // insert type for ssl3
            type = firstByte;

            // read header
            majorVersion = RecordCodec.readUint8(in);
            minorVersion = RecordCodec.readUint8(in);
            recSuite = new CipherSuite(majorVersion, minorVersion);
            payload = RecordCodec.readVector16(in); // read payload with length marker

            // check the record version number: fatal protocol_version alert
            if(type == RecordMessage.APPLICATION_DATA && !recSuite.equals(suite)) {
                // Only application data records are checked. Other types are accepted with any
                // record version.
                this.raiseAlert(new Alert(Alert.LEVEL_FATAL, Alert.PROTOCOL_VERSION));
            }
        }

        // decrypt
        payload = cipher.doFinal(payload);

        // remove mac and, for block ciphers, padding
        macLength = mac.getMacLength();
        // With a block cipher, the last byte holds the padding length, and the padding plus that
        // byte are also removed. For example, 64 bytes with a 20-byte mac and a last byte of 3
        // leave 64 - 20 - 4 = 40.
        contentLength = payload.length - macLength;
        if(cipher.getBlockSize() > 1 && payload.length > 0) {

            // The payload.length check avoids reading index -1 of an empty payload.
            blockLen = ((payload[payload.length - 1] & 0xFF) + 1); // extract length, plus the lenByte
            contentLength -= blockLen;
        }

        // the mac and padding must fit inside the deciphered payload: fatal bad_record_mac alert
        if(contentLength < 0) {
            // A negative length means the mac and padding claim more bytes than were received,
            // e.g. a 10-byte payload with a 20-byte mac.
            this.raiseAlert(new Alert(Alert.LEVEL_FATAL, 20));
            throw new IOException("Mac verify failed");
        }

        // The mac input order must match RecordOutputStream.writeRecordFragment: sequence, type,
        // version for TLS1 only, length, content.
        if(suite.getMajor() == 3) {
            mac.update(cipherState.getSequenceBytes());										    // Sequence (64 bit)
            mac.update(RecordCodec.encodeUint8(type));											// Record Type

            if(suite.equals(CipherSuites.TLS1_VERSION)) {
                mac.update(RecordCodec.encodeUint8(majorVersion));							// Protocol Major
                mac.update(RecordCodec.encodeUint8(minorVersion));							// Protocol Minor
            }

            mac.update(RecordCodec.encodeUint16(contentLength));

            mac.update(payload, 0, contentLength);  										    // Content


            // read the MAC result value
            calculatedMac = mac.doFinal();

            // the mac follows the content; mismatch raises a fatal bad_record_mac alert
            int diff = (calculatedMac.length == macLength) ? 0 : 1;
            for(int i = 0; i < macLength && i < calculatedMac.length; i++) {
                    diff |= payload[i + contentLength] ^ calculatedMac[i];
            }
            if(diff != 0) {
                this.raiseAlert(new Alert(Alert.LEVEL_FATAL, 20));
                throw new IOException("Mac verify failed");
            }

        }
        else {
            // sslv2: the mac precedes the data
            byte[] dataBytes = new byte[contentLength];
            contentMac = new byte[macLength];
            System.arraycopy(payload, 0, contentMac, 0, macLength); // copy 0 - macLength to MAC
            System.arraycopy(payload, macLength, dataBytes, 0, contentLength); // copy the data following the mac
            mac.update(dataBytes);
            // The sequence goes after the data, matching writeSsl2Record.
            mac.update(cipherState.getTruncatedSequenceBytes()); // sequence appended to MAC'd data
            calculatedMac = mac.doFinal();
            payload = dataBytes;
            int diff = (calculatedMac.length == macLength) ? 0 : 1;
            for(int i = 0; i < macLength && i < calculatedMac.length; i++) {
                 diff |= contentMac[i] ^ calculatedMac[i];
            }
            if(diff != 0) {
                handler.failProtocol("Mac verify failed");
                throw new IOException("Mac verify failed");
            }
        }

        // This is reached only after the mac check passes, so a failed record leaves the sequence
        // unchanged.
        cipherState.advanceSequence(); // advance sequence before any information is passed to the connection

        dispatchRecord(payload, contentLength, type, recSuite);

        return 0;
    }

    /**
     * Reads and processes records until the handshake completes.
     * If the stream ends first, the stream is closed and an
     * IOException is thrown.
     */
    public void awaitHandshakeComplete() throws IOException {
        // An end of stream before completion closes this stream, invalidates the session under the
        // same rules as read, and throws.
        while(!connection.isHandshakeComplete()) {
            if(readRecord() == -1) {
               close();
                if(!connection.getVersion().equals(CipherSuites.SSL2_VERSION)) {
                    // cipher suite is in effect:
                    // invalidate the session unless the connection is resumable
                    if(!connection.getSessionImpl().isResumable()) {
                        connection.getSession().invalidate();
                    }

                } else {
                    // invalidate the session if the handshake did not complete
                    if(!connection.isHandshakeComplete()) {
                        connection.getSession().invalidate();
                    }
                }
                throw new IOException(Resources.getMessage("236"));
            }
        }
    }

	/**
	 * The new state applies from the next record read, starting at its own sequence number.
	 */
	public void setCipherState(CipherState state) {
		this.cipherState = state;
	}

}
