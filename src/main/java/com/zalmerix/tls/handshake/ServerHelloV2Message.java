/*
 * Models the SSL v2 SERVER-HELLO, either built from values to send or parsed from a stream, and
 * encodes it. The layout is one byte each for the session-id-hit flag and the certificate type,
 * two version bytes, then three 16-bit lengths for certificate, cipher kinds and connection id,
 * followed by those three fields in that order. The reading constructor and encodeBody follow this
 * same layout. While reading, each 3-byte cipher kind is mapped to a suite and kept only if the
 * registry has it and the caller allows it.
 */
package com.zalmerix.tls.handshake;

import com.zalmerix.security.cert.internal.x509.X509CertImpl;
import com.zalmerix.tls.keys.CipherSuiteRegistry;
import com.zalmerix.tls.keys.SessionParams;
import com.zalmerix.tls.record.RecordCodec;

import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Vector;

/**
 * SERVER-HELLO in SSL v2 format
 *
 */
final class ServerHelloV2Message
    extends HandshakeMessage
{
    private int sessionIdHit;
    private int certificateType;
    private X509Certificate certificate;
    private SessionParams [] cipherSuites;
    private byte [] connectionId;

    /**
     * Create a new SERVER-HELLO message
     * @param connectionId_ the connection id (the server's random)
     * @param sessionIdHit_ 1 if the session is resumed, otherwise 0
     * @param cipherSuites_ the cipher suites, null on a hit
     * @param certificate_ the server certificate, null on a hit
     */
    ServerHelloV2Message(byte [] connectionId_, int sessionIdHit_, SessionParams [] cipherSuites_, X509Certificate certificate_)
    {
        this.connectionId = connectionId_;
        this.sessionIdHit = sessionIdHit_;
        this.cipherSuites = cipherSuites_;
        this.certificate = certificate_;
        // Type 1 when a certificate is given, 0 otherwise; the reader keeps whatever type was
        // sent.
        this.certificateType = (certificate_ == null ? 0 : 1);
    }

    /**
     * Read a SERVER-HELLO message from a stream, after its type byte.
     * Only cipher suites contained in <code>allowedSuites_</code> are kept.
     */
    ServerHelloV2Message(InputStream is_, Vector allowedSuites_) throws IOException
    {
        sessionIdHit = RecordCodec.readUint8(is_);
        certificateType = RecordCodec.readUint8(is_);
        // The two version bytes are consumed but not kept.
        RecordCodec.readUint16(is_); // server version
        int certLen = RecordCodec.readUint16(is_);
        int specsLen = RecordCodec.readUint16(is_);
        int connIdLen = RecordCodec.readUint16(is_);

        // Read before the length test so the stream advances by certLen; with certLen 0 the
        // certificate stays null.
        byte [] cert = RecordCodec.readFully(is_, certLen);
        if (certLen > 0) {
            try {
                certificate = new X509CertImpl(cert);
            } catch (CertificateException e) {
                throw new IOException(e.getMessage());
            }
        }

        Vector cSuites = new Vector();
        // Each kind takes 3 bytes, e.g. specsLen 9 gives three kinds.
        for (int i = 0; i < specsLen / 3; i++) {
            try {
                // The 3 bytes are read before the lookup, so a kind that findById rejects is
                // skipped without losing stream position; Vector.contains calls suite.equals,
                // which matches allowed SessionParams by id and allowed Strings by name in any
                // case.
                SessionParams suite = CipherSuiteRegistry.findById(CipherSuiteCodes.fromWireCode(RecordCodec.readUint24(is_)));
                if (allowedSuites_.contains(suite))
                    cSuites.addElement(suite);
            } catch (NoSuchAlgorithmException nsae) {
            }
        }
        // The kept suites stay in the order they were sent.
        cipherSuites = new SessionParams[cSuites.size()];
        cSuites.copyInto(cipherSuites);

        connectionId = RecordCodec.readFully(is_, connIdLen);
    }

    byte[] getRandomBytes()
    {
        return connectionId;
    }

    int getSessionIdHit()
    {
        return sessionIdHit;
    }

    SessionParams[] getCipherSuites()
    {
        return cipherSuites;
    }

    int getCertificateType()
    {
        return certificateType;
    }

    X509Certificate getCertificate()
    {
        return certificate;
    }

    public int getContentType()
    {
        return 0;
    }

    int getType()
    {
        return HandshakeConstants.SSL_MT_SERVER_HELLO;
    }

    /** Encodes the body into bytes */
    void encodeBody()
    {
        initWithHeader1(1024);
        try
            {
                byte [] cert = (certificate == null ? new byte[0] : certificate.getEncoded());
                // Null suites, as on a session hit, encode as zero kinds.
                int numSuites = (cipherSuites == null ? 0 : cipherSuites.length);
                body.write(sessionIdHit);
                body.write(certificateType);
                // Version sent as bytes 0 and 2; the reader discards it.
                body.write(0);
                body.write(2);
                RecordCodec.writeUint16(cert.length, body);
                // 3 bytes per kind, e.g. 2 suites give 6.
                RecordCodec.writeUint16(3 * numSuites, body);
                RecordCodec.writeUint16(connectionId.length, body);
                body.write(cert);
                for (int i = 0; i < numSuites; i++)
                    RecordCodec.writeUint24(CipherSuiteCodes.toWireCode(cipherSuites[i].getId()), body);
                body.write(connectionId);
            }
        catch (IOException e) {}
        catch (CertificateException e) {}
    }

}
