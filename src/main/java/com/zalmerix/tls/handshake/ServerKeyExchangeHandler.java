/*
 * A handshake state that takes the peer's Certificate and ClientKeyExchange messages and, with the
 * local private key, turns them into the premaster secret. A Certificate message is checked
 * through the CertificateChainStore and stored on the session, and for the types handled by ECDH
 * the leaf public key is kept. A ClientKeyExchange derives the premaster secret by Diffie-Hellman,
 * ECDH or RSA decryption, depending on the suite's key exchange type, then has the shared
 * HandshakeHandler compute the master secret and keys. It then hands over to ClientVerifyHandler
 * with the certificates and transcript snapshots, and any other message type draws a fatal
 * unexpected-message alert.
 */
package com.zalmerix.tls.handshake;

import com.zalmerix.tls.keys.CipherKeyGen;
import com.zalmerix.tls.provider.Cipher;
import com.zalmerix.tls.provider.KeyAgreement;
import com.zalmerix.tls.provider.MessageDigest;
import com.zalmerix.tls.provider.keys.DHPrivateKey;
import com.zalmerix.tls.provider.keys.DHPublicKey;
import com.zalmerix.tls.provider.keys.ECPrivateKeyImpl;
import com.zalmerix.tls.provider.keys.ECPublicKeyImpl;
import com.zalmerix.tls.alert.Alert;
import com.zalmerix.tls.session.CertificateChainStore;
import com.zalmerix.tls.session.CipherSuite;
import com.zalmerix.tls.session.TLSConfiguration;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

public final class ServerKeyExchangeHandler extends HandshakeState
        implements CipherKeyGen {

    /**
     * Stays null until a Certificate message arrives; null means no snapshots are taken, while an
     * empty chain still allows snapshots but skips the EC key-usage check.
     */
    private X509Certificate[] peerCertificates = null;
    /**
     * MD5 and SHA transcript states cloned at the ClientKeyExchange and passed on to
     * ClientVerifyHandler; both stay null when no Certificate message came first.
     */
    private MessageDigest md5Snapshot;
    private MessageDigest shaSnapshot;
    /**
     * Cast by key exchange type to DHPrivateKey or ECPrivateKeyImpl, or used as it is for RSA
     * decryption; a mismatch throws ClassCastException, which processMessage turns into a
     * handshake-failure alert.
     */
    private PrivateKey privateKey;
    /**
     * The leaf certificate key for types 5 and 12, used when the ClientKeyExchange carries no key
     * of its own.
     */
    private PublicKey peerPublicKey = null;

    ServerKeyExchangeHandler(HandshakeHandler context, PrivateKey privateKey) {
        super(context);
        this.privateKey = privateKey;
    }

    void handleMessage(HandshakeMessage hs) throws IOException {
        switch (hs.getType()) {
            // Certificate
            case HandshakeConstants.CERTIFICATE: {
                if (context.isDebugFlagSet()) {
                    System.out.println("CERTIFICATE "
                            + "\n" + "End");
                }
                CertificateMessage cm = (CertificateMessage) hs;
                peerCertificates = cm.getCertificateChain();
                CertificateChainStore callback = context.getHandshakeCallback();
                    // A failed chain check sends HANDSHAKE_FAILURE for an empty chain and alert 42
                    // for a non-empty one.
                    if (!callback.verifyChain(peerCertificates,
                            context.getCipherSuite().getName(),
                            context.getNegotiatedVersion(),
                            context.getConnection().getCertificateCallbackRef())) {
                        if (peerCertificates.length == 0) {
                            context.alertWith(Alert.LEVEL_FATAL,
                                    Alert.HANDSHAKE_FAILURE);
                        } else {
                            context.alertWith(Alert.LEVEL_FATAL, 42);
                        }
                    }
                context.getSession().setPeerCertificates(cm.getCertificateChain());

                // For types 5 and 12, the ones the ECDH branch below handles, the leaf key is kept
                // for a key exchange that leaves out the client key.
                int ciphertype = context.getCipherSuite().getKeyExchangeType();
                switch (ciphertype) {
                    case 5:
                    case 12:
                        if (peerCertificates.length != 0) {
                            peerPublicKey = cm.getCertificateChain()[0].
                                    getPublicKey();
                        }
                        break;
                }
                break;
            }
            // ClientKeyExchange
            case HandshakeConstants.CLIENT_KEY_EXCHANGE:
                if (context.isDebugFlagSet()) {
                    System.out.println("CLIENT_KEY_EXCHANGE "
                            + "\n" + "End.");
                }
                try {
                    int ciphertype = context.getCipherSuite().getKeyExchangeType();
                    // processMessage has already hashed this ClientKeyExchange, so these snapshots
                    // cover the transcript up to and including it.
                    if (peerCertificates != null) {
                        md5Snapshot = context.cloneMd5Hash();
                        shaSnapshot = context.cloneShaHash();
                    }
                    if (peerCertificates != null && peerCertificates.length != 0) {
                        switch (ciphertype) {
                            case 5:
                            case 12:
                                // A 4-byte message, or one whose EC key is null, carries no client
                                // key; the sessionReused flag is set, and the ECDH branch below
                                // then takes the certificate key instead.
                                if (hs.getLength() == 4) {
                                    context.setSessionReused(true);
                                } else {
                                    EcPublicKeyMessage ekm = (EcPublicKeyMessage) hs;
                                    ECPublicKeyImpl peerKey = ekm.getKey();
                                    if (peerKey == null) {
                                        context.setSessionReused(true);
                                    }
                                }
                                CertificateChainStore callback = context.getHandshakeCallback();
                                // The key-usage check is told whether the certificate key will be
                                // used; if it fails, alert 42 is sent.
                                if (!callback.checkLeafKeyUsage(context.isSessionReused(),
                                        peerCertificates,
                                        context.getNegotiatedVersion())) {
                                    context.alertWith(Alert.LEVEL_FATAL, 42);
                                }
                                break;
                        }
                    }
                    // At most one of the next three switches matches, since their case sets do not
                    // overlap; a type in none of them leaves the context's premaster secret
                    // untouched.
                    SecureRandom rand = TLSConfiguration.getRandom();
                    switch (ciphertype) {
                        case 1:
                        case 9:
                        case 2:
                        case 3:
                        case 10:
                        case 11:
                        case 4: {
                            // The peer's public value is paired with the prime and base of the
                            // local DH key, so both keys are in the same group.
                            DHPrivateKey pk = (DHPrivateKey) privateKey;
                            DhPublicValueMessage dhMessage = (DhPublicValueMessage) hs;
                            DHPublicKey peerKey = new DHPublicKey(
                                    dhMessage.getPublicValue(), pk.getPrime(), pk.getBase());
                            KeyAgreement agreement = KeyAgreement.getInstance("DiffieHellman");
                            agreement.init(pk, rand);
                            agreement.doPhase(peerKey, true);
                            byte[] preMasterSecret = agreement.generateSecret();
                            context.setPreMasterSecret(preMasterSecret);
                        }
                        break;
                    }
                    switch (ciphertype) {
                        case 5:
                        case 12: {
                            ECPrivateKeyImpl pk = (ECPrivateKeyImpl) privateKey;
                            ECPublicKeyImpl peerKey;
                            // Without the flag, the key comes from the message; with it, from the
                            // leaf certificate kept in the Certificate case.
                            if (!context.isSessionReused()) {
                                EcPublicKeyMessage ekm = (EcPublicKeyMessage) hs;
                                peerKey = ekm.getKey();
                            } else {
                                peerKey = (ECPublicKeyImpl) peerPublicKey;
                            }
                            KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
                            agreement.init(pk, rand);
                            agreement.doPhase(peerKey, true);
                            byte[] preMasterSecret = agreement.generateSecret();
                            context.setPreMasterSecret(preMasterSecret);
                        }
                        break;
                    }
                    switch (ciphertype) {
                        case 6:
                        case 7:
                        case 8:
                            byte[] encrypted =
                                    ((EncryptedPreMasterMessage) hs).
                                    getEncryptedPreMaster();
                            Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                            c.init(Cipher.DECRYPT_MODE,
                                    privateKey, rand);
                            // a bad block, length or version goes on with a random
                            // premaster secret, so only Finished fails (RFC 2246 7.4.7.1)
                            byte[] randomSecret = new byte[48];
                            rand.nextBytes(randomSecret);
                            byte[] decrypted;
                            try {
                                decrypted = c.doFinal(encrypted);
                            } catch (IllegalStateException badBlock) {
                                decrypted = randomSecret;
                            }
                            CipherSuite sessionVersion = context.getSessionVersion();
                            // && binds tighter than ||, so a length other than 48 always swaps in
                            // the random secret, while the version bytes are checked only when the
                            // rollback flag is off; for example, 48 bytes starting with the wrong
                            // version pass if the flag is set.
                            if (decrypted.length != 48 || !context.isHandshakeRollBackBug()
                                    && (decrypted[0] != sessionVersion.getMajor()
                                    || decrypted[1] != sessionVersion.getMinor())) {
                                decrypted = randomSecret;
                            }
                            context.setPreMasterSecret(decrypted);
                            break;
                    }
                    // Runs only after the premaster secret is set; each failure caught below
                    // returns before setHandler, so the state stays on this handler.
                    context.computeMasterSecret();
                    context.initCipherKeys();
                } catch (NoSuchAlgorithmException nsae) {
                    context.sendHandshakeFailure();
                    return;
                } catch (CloneNotSupportedException cne) {
                    context.sendHandshakeFailure();
                    return;
                } catch (InvalidKeyException ike) {
                    context.sendHandshakeFailure();
                    return;
                }
                // Moves to the next state only once keys exist, passing along the chain and the
                // snapshots, which are null when no certificate arrived.
                context.setHandler(new ClientVerifyHandler(context, peerCertificates,
                        md5Snapshot, shaSnapshot));
                break;
            default:
                // Any other message type at this point is answered with a fatal alert.
                Alert fatal = new Alert(Alert.LEVEL_FATAL,
                        Alert.UNEXPECTED_MESSAGE);
                context.sendAlert(fatal);
        }
    }
}
