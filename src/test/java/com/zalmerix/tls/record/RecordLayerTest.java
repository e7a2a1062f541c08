/*
 * Drives the record layer end to end. A writer connection protects application data into a byte
 * array, and a reader connection decrypts it back, using keys derived from a fixed master secret
 * and randoms. connection() skips the handshake by marking it complete and installs one
 * direction's cipher state from a TlsKeyBlock. The tests cover fragmenting at the buffer size, end
 * of stream and truncation, a corrupted MAC and the alert it causes, an unprotected full-size SSL
 * 2 record, and RecordCodec's number reading.
 */
package com.zalmerix.tls.record;

import com.zalmerix.net.ssl.SSLProtocolException;
import com.zalmerix.tls.keys.CipherSuiteConstants;
import com.zalmerix.tls.keys.SessionParams;
import com.zalmerix.tls.keys.TlsKeyBlock;
import com.zalmerix.tls.session.TLSConfiguration;
import com.zalmerix.tls.session.TlsConnection;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class RecordLayerTest {

    /**
     * 48-byte master secret and 32-byte client and server randoms, each filled with its own byte,
     * so writer and reader derive identical keys.
     */
    private static final byte[] MASTER = new byte[48], CR = new byte[32], SR = new byte[32];

    static {
        Arrays.fill(MASTER, (byte) 1);
        Arrays.fill(CR, (byte) 2);
        Arrays.fill(SR, (byte) 3);
    }

    /**
     * A connection over the streams with its handshake done; the writer gets the client's
     * write state of the suite, the reader the server's read state.
     */
    private static TlsConnection connection(String version, SessionParams suite, boolean writer,
            InputStream in, OutputStream out, int fragmentLength) throws Exception {
        TLSConfiguration conf = new TLSConfiguration();
        conf.setProtocolVersion(version);
        conf.setBufferSize(fragmentLength);
        TlsConnection c = (TlsConnection) conf.createClientConnection(in, out, "peer");
        // Marking the handshake done lets application data flow with no handshake messages on the
        // streams.
        c.setHandshakeComplete(true);
        // A null suite installs no cipher state, so records go out and come in unprotected.
        if (suite != null) {
            // writer true takes the client's write keys; writer false takes the server's read
            // keys, which must match them.
            TlsKeyBlock keys = new TlsKeyBlock(suite, MASTER, CR, SR, c.getVersion(), writer);
            if (writer) {
                c.getRecordOutput().setCipherState(new CipherState(keys.createWriteCipher(), keys.createWriteMac()));
            } else {
                c.getRecordInput().setCipherState(new CipherState(keys.createReadCipher(), keys.createReadMac()));
            }
        }
        return c;
    }

    private static byte[] data(int len) {
        byte[] b = new byte[len];
        for (int i = 0; i < len; i++) {
            // i * 31 cast to byte gives a varying pattern, so misplaced or dropped bytes change
            // the comparison.
            b[i] = (byte) (i * 31);
        }
        return b;
    }

    @Test
    void desShaRecordsAreFragmentedAndReadBackUntilEndOfStream() throws Exception {
        ByteArrayOutputStream pipe = new ByteArrayOutputStream();
        TlsConnection writer = connection("TLS1-ONLY", CipherSuiteConstants.RSA_WITH_DES_CBC_SHA, true,
                new ByteArrayInputStream(new byte[0]), pipe, 1000);
        byte[] sent = data(2500);
        writer.getOutputStream().write(sent);

        byte[] wire = pipe.toByteArray();
        int records = 0;
        // Walks record headers: type 23 is application data and 3, 1 is TLS 1.0; each record spans
        // its 5-byte header plus the big-endian length in bytes 3 and 4.
        for (int off = 0; off < wire.length; records++) {
            assertArrayEquals(new byte[] {23, 3, 1}, Arrays.copyOfRange(wire, off, off + 3));
            off += 5 + ((wire[off + 3] & 0xFF) << 8 | (wire[off + 4] & 0xFF));
        }
        // 2500 bytes at a 1000-byte fragment size give records of 1000, 1000 and 500 plaintext
        // bytes.
        assertEquals(3, records);

        TlsConnection reader = connection("TLS1-ONLY", CipherSuiteConstants.RSA_WITH_DES_CBC_SHA, false,
                new ByteArrayInputStream(wire), new ByteArrayOutputStream(), 1000);
        byte[] received = new byte[2500];
        new DataInputStream(reader.getInputStream()).readFully(received);
        assertArrayEquals(sent, received);
        // After the last record, the end of the input reads as -1.
        assertEquals(-1, reader.getInputStream().read());

        // the stream ends inside the last record
        TlsConnection truncated = connection("TLS1-ONLY", CipherSuiteConstants.RSA_WITH_DES_CBC_SHA, false,
                new ByteArrayInputStream(wire, 0, wire.length - 1), new ByteArrayOutputStream(), 1000);
        DataInputStream in = new DataInputStream(truncated.getInputStream());
        // The first 2000 bytes come from the two intact records; the third lacks its last byte, so
        // the next read throws EOFException instead of returning -1.
        in.readFully(new byte[2000]);
        assertThrows(EOFException.class, () -> in.read());
    }

    @Test
    void rc4Md5RecordWithFlippedMacByteEndsInBadRecordMac() throws Exception {
        ByteArrayOutputStream pipe = new ByteArrayOutputStream();
        TlsConnection writer = connection("SSL3-ONLY", CipherSuiteConstants.RSA_WITH_RC4_128_MD5, true,
                new ByteArrayInputStream(new byte[0]), pipe, 16384);
        writer.getOutputStream().write("hello".getBytes());
        writer.getOutputStream().write("world".getBytes());
        byte[] wire = pipe.toByteArray();
        wire[wire.length - 1] ^= 1;  // last byte of the second record's MAC

        ByteArrayOutputStream alerts = new ByteArrayOutputStream();
        TlsConnection reader = connection("SSL3-ONLY", CipherSuiteConstants.RSA_WITH_RC4_128_MD5, false,
                new ByteArrayInputStream(wire), alerts, 16384);
        byte[] first = new byte[5];
        new DataInputStream(reader.getInputStream()).readFully(first);
        assertEquals("hello", new String(first));
        // The first record still decrypts; the second fails its MAC check, so the next read
        // throws.
        assertThrows(SSLProtocolException.class, () -> reader.getInputStream().read());
        // fatal (2) bad_record_mac (20) alert record, sent before keys are active on the reader's side
        assertArrayEquals(new byte[] {21, 3, 0, 0, 2, 2, 20}, alerts.toByteArray());
    }

    @Test
    void fullSizeSsl2RecordIsWritten() throws Exception {
        ByteArrayOutputStream pipe = new ByteArrayOutputStream();
        // No suite, so the 16384-byte write goes out unprotected in SSL 2 framing and must read
        // back whole.
        TlsConnection writer = connection("SSL2", null, true, new ByteArrayInputStream(new byte[0]), pipe, 16384);
        byte[] sent = data(16384);
        writer.getOutputStream().write(sent);

        TlsConnection reader = connection("SSL2", null, false,
                new ByteArrayInputStream(pipe.toByteArray()), new ByteArrayOutputStream(), 16384);
        byte[] received = new byte[16384];
        new DataInputStream(reader.getInputStream()).readFully(received);
        assertArrayEquals(sent, received);
    }

    @Test
    void codecReadsUnsignedNumbersAndOnlyTheLengthAsked() throws Exception {
        // Bytes 0x80, 0xFF and 0x81 are negative as Java bytes; reading them signed would spread 1
        // bits into the higher bytes.
        assertEquals(0x7F80FF81, RecordCodec.decodeUint32(new byte[] {0x7F, (byte) 0x80, (byte) 0xFF, (byte) 0x81}));
        ByteArrayInputStream in = new ByteArrayInputStream(new byte[] {0, 0, 0, 1, (byte) 0x80, 0, 0, 0, 9, 8, 7});
        // Eight bytes 00 00 00 01 80 00 00 00, read big-endian, give 0x0000000180000000.
        assertEquals(0x0000000180000000L, RecordCodec.readUint64(in));
        // Reads 2 bytes (9 and 8) into the 3-byte array, so the next byte left is 7.
        RecordCodec.readFully(new byte[3], 2, in);
        assertEquals(7, in.read());
    }
}
