/*
 * Represents a client hello in SSL v2 layout: a protocol version, candidate cipher suites, raw
 * session id bytes and challenge bytes. One constructor takes these values for sending. The other
 * parses them from a stream and keeps only the suites found in the caller's vector. encodeBody
 * writes the fields in the order that constructor reads them. toClientHello turns a parsed message
 * into a ClientHello whose random is the challenge fitted to 32 bytes.
 */
package com.zalmerix.tls.handshake;

import com.zalmerix.tls.keys.CipherSuiteRegistry;
import com.zalmerix.tls.keys.SessionParams;
import com.zalmerix.tls.record.RecordCodec;
import com.zalmerix.tls.session.CipherSuite;
import com.zalmerix.tls.session.CipherSuites;
import com.zalmerix.tls.session.SessionId;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.Vector;

/**
 * ClientHello in SSL v2 format
 *
 */
final class ClientHelloMessage
    extends HandshakeMessage
{
    private byte [] sessionId;
    private SessionParams [] cipherSuites;
    private byte [] challengeData;
    /**
     * Protocol version; equality with SSL2_VERSION decides whether suites travel as raw three-byte
     * codes or are read and written through the registry.
     */
    private CipherSuite version;

    /**
     * Create a new ClientHello Message
     */
    ClientHelloMessage(SessionId sessionId_, SessionParams [] cipherSuites_, CipherSuite version_, byte [] challenge_)
    {
        this.sessionId = sessionId_.getData();
        this.cipherSuites = cipherSuites_;
        this.version = version_;
        this.challengeData = challenge_;
    }

    /**
     * Create a new ClientHello Message to read from a stream.
     * Only cipher suites contained in <code>cipherSuites_</code> are kept.
     * @param is_ <code>InputStream</code> that contains all the messages.
     */
    ClientHelloMessage(InputStream is_, Vector  cipherSuites_) throws IOException, IllegalArgumentException
    {
        this.version = new CipherSuite(is_);
        // The three uint16 fields give, in order, the byte length of the cipher list, the session
        // id length and the challenge length; the bytes themselves follow only after all three.
        int msgLen = RecordCodec.readUint16( is_ );
        int sessionIdLen = RecordCodec.readUint16( is_ );
        int challengeLen = RecordCodec.readUint16( is_ );

        //Cipher Suite Reading
        int numSuites = msgLen / 3 ;
        // Each entry is counted as three bytes, so a 9-byte list gives 3 iterations.
        Vector cSuites = new Vector(numSuites);
        SessionParams currSuite;

        for(int i = 0 ; i < numSuites; i++)
        {
            try
            {
                // For SSL v2 the three bytes are assembled big-endian and mapped through
                // fromWireCode, so an unmapped triple becomes id 0 before the lookup; other
                // versions let the registry read the entry itself.
                if(version.equals(CipherSuites.SSL2_VERSION))
                    currSuite=
                    CipherSuiteRegistry.findById(CipherSuiteCodes.fromWireCode
                    ((( is_.read() << 16 ) | (is_.read() << 8)) | (is_.read())));
                else
                    currSuite =
                    CipherSuiteRegistry.readCipherSuite(is_, CipherSuites.SSL2_VERSION);

                // Suites absent from the caller's vector are dropped, as are those the registry
                // rejects with NoSuchAlgorithmException, so the kept array may be shorter than
                // numSuites or empty.
                if(cipherSuites_.contains(currSuite))
                    cSuites.addElement(currSuite);
            }
            catch(NoSuchAlgorithmException nsae)
            {
            }
        }
        cipherSuites =  new SessionParams[cSuites.size()];
        cSuites.copyInto(cipherSuites);
        // Session id and challenge are read only after every cipher entry, matching their position
        // on the wire.
        sessionId = new byte[sessionIdLen];
        RecordCodec.readFully(sessionId, is_);
        challengeData = new byte[challengeLen];
        RecordCodec.readFully(challengeData, is_);
    }


    /**
     * Convert the SSL2ClientHello Message to a ClientHello message
     * @return ClientHello message
     */
    ClientHello toClientHello() throws IOException
    {
        //make room for padding
        ByteArrayOutputStream os = new ByteArrayOutputStream(32);
        // The random must be 32 bytes: a shorter challenge is left-padded with zeros, e.g. 16
        // bytes become 16 zeros followed by the 16 challenge bytes.
        if(challengeData.length <= 32)
        {
            for (int i = 0; i < 32 - challengeData.length; i++)
                os.write(0);
            os.write(challengeData);
        }
        else
        {
            // A longer challenge keeps only its last 32 bytes; for a 40-byte challenge i runs from
            // 8 to 39.
            for(int i = (challengeData.length  - (32)); i < challengeData.length ; i++)
            {
                os.write(challengeData[i]);
            }
        }

        ClientRandom random = new ClientRandom(os.toByteArray());
        os.reset();

        SessionId sid = new SessionId(sessionId);

		return new ClientHello(sid, cipherSuites, version, random);

    }

    /**
     * Access the challenge data
     * @return challenge data
     */
    byte[] getChallenge()
    {
        return challengeData;
    }

    /**
     * Access the cipher suite array
     * @return cipher suite array
     */
    SessionParams[] getCipherSuites()
    {
        return cipherSuites;
    }

    /**
     * Get field contentType of the (fixed part of that Message record
     */
    public int getContentType()
    {
        return 0;
    }

    /**
     * Get the object's type
     * @return object's type
     */
    int getType()
    {
        return HandshakeConstants.CLIENT_HELLO;
    }

    /**
     * Access the version
     * @return version
     */
    CipherSuite getProtocolVersion()
    {
        return version;
    }

    /**
     * Access the Session Id
     * @return Session Id
     */
    byte[] getSessionId()
    {
        return sessionId;
    }

    /** Encodes the body into bytes */
    void encodeBody()
    {
        initWithHeader1(128);
        try
            {
                // Cipher entries go into a separate buffer first because their total length has to
                // be written before them.
                ByteArrayOutputStream order = new ByteArrayOutputStream();
                for(int i=0 ;i < cipherSuites.length ; i++)
                {
                    int id = (cipherSuites[i].getId());
                    // For versions other than SSL v2 the id's low three bytes are written first,
                    // since write keeps only the low 8 bits of each shifted value; ids 3 and 4
                    // then get their SSL v2 kind triple whatever the version.
                    if(!(version.equals(CipherSuites.SSL2_VERSION)))
                    {
                        order.write(( id >> 16));
                        order.write(( id >> 8 ));
                        order.write( id );
                    }
                    // SSL v2 cipher kind
                    switch(id)
                    {
                        case 3  :
                            order.write(2);
                        order.write(0);
                        order.write(128);
                        break;
                        case 4 :
                            order.write(1);
                        order.write(0);
                        order.write(128);
                        break;
                    }

                }
                // Layout: version, three uint16 lengths (cipher bytes, session id, challenge),
                // then the three byte blocks in that same order.
                body.write(version.toWireBytes());
                RecordCodec.writeUint16(order.size(),body);
                RecordCodec.writeUint16(sessionId.length,body);
                RecordCodec.writeUint16(challengeData.length,body);
                body.write(order.toByteArray());
                body.write(sessionId);
                body.write(challengeData);
            }
        catch (IOException e){}
    }

}
