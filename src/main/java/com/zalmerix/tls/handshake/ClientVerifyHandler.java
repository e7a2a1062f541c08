package com.zalmerix.tls.handshake;

import com.zalmerix.tls.alert.Alert;
import com.zalmerix.tls.keys.CipherKeyGen;
import com.zalmerix.tls.provider.Cipher;
import com.zalmerix.tls.provider.MessageDigest;
import com.zalmerix.tls.provider.Signature;
import com.zalmerix.tls.record.RecordCodec;
import com.zalmerix.tls.session.CipherSuite;
import com.zalmerix.tls.session.TLSConfiguration;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.X509Certificate;

/**
 * Server state after the client's Certificate message. The server expects
 * a CertificateVerify or a Finished message from the client next.
 * <UL><LI>If the message is CERTIFICATE_VERIFY message <UL>
 * <LI>If no certificate was received, server responds with an unexpected
 * message alert.</LI>
 * <LI>Otherwise, sets <i>certificateVerified</i> true and verifies the
 * signature using the public key in the client's certificate (RSA, DSA or EC).
 * If the verification of the signature was unsuccessful, or the key algorithm
 * is not supported, server responds with a fatal alert.</LI></UL></LI>
 * <LI>If the message is FINISHED message <UL>
 * <LI>If a non-empty certificate was received but never verified and the
 * session is not reused, server responds with an unexpected message alert.</LI>
 * <LI>Server sends its own ChangeCipherSpec and Finished messages, flushes
 * the data and marks the handshake as complete.</LI></UL>
 * </LI><LI>Otherwise, the server responds with an unexpected message alert.</LI></UL>
 *
 */
public final class ClientVerifyHandler
    extends HandshakeState
    implements CipherKeyGen
{

    /**
     * Stores the certificate chain received from the client
     * (an array of X509Certificate).
     */
    X509Certificate[] peerCertificates = null;


    /**
    * Stores the hash of the messages till now. It is used
    * in verification process of the certificate.
    */
    MessageDigest md5Hash = null;


    /**
     * Stores the hash of the messages till now. It is used
     * in verification process of the certificate.
     */
    MessageDigest shaHash = null;


    /**
     * Stores the flag that specifies whether client
     * certificate was verified or not using
     * CERTIFICATE_VERIFY message.
     */
    boolean certificateVerified = false;


    ClientVerifyHandler(HandshakeHandler ctx_, X509Certificate[] peerCertificates,
                        MessageDigest md5Hash, MessageDigest shaHash)
    {
        super(ctx_);
        this.peerCertificates = peerCertificates;
        this.md5Hash = md5Hash;
        this.shaHash = shaHash;
    }

    /**
     * Handle the next handshake message
     * @param message_ The HandshakeMessage to handle
     * @exception java.io.IOException An IOException occurred.
     * @exception java.security.NoSuchAlgorithmException The algorithm specified was
     * not found
     * @exception java.security.InvalidKeyException
     * @exception java.security.SignatureException
     */
    void handleMessage(HandshakeMessage message_) throws IOException,
    NoSuchAlgorithmException,InvalidKeyException,SignatureException
    {

        CipherSuite compatbilityVersion = context.getNegotiatedVersion();
        byte signature [];

        switch(message_.getType())
        {
            case HandshakeConstants.CERTIFICATE_VERIFY:
                if(context.isDebugFlagSet())
                    System.out.println("CERTIFICATE_VERIFY "+'\n'+"End.");

                // This is set before the checks below, so a failed verification still counts as
                // verified when FINISHED arrives. The failure path has already sent a fatal alert.
                certificateVerified = true;

                //A certificate must have been received
                if(peerCertificates == null)
                {
                    context.alertWith(Alert.LEVEL_FATAL,Alert.UNEXPECTED_MESSAGE);
                    break;
                }
                byte[] clientMD5 = null;
                byte[] clientSHA = null;

                // Only the first certificate of the chain, the client's own, supplies the
                // verification key.
                PublicKey publicKey = peerCertificates[0].getPublicKey();

                signature = RecordCodec.readVector16(((CertificateVerifyMessage)message_).getData());


                /* Verify the signature according to the algorithm of the client's key */
                if(publicKey.getAlgorithm().equalsIgnoreCase("RSA"))
                    {
                        // Version 3.1 signs the plain running digests. Version 3.0 uses the
                        // digests computed by computeFinishedMd5 and computeFinishedSha. For any
                        // other version the hashes stay null.
                        if(
                        ( compatbilityVersion.getMajor() == 3) && (compatbilityVersion.getMinor() == 1))
                            {
                        /* Hashes of the handshake messages */
                        clientMD5 = md5Hash.digest();
                        clientSHA = shaHash.digest();
                            }
                        else if(
                        ( compatbilityVersion.getMajor() == 3) && (compatbilityVersion.getMinor() == 0))
                            {
                        clientMD5 = context.computeFinishedMd5(md5Hash);
                        clientSHA = context.computeFinishedSha(shaHash);

                            }

                        if( !verifySignature(context,publicKey,clientMD5,clientSHA, signature))
                            {
                        context.alertWith(Alert.LEVEL_FATAL,51);
                        break;
                            }
                    }
                else if(publicKey.getAlgorithm().equalsIgnoreCase("DSA"))
                    {
                        // DSA signs only the SHA hash, passed raw to "RawDSA" so that no second
                        // hash is applied.
                        if(
                        ( compatbilityVersion.getMajor() == 3) && (compatbilityVersion.getMinor() == 1))
                            {
                        clientSHA = shaHash.digest();
                            }
                        else if(
                        ( compatbilityVersion.getMajor() == 3) && (compatbilityVersion.getMinor() == 0))
                            {
                        clientSHA = context.computeFinishedSha(shaHash);
                            }
                        Signature dsa = Signature.getInstance("RawDSA");
                        dsa.initVerify(publicKey);
                        dsa.update(clientSHA);
                        boolean ok = dsa.verify(signature);
                        if(!ok)
                            {
                        context.alertWith(Alert.LEVEL_FATAL,51);
                        break;
                            }
                    }
                else if(publicKey.getAlgorithm().startsWith("EC")){
                    clientMD5 = md5Hash.digest();
                    clientSHA = shaHash.digest();
                    Signature ecc = Signature.getInstance("ECDSA");
                    ecc.initVerify(publicKey);

                    ecc.update(clientSHA);
                    boolean ok = ecc.verify(signature);
                    if(!ok) {
                        context.alertWith(Alert.LEVEL_FATAL,
                                          51);
                        break;
                    }
                   
                }
                else
                {
                    // Key algorithms other than RSA, DSA or EC are rejected with a fatal alert.
                    context.alertWith(Alert.LEVEL_FATAL,47);
                }
            break;

            /* client's Finished received */
            case HandshakeConstants.FINISHED:

                if(context.isDebugFlagSet())
                    System.out.println("FINISHED "+'\n'+"End.");

                // A FINISHED is refused only when a non-empty chain arrived, was never verified,
                // and the session is new. Resumed sessions and empty chains pass.
                if(!certificateVerified && peerCertificates != null && peerCertificates.length > 0 &&
                !context.isSessionReused())
                {
                    //Certificate received but never verified.
                    context.alertWith(Alert.LEVEL_FATAL,Alert.UNEXPECTED_MESSAGE);
                    break;
                }

                //Send ChangeCipherSpec
                context.sendChangeCipherSpec();

                //Send Finished message
                FinishedMessage finishedMsg = new FinishedMessage(context.computeVerifyData(context.isClient()));
                if(context.isDebugFlagSet())
                    System.out.print("Type: FINISHED ");

                // The ChangeCipherSpec sent above must precede this Finished message. The Finished
                // is then flushed before the handshake is marked complete.
                context.sendMessage(finishedMsg);
                context.flushOutput();

                //Handshake complete.
                context.finishHandshake();
                // The state switch happens only after finishHandshake. Any alert path above leaves
                // the state unchanged.
                context.setHandler(new ServerHandshake(context));

            break;
            default:
            context.alertWith(Alert.LEVEL_FATAL,Alert.UNEXPECTED_MESSAGE);
        }
    }


    /**
     * Verifies the signature of the given array using the public key given in the
     * <code>PublicKey</code> object.
     *
     */
    static boolean verifySignature(HandshakeHandler context, PublicKey key, byte[] signatureMD5,
                                    byte[] signatureSHA, byte[] encryptedSignature)
    throws NoSuchAlgorithmException,InvalidKeyException
    {

        /* Take the encrypted data and decrypt it. */
        Cipher rsa = Cipher.getInstance("RSA/ECB/NoPadding");
        // Raw RSA with no padding recovers the signed block. PKCS#1 padding is stripped separately
        // below.
        rsa.init(Cipher.DECRYPT_MODE,key,TLSConfiguration.getRandom());

        byte[] decrypted = rsa.update(encryptedSignature,0,
        encryptedSignature.length);
        byte[] signature = context.removePkcs1Padding(decrypted);

        // The recovered value must hold the 16-byte MD5 hash at offset 0, followed by the 20-byte
        // SHA hash at offset 16.
        if(context.rangesEqual(signature, 0, 16, signatureMD5, 0, signatureMD5.length) &&
        context.rangesEqual(signature, 16, 20, signatureSHA, 0, signatureSHA.length))
        return true;
        else
        return false;
    }


}
