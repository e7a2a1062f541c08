package com.zalmerix.tls.record;

import com.zalmerix.locale.Resources;
import com.zalmerix.tls.session.CipherSuite;
import com.zalmerix.tls.session.CipherSuites;
import com.zalmerix.tls.session.TlsConnection;
import com.zalmerix.tls.alert.Alert;
import com.zalmerix.tls.provider.Cipher;
import com.zalmerix.tls.provider.Mac;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The RecordOutputStream is responsible formatting data
 * written to it into TLS protocol records and sending the records
 * to the provided OutputStream.
 */
public final class RecordOutputStream extends OutputStream implements CipherSuites {
	
	/////////////
	// STATE   //
	/////////////
	
	/** indicates whether this stream is open for writing */
	private boolean closed = false;
	
    /** the outputstream to write to */
	private OutputStream out;
	
    /** buffers the formatted records over one or more write operations */
	private ByteArrayOutputStream pending; // pending records to write
	
    /** Encoder wrapper around the record output stream */
	private RecordFragmenter  fragmenter;
	
    /** negotiated on this connection, use for writing calculating MACs */
	private TlsConnection connection;

    /** The default encoding state of current connection */
    private CipherState cipherState;

    /** Maximum writable payload length */
    private int maxFragmentLength = 16384;

    /**
     * Creates a new recordstream to write to the specified outputstream
     * using the specified connection's cipher suite. A TlsConnection must
     * be provided in order to determine the record version information
     * and calculate a MAC.
     */
	public RecordOutputStream(TlsConnection con, OutputStream out) {
		this.connection = con; // so we can get suite
		this.out = out;
		// 1460 is only the initial capacity. The buffer grows as records are added.
		this.pending = new ByteArrayOutputStream(1460);
	    this.fragmenter = new RecordFragmenter(this);
        this.cipherState = new CipherState();
	}
	
    /**
     * Closes this output stream.
     * Flushes all buffered output on the stream and closes the 
     * underlying ByteArrayOuputStream.
     */
	public void close() {
		try {
			if(!closed) {
				// flush comes before closed is set, because flush does nothing once closed is
				// true. If flush throws, the exception is dropped and closed stays false, so a
				// later close tries again.
				flush();								// flush all pending to out
				pending.close();		   		   		// close pending
				closed = true;
			}
		}
		catch(IOException e) {}
	}

    /**
     * Entry point to write a message which is bound to the current
     * or default cipher suite.
     */
    void writeRecord(int contentType, byte[] content) throws IOException {
        // The content becomes one record, not split at the maximum fragment length.
        writeRecordFragment(contentType, content, 0, content.length);
    }

    /**
     * Writes the buffer to the outputstream, using the configured content type.
     * The content type must be one of the valid types:
     * HANDSHAKE, APPLICATION_DATA, ALERT, or CHANGE_CIPHER_SPEC, OR
     * the value 0 (zero) which writes the data as an SSL2 record.
	 */
	void writeRecordFragment(int contentType, byte[] buf, int offset, int length) throws IOException {
	    try {

            if (connection.getHandshake().isDebugFlagSet()) {
                System.out.print("Write ");
                RecordCodec.dumpRecord(buf, 2, contentType, length); // show the payload
                System.out.println("End Write\n");
            }

            /* NOTE: The MAC includes a 64 bit sequence number before the
             * record fragment as part of its calculation. This sequence number
             * is not written to the record.
             */

            // write pure ssl2 - no content type
            if (contentType == RecordMessage.SSL2_RECORD) {
                writeSsl2Record(buf, offset, length);
                return;
            }

            CipherSuite suite = connection.getVersion();
            // null suite with a completed handshake: application data is written as an SSL2 record
            if (suite.equals(CipherSuites.SSL2_VERSION) && contentType == RecordMessage.APPLICATION_DATA 
                    && connection.isHandshakeComplete()) {
                writeSsl2Record(buf, offset, length);
                return;
            }
            
            // get mac and cipher
            Mac mac = cipherState.getMac(); 
            Cipher cipher = cipherState.getCipher();                

            // sequence, record type, version (if required) and length included in mac, but not padding
            mac.reset();																		
            mac.update(cipherState.getSequenceBytes());								// Sequence (64bit)
            mac.update(RecordCodec.encodeUint8(contentType));								// Record Type

            if (suite.equals(TLS1_VERSION)) {
                mac.update(RecordCodec.encodeUint8(suite.getMajor()));    // Protocol Major
                mac.update(RecordCodec.encodeUint8(suite.getMinor()));    // Protocol Minor
            }                  															

            // This is the plaintext content length, without mac or padding.
            mac.update(RecordCodec.encodeUint16(length));
            mac.update(buf, offset, length);						    							// Content
            byte[] result = mac.doFinal();															// read the result value
            int blocksize = cipher.getBlockSize();
            int maclen = mac.getMacLength();

            // an auxiliary ByteArrayOutputStream for buffering the operations
         	ByteArrayOutputStream baos = new ByteArrayOutputStream(length + maclen + blocksize);
         	// Content, mac and padding each go through a separate doFinal call.
         	baos.write( cipher.doFinal(buf, offset, length) );
            baos.write( cipher.doFinal(result) );

            // including a 1 byte padding length
            if(blocksize > 1) {
                // pad each record so that content, mac and padding fill whole blocks
                int firstpadbyte =  (length + maclen);
                // For length 100, maclen 20 and blocksize 16, 120 % 16 = 8, so pad = 7 and 8 bytes
                // of value 7 bring the total to 128. A remainder of 15 gives a single 00 byte.
                int pad = (blocksize - (firstpadbyte % blocksize) - 1);
                byte[] padToLengthByte = new byte[pad + 1]; // plus one for padLength byte
                for(int i = 0; i <= pad; i++ ) {
                    padToLengthByte[i] = (byte)pad;        // every pad byte holds the pad length
                }
                baos.write( cipher.doFinal(padToLengthByte) );
            }

        	// The header and fragment stay in pending until flush writes them to out.
        	RecordCodec.writeUint8(contentType, pending);
        	RecordCodec.writeUint8(suite.getWireMajor(), pending);
        	RecordCodec.writeUint8(suite.getWireMinor(), pending);
        	// encodeUint16 keeps only the low 16 bits, so the protected fragment must stay under
        	// 65536 bytes.
        	RecordCodec.writeUint16(baos.size(), pending); // length of the protected fragment, without the record header
        	baos.writeTo(pending);

            // The sequence advances when the record enters pending, not when it is flushed. An
            // earlier exception leaves it unchanged.
            cipherState.advanceSequence(); // advance only if the record made it to the pending buffer

       } catch(IOException e) {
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
            // After the session handling, the exception is always rethrown.
            throw e;
        }

	}

	/**
	 * Writes message fragments as SSL2 records, without a content type.
	 * The MAC is computed over the payload followed by the 32 bit
	 * sequence number and is written ahead of the payload.
     */
	void writeSsl2Record(byte[] buf, int offset, int length) throws IOException {

        Mac mac = cipherState.getMac();
		Cipher cipher = cipherState.getCipher();
		mac.reset();                                 // prime the mac
    	mac.update(buf, offset, length);   	         // mac the payload
        mac.update(cipherState.getTruncatedSequenceBytes()); // mac the sequence number
        byte[] result = mac.doFinal();                      // read the result value
    	// The header carries totalsize, the plaintext mac plus payload length.
    	int totalsize = (length + result.length);   // mac + payload
    	ByteArrayOutputStream baos = new ByteArrayOutputStream(length + result.length);
        // The mac is encrypted and placed ahead of the payload, where readRecord's SSL2 branch
        // expects it.
        byte[] encrypted = cipher.doFinal(result, 0, result.length);
        baos.write(encrypted);							// encrypt mac first
        encrypted = cipher.doFinal(buf, offset, length);							   // encrypt payload second
    	baos.write(encrypted);

        // total record length must fit the 15 bit length of the 2 byte header, otherwise an error is reported
        if(baos.size() > 32767) {
			connection.getHandshake().failProtocol(Resources.getMessage("244") +
					Resources.getMessage("246"));
    	}
    	// The 0x8000 bit marks a 2-byte SSL2 header, e.g. totalsize 300 gives 81 2C.
    	pending.write( RecordCodec.encodeUint16(0x8000 | totalsize) );
    	baos.writeTo(pending);
        cipherState.advanceSequence(); // advance only if record made it to the pending buffer

	}

	
    ////////////////
	// PUBLIC API //
	////////////////
	
	/**
	 * Passes the given alert to the connection for processing.
     * @param alert the alert to process
     * @throws IOException
	 */
	public void sendAlert(Alert alert) throws IOException {
        connection.sendAlert(alert);
	}
	
	/**
	 * Writes any buffered output to the underlying OutputStream out.
     * @throws IOException
	 */
	public void flush() throws IOException {
	    try {

			// Once closed, nothing is written and out.flush is not called either.
			if(!closed) {
				if (pending.size() > 0) {
					pending.writeTo(out);    // write all buffered data to out 
					// Resetting after the write sends each record to out only once.
					pending.reset();         // flush what is written
				}
				out.flush();
			}

		} catch(IOException e) {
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

	}

    /**
     * Returns the current state, including the cipher and mac in effect,
     * for this recordoutputstream.
     */
    public CipherState getCipherState() {
        return cipherState;
    }

    /**
     * Gets the maximum fragment length currently in use for writing.
     * Defaults to 16384 bytes.
     */
    public int getMaxFragmentLength() {
        return maxFragmentLength;
    }

    /**
     * Sets the CipherState object managing next outgoing message.
     */
    public void setCipherState(CipherState state) {
        this.cipherState = state;
    }

    /**
     * Sets the maximum fragment length currently in use for writing.
     */
    public void setMaxFragmentLength(int maxFragmentLength) {
        // The value must be positive. With 0, writeFragments never reduces the remaining length.
        this.maxFragmentLength = maxFragmentLength;
    }

    /**
     * Writes the single byte given.
     */
	public void write(int b) throws IOException {
		// Only the low 8 bits of b are written, as a one-byte application data record that is
		// flushed at once.
		write(new byte[] { (byte)b });
	}

	public void writeMessage(RecordMessage msg) throws IOException {
        // Unlike write, this neither starts the handshake nor flushes. The record waits in pending
        // until flush.
        if(closed) {
            throw new IOException(Resources.getMessage("148")); // stream already closed
        }
        this.fragmenter.writeMessage(msg);		
	}

    /** 
     * Writes all bytes of <code>b</code> to the underlying OutputStream.
     */
	public void write(byte[] b) throws IOException {
		write(b, 0, b.length);
	}
	
    /**
     * Writes <code>len</code> bytes to the underlying OutputStream, starting
     * from the specified offset.
     * @param b buffer to write to the stream
     * @param off offset within the buffer to start writing from
     * @param len length of bytes to write from the buffer
     * @throws IOException
     */
	public void write(byte[] b, int off, int len) throws IOException {

		if(closed) {
			throw new IOException(Resources.getMessage("148")); // stream already closed
		}

		// complete the handshake if not completed.
        if (!connection.isHandshakeComplete()) {
            // The handshake runs before the zero-length check, so even an empty write can start
            // it.
            connection.completeHandshake();
        }

			if(len == 0) {
				return; // nothing to write
			}
					
			this.fragmenter.writeFragments(b, off, len);

		    // Every write is flushed, so each call reaches out as soon as it is encoded.
		    flush();    // stream encoded APP DATA messages immediately
	}
}
