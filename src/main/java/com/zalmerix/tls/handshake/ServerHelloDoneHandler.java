/*
 * Drives the client through the server's side of the handshake after ServerHello: handleMessage is
 * called once per incoming server message and keeps what earlier messages delivered in four
 * fields. A Certificate stores the leaf key. A ServerKeyExchange checks a signature over both
 * randoms and the parameters, then stores a temporary RSA key or DH parameters. A
 * CertificateRequest or ServerHelloDone turns these into a premaster secret and keys, then hands
 * over to ClientHandshakeState. The certificate key has to be stored before the ServerKeyExchange
 * signature check and before ECDH agreement, since both read certKey.
 */
package com.zalmerix.tls.handshake;

import com.zalmerix.tls.alert.Alert;
import com.zalmerix.tls.provider.KeyAgreement;
import com.zalmerix.tls.provider.KeyPairGenerator;
import com.zalmerix.tls.provider.Signature;
import com.zalmerix.tls.provider.keys.DHPublicKey;
import com.zalmerix.tls.provider.spec.DHParameterSpec;
import com.zalmerix.tls.session.CipherSuite;
import com.zalmerix.tls.session.TLSConfiguration;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.cert.X509Certificate;

/**
 * Client state after the ServerHello message. Handles the server's
 * Certificate and ServerKeyExchange messages; on CertificateRequest or
 * ServerHelloDone it creates the premaster secret and the keys and hands
 * on to ClientHandshakeState. On a resumed session it answers the server's
 * Finished with its own ChangeCipherSpec and Finished.
 *
 */
final class ServerHelloDoneHandler extends HandshakeState
{

  /**
   * Key of the first certificate in the server's chain; it verifies ServerKeyExchange signatures,
   * is the peer key for ECDH, and carries the RSA premaster when no temporary RSA key arrived.
   */
  private PublicKey certKey = null;
  /**
   * Set only by a ServerRsaKeyExchangeMessage; when non-null it is chosen over certKey for the RSA
   * premaster.
   */
  private PublicKey rsaKey = null;
  /**
   * Group parameters from a DH ServerKeyExchange; the client's own DH key pair is generated on
   * them.
   */
  private DHParameterSpec dhParams = null;
  /**
   * Its presence, not the key exchange type, selects the DH branch when the premaster is built.
   */
  private DHPublicKey serverDhKey = null;

  ServerHelloDoneHandler(HandshakeHandler context)
  {
    super(context);
  }

  void handleMessage(HandshakeMessage msg)
    throws IOException, NoSuchAlgorithmException, InvalidKeyException, SignatureException
  {
    // Key exchange type as listed in SessionParams: 2-4 DHE_DSS kinds, 5 and 12 ECDH, 6-8 RSA
    // kinds, 10 and 11 DHE_RSA, 1 and 9 anonymous DH.
    int kt = context.getCipherSuite().getKeyExchangeType();
    switch (msg.getType()) {
      case HandshakeConstants.HELLO_REQUEST:
        break;
      case HandshakeConstants.CERTIFICATE:
        X509Certificate[] chain = ((CertificateMessage) msg).getCertificateChain();
        if (!context.getHandshakeCallback().verifyPeerChain(chain, context.getCipherSuite().getName(),
            context.getNegotiatedVersion(), context.getConnection().getCertificateCallbackRef())) {
          // An empty chain gets HANDSHAKE_FAILURE and a rejected non-empty chain a different fatal
          // code; returning here leaves certKey unset.
          context.alertWith(Alert.LEVEL_FATAL, chain.length == 0 ? Alert.HANDSHAKE_FAILURE : 42);
          return;
        }
        context.getSession().setPeerCertificates(chain);
        certKey = chain[0].getPublicKey();
        break;
      case HandshakeConstants.SERVER_KEY_EXCHANGE:
        byte[] cr = context.getClientRandom();
        byte[] sr = context.getServerRandom();
        boolean ok = true;
        if (msg instanceof ServerRsaKeyExchangeMessage) {
          ServerRsaKeyExchangeMessage ske = (ServerRsaKeyExchangeMessage) msg;
          ok = verifyRsa(cr, sr, ske.getRsaParams(), ske.getSignature());
          rsaKey = ske.getRsaPublicKey();
        } else {
          ServerKeyExchangeMessage ske = (ServerKeyExchangeMessage) msg;
          // DHE_RSA and DHE_RSA_EXPORT use the RSA MD5+SHA check with the certificate key.
          if (kt == 10 || kt == 11) {
            ok = verifyRsa(cr, sr, ske.getSignedParams(), ske.getSignature());
          } else if (kt == 2 || kt == 3 || kt == 4) {
            // DHE_DSS kinds feed the client random, server random and signed parameters in that
            // order; the anonymous types 1 and 9 run no check and leave ok true.
            Signature dsa = Signature.getInstance("DSA");
            dsa.initVerify(certKey);
            dsa.update(cr);
            dsa.update(sr);
            dsa.update(ske.getSignedParams());
            ok = dsa.verify(ske.getSignature());
          }
          // The parameters are stored before ok is tested, so they stay set even when the alert
          // below is sent.
          dhParams = ske.getParameters();
          serverDhKey = ske.getPublicKey();
        }
        if (!ok) {
          // setHandler is not called on failure, so this handler stays the current one.
          context.alertWith(Alert.LEVEL_FATAL, 51);
          return;
        }
        break;
      case HandshakeConstants.CERTIFICATE_REQUEST:
      case HandshakeConstants.SERVER_HELLO_DONE:
        SecureRandom rnd = TLSConfiguration.getRandom();
        byte[] pm = null;
        Key key = null;
        // RSA types: 48 random bytes whose first two are overwritten with the protocol version,
        // e.g. major 3 and minor 1 give 03 01 followed by 46 random bytes.
        if (kt == 6 || kt == 7 || kt == 8) {
          CipherSuite version = context.getProtocolVersion();
          pm = new byte[48];
          rnd.nextBytes(pm);
          pm[0] = (byte) version.getMajor();
          pm[1] = (byte) version.getMinor();
          key = (rsaKey != null ? rsaKey : certKey);
        } else if (serverDhKey != null) {
          KeyPairGenerator kpg = KeyPairGenerator.getInstance("DiffieHellman");
          kpg.initialize(dhParams, rnd);
          KeyPair kp = kpg.generateKeyPair();
          KeyAgreement ka = KeyAgreement.getInstance("DiffieHellman");
          ka.init(kp.getPrivate(), rnd);
          ka.doPhase(serverDhKey, true);
          pm = ka.generateSecret();
          key = kp.getPublic();
        } else if (kt == 5 || kt == 12) {
          // ECDH: a key of our own from the EC generator (its one curve, sect163k1)
          KeyPairGenerator kpg = KeyPairGenerator.getInstance("ECDSA");
          // 163 is the key size handed to the generator.
          kpg.initialize(163, rnd);
          KeyPair kp = kpg.generateKeyPair();
          KeyAgreement ka = KeyAgreement.getInstance("ECDH");
          ka.init(kp.getPrivate(), rnd);
          ka.doPhase(certKey, true);
          pm = ka.generateSecret();
          key = kp.getPublic();
        } else {
          context.sendHandshakeFailure();
          return;
        }
        // The premaster must be set before the master secret is derived from it, and the cipher
        // keys come from the master secret.
        context.setPreMasterSecret(pm);
        context.computeMasterSecret();
        context.initCipherKeys();
        ClientHandshakeState s = new ClientHandshakeState(context, key, pm);
        context.setHandler(s);
        // The same CertificateRequest or ServerHelloDone is passed on, so the new state processes
        // it instead of it being lost.
        s.handleMessage(msg);
        break;
      case HandshakeConstants.FINISHED:
        // resumed session: the keys were set from the cached master secret
        context.sendChangeCipherSpec();
        // Sent after ChangeCipherSpec so the Finished goes out under the resumed keys; flushOutput
        // pushes both before the handshake is marked finished.
        context.sendMessage(new FinishedMessage(context.computeVerifyData(true)));
        context.flushOutput();
        context.finishHandshake();
        context.setHandler(new HelloRequestState(context));
        break;
      default:
        // Any other message type is fatal in this state.
        context.alertWith(Alert.LEVEL_FATAL, Alert.UNEXPECTED_MESSAGE);
        break;
    }
  }

  /**
   * Check an RSA signature over the MD5 and SHA-1 hashes of the randoms and
   * the signed parameters, with the key of the server certificate.
   */
  private boolean verifyRsa(byte[] cr, byte[] sr, byte[] params, byte[] signature)
    throws NoSuchAlgorithmException, InvalidKeyException
  {
    // Both hashes take the same three inputs in the same order, and certKey must already hold the
    // server certificate's key.
    return ClientVerifyHandler.verifySignature(context, certKey, ServerHandshake.computeHash("MD5", cr, sr, params),
      ServerHandshake.computeHash("SHA", cr, sr, params), signature);
  }

}
