package com.zalmerix.tls.handshake;

import com.zalmerix.tls.provider.Cipher;
import com.zalmerix.tls.record.RecordCodec;
import com.zalmerix.tls.session.TLSConfiguration;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * CLIENT-MASTER-KEY in SSL v2 format: the cipher kind and the master key,
 * its secret part encrypted with the server's RSA key.
 *
 */
final class ClientKeyExchangeMessage
    extends HandshakeMessage
{
    private int cipherKind;
    private byte [] clearKey;
    private byte [] encryptedKey;
    private byte [] keyArg;

    /**
     * Read a CLIENT-MASTER-KEY message from a stream, after its type byte.
     */
    ClientKeyExchangeMessage(InputStream is_) throws IOException
    {
        // All three lengths come before any data, so the fields are read in header order and the
        // key bytes only after that.
        cipherKind = RecordCodec.readUint24(is_);
        int clearLen = RecordCodec.readUint16(is_);
        int encLen = RecordCodec.readUint16(is_);
        int keyArgLen = RecordCodec.readUint16(is_);
        // A zero length gives an empty array, so clearKey and keyArg are never null after reading.
        clearKey = RecordCodec.readFully(is_, clearLen);
        encryptedKey = RecordCodec.readFully(is_, encLen);
        keyArg = RecordCodec.readFully(is_, keyArgLen);
    }

    /**
     * Create the master key for the chosen cipher suite, encrypt its secret
     * part with the server's key and set it as the master secret.
     */
    ClientKeyExchangeMessage(HandshakeHandler ctx_, PublicKey serverKey_)
        throws IOException, NoSuchAlgorithmException
    {
        // The suite id picks the clear/secret split below; cipherKind is only the wire form of the
        // same suite.
        int id = ctx_.getCipherSuite().getId();
        cipherKind = CipherSuiteCodes.toWireCode(id);
        byte [] master = new byte[16];
        TLSConfiguration.getRandom().nextBytes(master);
        // export kind: 11 bytes in the clear, 5 secret
        int clearLen = (id == 3 ? 11 : 0);
        clearKey = new byte[clearLen];
        System.arraycopy(master, 0, clearKey, 0, clearLen);
        byte [] secret = new byte[master.length - clearLen];
        System.arraycopy(master, clearLen, secret, 0, secret.length);
        try
        {
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.ENCRYPT_MODE, serverKey_, TLSConfiguration.getRandom());
            encryptedKey = rsa.doFinal(secret);
        }
        catch (InvalidKeyException e)
        {
            // Only the message of the key error is kept; its cause is dropped.
            throw new IOException(e.getMessage());
        }
        keyArg = new byte[0];
        // The full 16 bytes, clear part included, become the master secret; the receiving side
        // rebuilds them as clearKey followed by the decrypted secret.
        ctx_.setMasterSecret(master);
    }

    /**
     * Get the cipher suite id of the cipher kind
     */
    int getCipherCode()
    {
        return CipherSuiteCodes.fromWireCode(cipherKind);
    }

    /**
     * Decrypt the secret part of the master key with the server's key and
     * set the master secret
     */
    void decryptMasterKey(HandshakeHandler ctx_, PrivateKey key_) throws InvalidKeyException
    {
        try
        {
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.DECRYPT_MODE, key_, TLSConfiguration.getRandom());
            byte [] secret = rsa.doFinal(encryptedKey);
            byte [] master = new byte[clearKey.length + secret.length];
            System.arraycopy(clearKey, 0, master, 0, clearKey.length);
            System.arraycopy(secret, 0, master, clearKey.length, secret.length);
            ctx_.setMasterSecret(master);
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new InvalidKeyException(e.getMessage());
        }
    }

    public int getContentType()
    {
        return 0;
    }

    int getType()
    {
        return HandshakeConstants.SSL_MT_CLIENT_MASTER_KEY;
    }

    /** Encodes the body into bytes */
    void encodeBody()
    {
        initWithHeader1(256);
        try
            {
                RecordCodec.writeUint24(cipherKind, body);
                RecordCodec.writeUint16(clearKey.length, body);
                RecordCodec.writeUint16(encryptedKey.length, body);
                RecordCodec.writeUint16(keyArg.length, body);
                body.write(clearKey);
                body.write(encryptedKey);
                body.write(keyArg);
            }
        catch (IOException e) {}
    }

}
