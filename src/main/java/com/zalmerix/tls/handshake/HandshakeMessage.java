package com.zalmerix.tls.handshake;

import com.zalmerix.locale.Resources;
import com.zalmerix.tls.keys.CipherKeyGen;
import com.zalmerix.tls.keys.SessionParams;
import com.zalmerix.tls.record.RecordCodec;
import com.zalmerix.tls.record.RecordMessage;
import com.zalmerix.tls.session.CipherSuite;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Base for all handshake messages. A message holds either the bytes it was parsed from or a body
 * buffer built by encodeBody. getPayload prefers the stored bytes, so a parsed message is re-sent
 * exactly as received.
 */
abstract class HandshakeMessage implements RecordMessage, CipherKeyGen
{
    /**
     * Full wire form: type byte, then the length and body. Once set, later changes to body no
     * longer affect getPayload.
     */
    private byte[] encoded = null;
    /**
     * Filled by encodeBody through initWithHeader4 or initWithHeader1. Its first 4 or 1 bytes are
     * placeholders that getPayload overwrites with the header.
     */
    protected ByteArrayOutputStream body = null;

    /**
     * Parse a handshake message from its type byte and its length-prefixed
     * body and return an object representing that message. The key type of
     * the session decides which form of a key exchange message is expected.
     *
     * @return The object representing the parsed message.
     *
     * @exception IllegalArgumentException Thrown if the type is unknown or
     *                                     does not fit the key type.
     * @exception IOException       Thrown if the end of the stream is reached
     *                              before parsing the message is complete.
     */
    static HandshakeMessage parse(InputStream is, SessionParams params, CipherSuite cs)
        throws IllegalArgumentException, IOException
    {
        HandshakeMessage msg = null;
        // InputStream.read returns -1 at end of stream rather than throwing, so a missing type
        // byte arrives here as -1.
        int type = is.read(); // read 1 byte
        // The whole body is read before dispatch. Each constructor then parses from a bounded
        // in-memory stream, not from the record stream.
        byte[] encoded = RecordCodec.readVector24(is); // body with a 24-bit length prefix
        
        ByteArrayInputStream bais = new ByteArrayInputStream(encoded);
        int keyType = params.getKeyExchangeType();

        switch (type) {
        case HandshakeConstants.HELLO_REQUEST:
            msg = new HelloRequest();
            break;
        case HandshakeConstants.CLIENT_HELLO:
            msg = new ClientHello(bais,cs);
            break;
        case HandshakeConstants.SERVER_HELLO:
            msg = new HelloMessage(bais);
            break;
        case HandshakeConstants.CERTIFICATE:
            msg = new CertificateMessage(bais);
            break;
        case HandshakeConstants.SERVER_KEY_EXCHANGE:
            // The session's key exchange type decides which form of server key exchange is parsed.
            // Types not listed are rejected.
            if (keyType == 1
                     || keyType == 9
                     || keyType == 2
                     || keyType == 3
                     || keyType == 10
                     || keyType == 11
                     || keyType == 4)
                msg = new ServerKeyExchangeMessage(bais);
            else if (keyType == 7
                     || keyType == 8)
                msg = new ServerRsaKeyExchangeMessage(bais);
            else
                throw new IllegalArgumentException(Resources.getMessage("67"));
            break;
        case HandshakeConstants.CERTIFICATE_REQUEST:
            msg = new CertificateRequestMessage(bais);
            break;
        case HandshakeConstants.SERVER_HELLO_DONE:
            msg = new ServerHelloDone();
            break;
        case HandshakeConstants.CERTIFICATE_VERIFY:
            msg = new CertificateVerifyMessage(bais);
            break;
        case HandshakeConstants.CLIENT_KEY_EXCHANGE:
            // By key exchange type, the client key exchange is a DH public value, an EC public key
            // or an encrypted pre-master secret. Any other type is rejected.
            if (keyType == 1
                     || keyType == 9
                     || keyType == 2
                     || keyType == 3
                     || keyType == 10
                     || keyType == 11
                     || keyType == 4)
                msg = new DhPublicValueMessage(bais);
            else if (keyType == 5
                     || keyType == 12)
                msg = new EcPublicKeyMessage(bais);
            else if (keyType == 6
                     || keyType == 7
                     || keyType == 8)
                msg = new EncryptedPreMasterMessage(bais, cs);
            else
                throw new IllegalArgumentException(Resources.getMessage("67"));
            break;
        case HandshakeConstants.FINISHED:
            msg = new FinishedMessage(bais, cs);
            break;
        default:
            throw new IllegalArgumentException();
        }

        // Rebuilds the wire form as the type byte, a 3-byte length and the body. A 10-byte body
        // gives 1 + 3 + 10 = 14 bytes, the capacity reserved here.
        int msgSize = encoded.length;
        ByteArrayOutputStream baos = new ByteArrayOutputStream(msgSize + 4);
        baos.write(type); // write the single type byte
        RecordCodec.writeVector24(encoded, baos); // write the body with its 24-bit length
        // Stored so that getPayload returns these bytes instead of encoding again.
        msg.encoded = baos.toByteArray();
        
        return msg;
    } // HandshakeMessage parse method

   /*
    * Parses a message whose type byte is followed directly by its body.
    * Type 7 is answered with a fixed message that keeps no encoding.
    */
    static HandshakeMessage parse(byte[] encoded, Vector v) throws IllegalArgumentException, IOException {

        HandshakeMessage msg = null;

        ByteArrayInputStream bais = new ByteArrayInputStream(encoded);
        // The stream is left positioned after the type byte for the chosen constructor.
        int type = bais.read();

        switch (type) {
            case 1:
                msg = new ClientHelloMessage(bais,v);
                break;
            case HandshakeConstants.SSL_MT_CLIENT_MASTER_KEY:
                msg = new ClientKeyExchangeMessage(bais);
                break;
            case HandshakeConstants.SSL_MT_SERVER_HELLO:
                msg = new ServerHelloV2Message(bais,v);
                break;
            case 5:
                msg = new DataMessage(bais);
                break;
            case 0:
                msg = new IntValueMessage(bais);
                break;
            case HandshakeConstants.SSL_MT_CLIENT_FINISHED:
                msg = new FinishedMessage2(1,bais);
                break;
            case HandshakeConstants.SSL_MT_SERVER_FINISHED:
                msg = new FinishedMessage2(0,bais);
                break;
            case 7:
                return new IntValueMessage(1, 2);
            default:
                throw new IllegalArgumentException();
        }

        // The caller's array, type byte included, is kept as it is, so later changes to it show in
        // getPayload.
        msg.encoded = encoded;
        return msg;

    } // HandshakeMessage parse method


    /**
     * Determine the type of the handshake message. The type of a handshake
     * message is a single byte value which is unique in each handshake 
     * message.
     *
     * @return The type of the message.
     */
    abstract int getType();


    /**
     * Get the length of the encoded message body, encoding it first if
     * needed.
     *
     * @return The number of bytes in the body buffer, including the
     *         placeholder header.
     */
    public int getLength() {
        // Encodes lazily. The size counts the 4 or 1 placeholder header bytes as well.
        if (body == null) {
            encodeBody(); // encode the message to the body buffer
        }
        return body.size();
    }


    // record content type of handshake messages
    public int getContentType() {
        return HANDSHAKE;
    }
    
    
    // this exists for subclasses use
    protected void initWithHeader4(int bodySize) {
        // Reserves 4 bytes: one type byte and a 3-byte length. ByteArrayOutputStream does not
        // really throw IOException; the catch only satisfies the signature inherited from
        // OutputStream.
        try {
            body = new ByteArrayOutputStream(bodySize + 4);
            // Reserving the header first lets getPayload patch type and length in place without
            // shifting the body.
            body.write(new byte[4]); // false header to be overwritten later...
        } catch (IOException ioe) {
            // this cannot happen
        }
    }

    // Used for messages with a single header byte
    protected void initWithHeader1(int bodySize) {
        // Single placeholder byte for messages that carry only a type byte and no length field.
        try {
            body = new ByteArrayOutputStream(bodySize + 1);
            body.write(new byte[1]); // false header to be overwritten later...
        } catch (IOException ioe) {
            // this cannot happen
        }
    }

    
    abstract void encodeBody();

    
    public byte[] getPayload() {
        // A parsed or already-built message returns its stored bytes and encodeBody is not run
        // again.
        if (encoded != null) {
            return encoded;
           }
        
        if (body == null) {
            encodeBody();
        }
        
        byte[] bb = (body == null ? null : body.toByteArray());
        // Overwrites the placeholder type byte.
        bb[0] = (byte) getType();
        
        // content type 0 means there is no length field after the type
        if (getContentType() != 0) {
            // The length leaves out the 4 header bytes. With body.size() of 14, the value 10 is
            // written into bytes 1 to 3.
            System.arraycopy(RecordCodec.encodeUint24(body.size()-4),0,bb,1,3);
        }
        
        // Cached, so later calls return the same array.
        encoded = bb;
        return bb;
    } // HandshakeMessage.getPayload

} // abstract class HandshakeMessage
