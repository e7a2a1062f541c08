/*
 * Runs the client side of the handshake once the server's earlier messages are in, using the key
 * and premaster secret given at construction. A CertificateRequest stores the requested
 * certificate types and principals on the shared HandshakeHandler, unless the key-exchange type
 * refuses it. On ServerHelloDone it sends, in order: the certificate or an SSL 3.0 warning, the
 * matching key-exchange message, an optional CertificateVerify, ChangeCipherSpec and Finished. It
 * then flushes and moves to FinishedState. HelloRequest is ignored, and any other message draws a
 * fatal unexpected_message alert.
 */
package com.zalmerix.tls.handshake;

import com.zalmerix.tls.keys.CipherKeyGen;
import com.zalmerix.tls.provider.Cipher;
import com.zalmerix.tls.provider.keys.DHPublicKey;
import com.zalmerix.tls.provider.keys.ECPublicKeyImpl;
import com.zalmerix.tls.alert.Alert;
import com.zalmerix.tls.session.CipherSuite;
import com.zalmerix.tls.session.CipherSuites;
import com.zalmerix.tls.session.TLSConfiguration;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

public final class ClientHandshakeState extends HandshakeState implements CipherKeyGen
{

	/**
	 * Key-exchange types 6 to 8 use this as an RSA public key; the DH and EC branches cast it to
	 * the client's own public key, so its class must match the branch taken.
	 */
	private Key key;
	/**
	 * Only the RSA path sends this secret, encrypted under key.
	 */
	private byte[] premaster;

	public ClientHandshakeState(HandshakeHandler context, Key key, byte[] premaster)
	{
		super(context);
		this.key = key;
		this.premaster = premaster;
	}

	void handleMessage(HandshakeMessage msg) throws IOException, NoSuchAlgorithmException, InvalidKeyException
	{
    switch (msg.getType()) {
      case HandshakeConstants.HELLO_REQUEST:
        break;
      case HandshakeConstants.CERTIFICATE_REQUEST:
        if (context.isDebugFlagSet()) {
          System.out.println("CERTIFICATE_REQUEST " + '\n' + "End.");
        }

        int kt = context.getCipherSuite().getKeyExchangeType();
        // Under key-exchange types 1 and 9 a certificate request ends the handshake with a fatal
        // alert.
        if (kt == 1 || kt == 9)
        {
          context.alertWith(Alert.LEVEL_FATAL, Alert.UNEXPECTED_MESSAGE);
        }
        else
        {
          CertificateRequestMessage request = (CertificateRequestMessage) msg;
          context.setRequestedCertificateTypes(request.getCertificateTypes());
          context.setPeerPrincipals(request.getPrincipals());
        }
        break;
      case HandshakeConstants.SERVER_HELLO_DONE:
        // Send the finished message
        if (context.isDebugFlagSet()) {
          System.out.println("SERVER_HELLO_DONE " + '\n' + "End.");
          System.out.print('\n' + "Type: CLIENT_KEY_EXCHANGE ");
        }
        // Send the Certificate and Client Key Exchange handshake messages
        if (context.getRequestedCertificateTypes() != null) {
          // prepare and send a CertificateMessage as a response to a CertificateRequestMessage
          CertificateRequestMessage.prepare(context);
          CipherSuite version = context.getNegotiatedVersion();
          // when server request certificate, and we don't send any certificate, we can send an alert if needed.
          if (context.getLocalCertificates() == null && version.equals(CipherSuites.SSL3_VERSION))
          {
            // 41 is the no_certificate description that AlertHandler reacts to. In other cases a
            // null chain goes out as an empty CertificateMessage instead.
            context.alertWith(Alert.LEVEL_WARNING, 41);
          }
          else
          {
            CertificateMessage cert = new CertificateMessage(context.getLocalCertificates());
            context.sendMessage(cert);
          }
        }

        // Read again because this case runs without the CERTIFICATE_REQUEST branch having set kt.
        kt = context.getCipherSuite().getKeyExchangeType();

        if (kt == 6 || kt == 7 || kt == 8)
        {
          // encrypt premaster and send ClientKeyExchangeMessage
          Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
          cipher.init(Cipher.ENCRYPT_MODE, key, TLSConfiguration.getRandom());

          // Here the cipher adds the PKCS#1 padding itself, unlike the raw RSA in
          // CertificateVerifyMessage.
          byte[] encryptedPreMaster = cipher.doFinal(premaster);

          EncryptedPreMasterMessage preMaster = new EncryptedPreMasterMessage(encryptedPreMaster, context.getNegotiatedVersion());
          context.sendMessage(preMaster);
        }
        else if (kt == 1 || kt == 9
          || kt == 2 || kt == 3
          || kt == 10 || kt == 11
          || kt == 4)
        {
          // send DhPublicValueMessage
          DhPublicValueMessage dhPub = new DhPublicValueMessage(((DHPublicKey) key).getPublicValue());
          context.sendMessage(dhPub);
        }
        else if (kt == 5 || kt == 12)
        {
          context.sendMessage(new EcPublicKeyMessage((ECPublicKeyImpl) key));
        }
        else
        {
          context.sendHandshakeFailure();
        }

        // send a CertificateVerifyMessage
        if (context.getLocalCertificates() != null) {
          CertificateVerifyMessage certVerify = new CertificateVerifyMessage(context);
          context.sendMessage(certVerify);
        }

        context.sendChangeCipherSpec();

        FinishedMessage finished = new FinishedMessage(context.computeVerifyData(true));

        if (context.isDebugFlagSet()) {
          System.out.print("Type: FINISHED ");
        }

        context.sendMessage(finished);
        context.flushOutput();
        // FinishedState then waits for the server's Finished.
        context.setHandler(new FinishedState(context));

        break;
      default:
        context.alertWith(Alert.LEVEL_FATAL, Alert.UNEXPECTED_MESSAGE);
        break;
    }
  }

}
