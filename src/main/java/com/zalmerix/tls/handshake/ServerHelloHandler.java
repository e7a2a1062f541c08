/*
 * Client-side handshake state that consumes the server's hello along one of two paths. If our
 * negotiated version is already SSL v2 or the message is a ServerHelloV2Message,
 * handleNegotiatedMessage runs the SSL v2 client exchange: it picks or resumes a suite, checks the
 * server certificate, sends the key exchange and a FinishedMessage2, and moves to FinishedState.
 * Otherwise handleMessage checks the server's version against ours, resumes through
 * tryResumeSession or sets up a new session, and moves to ServerHelloDoneHandler. Paths that stop
 * with an alert or failProtocol return before any setHandler call.
 */
package com.zalmerix.tls.handshake;

import com.zalmerix.locale.Resources;
import com.zalmerix.tls.keys.CipherSuiteRegistry;
import com.zalmerix.tls.keys.SessionParams;
import com.zalmerix.tls.alert.Alert;
import com.zalmerix.tls.session.CertificateChainStore;
import com.zalmerix.tls.session.CipherSuite;
import com.zalmerix.tls.session.CipherSuites;
import com.zalmerix.tls.session.SessionId;
import com.zalmerix.tls.session.TLSSessionImpl;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.X509Certificate;

/**
 * Implements the client side behaviour when the ServerHello message
 * (SSL v3/TLS or SSL v2) is received.
 *
 */
final class ServerHelloHandler
    extends HandshakeState
{

   /**
    * The last alert this state sent; it is set only for a version mismatch or an unexpected
    * message.
    */
   Alert pendingAlert;

    /**
     * Creates a new ServerHelloHandler for the given handshake context.
     * @param ctx_ The <code>HandshakeHandler</code> object associated with the state.
     */
    ServerHelloHandler(HandshakeHandler ctx_)
    {
        super(ctx_);
    }


    /** Check if the session can be reused. Return true if the arguments
     * in the hello message are also in the current context.
     */
    private boolean tryResumeSession(HelloMessage helloMsg)
        throws IOException, NoSuchAlgorithmException
    {

        SessionParams suite = null;
        SessionId save = context.getSessionId();
        SessionId got = helloMsg.getSessionId();
        // Resumption needs the server to echo our session id and that id to be non-empty, so two
        // empty ids never resume.
        if(got.equals(save) && !got.isEmpty())
            {
        TLSSessionImpl keyparams = context.getSession();

         // Without FLAG_RETRY the server's suite must be one we offered, or resumption is refused;
         // with it the suite is only looked up. An unknown id throws NoSuchAlgorithmException out
         // to the caller, because handleMessage calls this outside its try.
         if(!((context.getFlags())[HandshakeHandler.FLAG_RETRY]))
              {
          suite = CipherSuiteRegistry.findById(helloMsg.getCipherSuite());
          SessionParams[] supportedSuites = context.getOfferedCipherSuites();
          boolean found= false;
          for(int i =0 ; i < supportedSuites.length ; i++)
                 {
                   if(supportedSuites[i].equals(suite))
                           found = true;
                 }
          if( !found )
                      return false;
                }
         else
                suite = CipherSuiteRegistry.findById(helloMsg.getCipherSuite());

        context.setCipherSuite(suite);
        // The stored session's getSessionIdBytes value becomes the master secret; suite and secret
        // are both set before initCipherKeys, the same order the SSL v2 resume path uses.
        context.setMasterSecret(keyparams.getSessionIdBytes());
        context.initCipherKeys();
        return true;

            }
         else
           return false;
    }

    /**
     * Puts the single certificate of an SSL v2 server hello into a one-element chain for
     * verifyPeerChain and setPeerCertificates.
     */
    private X509Certificate[] wrapCertificate(X509Certificate cert) {
        X509Certificate[] arr = new X509Certificate[1];
        arr[0] = cert;

        return arr;
    }
    
    /**
     * Handle the server hello message
     * @param message_ The HandshakeMessage to handle
     * @exception java.io.IOException An IOException occurred.
     * @exception java.security.NoSuchAlgorithmException The algorithm specified was
     * not found
     */
    void handleMessage(HandshakeMessage message_)
    throws IOException, NoSuchAlgorithmException {

        // SSL v2 handling takes over when either side is on v2, whatever the message type.
        if(context.getNegotiatedVersion().equals(CipherSuites.SSL2_VERSION) ||
        (message_ instanceof ServerHelloV2Message)){

            handleNegotiatedMessage(message_);
            return;
        }

        switch( message_.getType() )
            {
            // A HelloRequest is ignored and the state kept, so the next message still arrives
            // here.
            case HandshakeConstants.HELLO_REQUEST:
                // ignored
                break;

            case HandshakeConstants.SERVER_HELLO:
                {
                    if(context.isDebugFlagSet())
                        System.out.println("SERVER_HELLO "+'\n'+"End.");

                    HelloMessage helloMsg = (HelloMessage) message_;
                    // The server random is stored before the version check, so it is set even when
                    // a version alert follows.
                    context.setServerRandom(helloMsg.getRandom().getBytes());
                    CipherSuite currVersion, version;
                    currVersion = context.getNegotiatedVersion();
                    version = helloMsg.getProtocolVersion();

                    // A server TLS1 is accepted when we are at TLS1, or at SSL3 or SSL2 with
                    // getStrictVersion true; anything else falls to the SSL3 test below.
                    if((!version.equals(CipherSuites.TLS1_VERSION)) ||
                    !(currVersion.equals(CipherSuites.TLS1_VERSION) ||

                    (currVersion.equals(CipherSuites.SSL3_VERSION) &&
                    currVersion.getStrictVersion()) ||

                    ((currVersion.equals(CipherSuites.SSL2_VERSION) &&
                    currVersion.getStrictVersion()))))
                        {

                    // A server SSL3 is accepted when we are at SSL3, at SSL2 with getStrictVersion
                    // true, or at TLS1 with getAllowsFallback true; e.g. our TLS1 without fallback
                    // against a server SSL3 ends in a fatal PROTOCOL_VERSION alert, as does any
                    // other server version.
                    if((!version.equals(CipherSuites.SSL3_VERSION)) ||
                    !(currVersion.equals(CipherSuites.SSL3_VERSION) ||

                    (currVersion.equals(CipherSuites.SSL2_VERSION) &&
                    currVersion.getStrictVersion()) ||

                    ((currVersion.equals(CipherSuites.TLS1_VERSION) &&
                    currVersion.getAllowsFallback()))))
                            {
                        pendingAlert=new Alert(Alert.LEVEL_FATAL,
                        Alert.PROTOCOL_VERSION);
                        context.sendAlert(pendingAlert);
                        return;
                            }
                    else
                            {
                        version.resetWireVersion();
                        context.setNegotiatedVersion(version);
                            }
                        }
                    else
                        {
                    version.resetWireVersion();
                    context.setNegotiatedVersion(version);
                        }

                    // When resumption is refused the server's suite is looked up afresh; an
                    // unknown id sends handshake failure and returns without a state change.
                    if(!tryResumeSession(helloMsg))
                            {
                        //Session id not same. Cannot resume, therefore new session.
                        SessionParams suite = null;
                        try
                            {
                        suite = CipherSuiteRegistry.findById(helloMsg.getCipherSuite());
                            }
                        catch (NoSuchAlgorithmException e)
                            {
                        context.sendHandshakeFailure();
                        return;
                            }

                        TLSSessionImpl keyParams = context.getSession();
                        SessionId oldSession = keyParams.getSessionId();
                        SessionId newSession = helloMsg.getSessionId();

                        // A non-empty old id means we asked to resume and the server refused, so
                        // the old session is invalidated and replaced by one with the same peer ID
                        // and database but the server's id. If we offered no id, the server's id
                        // is adopted only when non-empty; with both empty nothing changes.
                        if(!oldSession.isEmpty())
                            { //Client was attempting resumption, new session
                        //store object with peer's record
                        keyParams.invalidate();
                        context.setSession(new TLSSessionImpl(keyParams.getPeerID(),
                        keyParams.getSessionDatabase(),
                        newSession));
                            }
                        else if(!newSession.isEmpty())
                                {
                        context.setSessionId(newSession);
                                }
                        context.setCipherSuite(suite);
                        }

                    // Resumed and new sessions both continue in ServerHelloDoneHandler.
                    context.setHandler(new ServerHelloDoneHandler(context));

                }
                break;

            default:
                // Any other message type draws a fatal UNEXPECTED_MESSAGE alert.
                pendingAlert = new Alert(Alert.LEVEL_FATAL,
                Alert.UNEXPECTED_MESSAGE);
                context.sendAlert(pendingAlert);
            }
    }

    void handleNegotiatedMessage(HandshakeMessage message_)
    throws IOException, NoSuchAlgorithmException

    {
        switch( message_.getType() )
            {
            case HandshakeConstants.SSL_MT_SERVER_HELLO:

                if(context.isDebugFlagSet())
                    System.out.print("SERVER_HELLO "+'\n'+"End.");

                ServerHelloV2Message helloV2Msg = (ServerHelloV2Message)message_;
                CipherSuite currVersion = context.getNegotiatedVersion();
                TLSSessionImpl keyParams = context.getSession();
                SessionId oldSession = keyParams.getSessionId();
                // An SSL2 version already in place is kept; otherwise falling back needs
                // getAllowsFallback, and without it failProtocol ends the case before anything is
                // sent.
                if(currVersion.equals(CipherSuites.SSL2_VERSION))
                    {
                    currVersion.resetWireVersion();
                    context.setNegotiatedVersion(currVersion);
                    }
                else if(!(currVersion.getAllowsFallback()))
                    {
                    context.failProtocol(Resources.getMessage("133"));
                    break;
                    }
                else
                    context.setNegotiatedVersion(new CipherSuite("SSL2"));

                // The v2 hello's random bytes become the server random, which is later sent back
                // in the client's FinishedMessage2.
                context.setServerRandom(helloV2Msg.getRandomBytes());

                // A non-zero session id hit means the server resumes, which is only accepted if we
                // offered a non-empty session id.
                if(helloV2Msg.getSessionIdHit() != 0)
                    {
                    //Resumed Session
                    if(oldSession.isEmpty())
                        {
                        context.failProtocol(Resources.getMessage("252"));
                        return;
                        }
                    SessionParams suite;
                    //cipher suite of the session being resumed
                    suite = (CipherSuiteRegistry.findByName(keyParams.getCipherSuite()));

                    // The resumed suite is found by the stored session's suite name and is checked
                    // against our offers; if it is missing, code 2 is sent both as an
                    // IntValueMessage and as a fatal alert code.
                    SessionParams [] inCipherSuites = context.getOfferedCipherSuites();
                    boolean found = false;
                    for(int i = 0; i < inCipherSuites.length ; i++)
                        {
                        if(inCipherSuites[i].equals(suite))
                            {
                            found = true;
                            }
                        }
                    if(!found)
                        {
                        IntValueMessage errorMsg = new IntValueMessage(2);
                        context.sendMessage(errorMsg);
                        context.flushOutput();
                        context.maybeSendAlert(Alert.LEVEL_FATAL, 2);
                        }
                    context.setCipherSuite(suite);
                    context.setMasterSecret(keyParams.getSessionIdBytes());
                    context.initCipherKeys();
                    }
                else
                    {
                    //New session
                    //store object with peer's record
                    if(!oldSession.isEmpty())
                        {
                        // A previously offered session is invalidated and replaced by one with the
                        // same peer ID and database and a new SessionId().
                        keyParams.invalidate();
                        context.setSession(new TLSSessionImpl(keyParams.getPeerID(),
                        keyParams.getSessionDatabase(),
                        new SessionId()));
                        }

                    // selectCipherSuite throws NoSuchAlgorithmException when no suite matches, and
                    // that exception propagates out of this method.
                    SessionParams suite = selectCipherSuite(helloV2Msg.getCipherSuites());

                    context.setCipherSuite(suite);

                    // Only certificate type 1 is accepted; any other type sends code 6 as message
                    // and fatal alert and stops.
                    if(helloV2Msg.getCertificateType()!=1)
                        {
                        IntValueMessage errorMsg = new IntValueMessage(6);
                        context.sendMessage(errorMsg);
                        context.flushOutput();
                        context.maybeSendAlert(Alert.LEVEL_FATAL, 6);
                        return;
                        }

                CertificateChainStore chainStore = context.getHandshakeCallback();
                X509Certificate [] peerChain = wrapCertificate(helloV2Msg.getCertificate());
                // The one-certificate chain is checked through the handshake callback with the
                // chosen suite's name, the negotiated version and the connection's certificate
                // callback; rejection sends code 4 and stops before the chain is stored.
                if(!chainStore.verifyPeerChain(peerChain,context.getCipherSuite().getName(),
                    context.getNegotiatedVersion(), context.getConnection().getCertificateCallbackRef()))
                    {
                    IntValueMessage errorMsg = new
                    IntValueMessage(4);
                    context.sendMessage(errorMsg);
                    context.flushOutput();
                    context.maybeSendAlert(Alert.LEVEL_FATAL, 4);
                    return;
                    }
                context.getSession().setPeerCertificates(peerChain);
                PublicKey serverKey = helloV2Msg.getCertificate().getPublicKey();

                // The key exchange message is built from the server certificate's public key and
                // sent before initCipherKeys is called.
                ClientKeyExchangeMessage clientKeyMsg = new
                ClientKeyExchangeMessage(context,serverKey);
                context.sendMessage(clientKeyMsg);
                context.flushOutput();
                context.initCipherKeys();
                }

            // Resumed and new sessions both end by sending a client-direction FinishedMessage2
            // carrying the server random, which the server side compares byte for byte with its
            // own random, and then wait in FinishedState.
            FinishedMessage2 finishMsg = new FinishedMessage2(1,context.getServerRandom());
            context.sendMessage(finishMsg);
            context.flushOutput();

            context.setHandler(new FinishedState(context));

            break;
            // Any other message type on the SSL v2 path fails the protocol.
            default:
                context.failProtocol(
                Resources.getMessage("137"));
            }
    }


    /** Selects the first of our cipher suites that the server also offers
     * and that is valid for SSL v2. */
    public SessionParams selectCipherSuite(SessionParams[] theirCipherSuites)
    throws NoSuchAlgorithmException
    {

        SessionParams[] ourCipherSuites = context.getOfferedCipherSuites();
        // Our order wins because the outer loop walks our offers: ours [4, 3] against theirs [3,
        // 4] returns 4. A match also needs isValidSuite to return 1, that is id 3 or 4; with no
        // match NoSuchAlgorithmException is thrown.
        for(int i = 0 ; i < ourCipherSuites.length; i++ )
            {
                for(int j = 0 ; j < theirCipherSuites.length; j++)
                    {
                        if(ourCipherSuites[i].equals(theirCipherSuites[j]) &&
                        CipherSuiteCodes.isValidSuite(theirCipherSuites[j].getId())==1)
                            {
                                return ourCipherSuites[i];
                            }
                    }
            }
        throw new NoSuchAlgorithmException();

    }
}
