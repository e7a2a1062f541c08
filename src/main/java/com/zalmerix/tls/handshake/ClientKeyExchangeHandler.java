package com.zalmerix.tls.handshake;

import com.zalmerix.locale.Resources;
import com.zalmerix.tls.alert.Alert;
import com.zalmerix.tls.keys.CipherKeyGen;
import com.zalmerix.tls.keys.CipherSuiteRegistry;
import com.zalmerix.tls.keys.SessionParams;
import com.zalmerix.tls.session.SessionId;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;

/**
 * SSL v2 server state that handles the client's CLIENT-MASTER-KEY and
 * CLIENT-FINISHED messages.
 * <UL><LI>On CLIENT-MASTER-KEY, looks up the chosen cipher suite, decrypts the
 * master key with the server's private key and initializes the cipher keys.
 * If either step fails, an error message is sent to the client.</LI>
 * <LI>On CLIENT-FINISHED, checks the received data against the server random,
 * sends the challenge data and the server's finished message, and marks the
 * handshake as complete.</LI></UL>
 *
 */

public final class ClientKeyExchangeHandler
    extends HandshakeState implements CipherKeyGen
{

    private PrivateKey privateKey;

    ClientKeyExchangeHandler(HandshakeHandler ctx_)
    {
        super(ctx_);
    }

    ClientKeyExchangeHandler(HandshakeHandler ctx_, PrivateKey key_)
    {
        super(ctx_);
        privateKey = key_;
    }

    /**
     * Handle the next handshake message
     * @param message_ The HandshakeMessage to handle
     * @exception java.io.IOException An IOException occurred.
     */
    void handleMessage(HandshakeMessage message_) throws IOException
    {
        SessionParams cipherSuite;
        int cipherSuiteCode;

        switch(message_.getType())
        {
            // The suite is looked up first and the master key decrypted second. The context's
            // suite and cipher keys are set only after both succeed, so a failure leaves the
            // context unchanged.
            case HandshakeConstants.SSL_MT_CLIENT_MASTER_KEY:
                if(context.isDebugFlagSet())
                    System.out.println("SSL_MT_CLIENT_MASTER_KEY\nEnd");

                ClientKeyExchangeMessage clientKeyExchMsg = (ClientKeyExchangeMessage)message_;
                cipherSuiteCode = clientKeyExchMsg.getCipherCode();

                try
                {
                    cipherSuite = CipherSuiteRegistry.findById(cipherSuiteCode);
                }
                catch(NoSuchAlgorithmException e_)
                {
                    sendErrorAlert();
                    return;
                }
                try{
                    clientKeyExchMsg.decryptMasterKey((HandshakeHandler)context, privateKey);
                }
                catch (InvalidKeyException e_)
                    {
                        sendErrorAlert();
                        return;
                }

                context.setCipherSuite(cipherSuite);
                context.initCipherKeys();

            break;

            // The client must echo the server random exactly. The length is checked first so that
            // the byte loop cannot index past the shorter array.
            case HandshakeConstants.SSL_MT_CLIENT_FINISHED:

                if(context.isDebugFlagSet())
                    System.out.println("SSL_MT_CLIENT_FINISHED\nEnd.");

                    byte [] verifyData = ((FinishedMessage2)message_).getVerifyData();
                    byte [] serverRandom = context.getServerRandom();
                    if( verifyData.length != serverRandom.length )
                    {
                        context.failProtocol((Resources.getMessage("49")));
                        return;
                    }

                    for(int i = 0 ; i < serverRandom.length ; i++)
                    {
                        if(serverRandom[i] != verifyData[i]){
                            context.failProtocol((Resources.getMessage("49")));
                            return;
                        }
                    }



                    // The challenge sent back is the last getBlockSize() bytes of the client
                    // random. That random must be at least that long, or arraycopy throws
                    // IndexOutOfBoundsException.
                    int tempLen = context.getBlockSize() ;
                    byte [] challenge = new byte[tempLen];
                    byte [] clientRandom = context.getClientRandom();
                    System.arraycopy(clientRandom,clientRandom.length-tempLen,challenge,0,tempLen);
                    DataMessage dataMessage = new DataMessage(challenge);
                    context.sendMessage(dataMessage);
                    context.flushOutput();

                    SessionId keyMaterial = context.getSessionId();
                    // Direction 0 makes this the server's finished message. It carries the session
                    // id bytes.
                    FinishedMessage2 finishMessage = new FinishedMessage2(0 , keyMaterial.getData());
                    context.sendMessage(finishMessage);
                    context.flushOutput();

                    //Handshake complete.
                    context.finishHandshake();
                    context.setHandler(new ServerHandshake(context));
            break;

            // Any message other than CLIENT-MASTER-KEY or CLIENT-FINISHED fails the protocol.
            default:
            context.failProtocol((Resources.getMessage("137")));
        }

    }

    /**
     * Sends an error message with value 1 and flushes it before the fatal alert, so the peer
     * receives the error first.
     */
    private void sendErrorAlert() throws IOException
    {
        IntValueMessage intMessage = new IntValueMessage(1);
        context.sendMessage(intMessage);
        context.flushOutput();
        context.maybeSendAlert(Alert.LEVEL_FATAL, 1);
            return;
    }

}
