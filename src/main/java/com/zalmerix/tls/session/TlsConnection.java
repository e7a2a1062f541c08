/*
 * Wraps one connection's record-layer input and output streams with the handshake, session, alert
 * and cipher-suite state that they share. The constructor stores its arguments, builds the alert
 * handler, handshake handler and both record streams around this object, and then calls setClient
 * to pick a session and initialise the handshake. Application data moves through getInputStream
 * and getOutputStream. Alerts go out through sendAlert and come in through receiveAlert, and
 * either may abort the connection and raise an exception through throwAlert.
 * setEnabledCipherSuites replaces the requested suite list and then calls filterCipherSuites,
 * which rebuilds the enabled list from the credentials that are available.
 */
package com.zalmerix.tls.session;

import com.zalmerix.locale.Resources;
import com.zalmerix.net.ssl.SSLException;
import com.zalmerix.net.ssl.SSLHandshakeException;
import com.zalmerix.net.ssl.SSLKeyException;
import com.zalmerix.net.ssl.SSLPeerUnverifiedException;
import com.zalmerix.net.ssl.SSLProtocolException;
import com.zalmerix.security.cert.internal.x509.ExtKeyUsageChecker;
import com.zalmerix.tls.TLSConnection;
import com.zalmerix.tls.TLSSession;
import com.zalmerix.tls.TLSSessionDB;
import com.zalmerix.tls.event.TLSHandshakeCompletedEvent;
import com.zalmerix.tls.event.TLSHandshakeCompletedListener;
import com.zalmerix.tls.keys.CipherKeyGen;
import com.zalmerix.tls.keys.CipherSuiteRegistry;
import com.zalmerix.tls.keys.SessionParams;
import com.zalmerix.tls.keys.TlsKeyBlock;
import com.zalmerix.tls.record.RecordInputStream;
import com.zalmerix.tls.record.RecordOutputStream;
import com.zalmerix.tls.alert.Alert;
import com.zalmerix.tls.alert.AlertHandler;
import com.zalmerix.tls.handshake.HandshakeHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Enumeration;
import java.util.Vector;

/**
 * <p>This is the class that encapsulates the negotiation state
 * thread's read and write data streams.  It provides interface
 * methods for setting negotiation parameters by the public API.</p>
 *
 */
public final class TlsConnection implements TLSConnection, CipherKeyGen {


    /**
     * The version of the protocol currently being spoken on this
     * connection.
     */
    private CipherSuite version;

    /**
     * The data input for this connection.
     */
    private RecordInputStream recordInput;

    /**
     * The data output for this connection.
     */
    private RecordOutputStream recordOutput;

    /**
     * Assigned by setClient, which the constructor always calls, and replaced by setSession; abort
     * and the session-creation getter and setter dereference it.
     */
    private TLSSessionImpl session;
    private HandshakeHandler handshake;
    /**
     * Opaque value that is only stored and returned here.
     */
    private Object certificateCallbackRef;

    private boolean client;
    /**
     * Besides its getter, selects which suite list getCipherSuiteList and getEnabledCipherSuites
     * expose.
     */
    private boolean needClientAuth = false;

    /**
     * Requested suites as SessionParams; this is the caller's Vector and setEnabledCipherSuites
     * clears and refills it in place.
     */
    private Vector cipherSuites;
    /**
     * Also the caller's Vector; filterCipherSuites empties and rebuilds it from cipherSuites.
     */
    private Vector enabledCipherSuites;
    private boolean serverGatedCrypto = false;

    private AlertHandler alertHandler;

    private Vector handshakeListeners = new Vector();
    private TLSSessionDB sessionDB;
    /**
     * Key used on the client side to look up a cached session, and passed into every new
     * TLSSessionImpl.
     */
    private Serializable sessionId;

    private boolean sessionCaching = true;

    private boolean closed = false;

    /**
     * When true, close leaves the input side open for versions other than SSL2.
     */
    private boolean waitForCloseNotify = true;
    private boolean handshakeComplete = false;
    private boolean handshakeStarted = false;
    /**
     * Set when an alert with event type 0 arrives; sendCloseNotify then skips draining input and
     * ignores write failures.
     */
    private boolean peerClosed = false;
    private boolean debugFlag = false;

    private boolean exportOnly = false;

    private CertificateChainStore credentials;

    /**
     * The statement order matters: setClient must run after handshake, sessionDB and sessionId are
     * assigned, because it reads the last two and calls handshake.initHandshake().
     */
    public TlsConnection(InputStream in, OutputStream out, Serializable sessID, TLSSessionDB sessDB,
            final CipherSuite version, final Vector cipherSuites, final Vector enabledCipherSuites,
            CertificateChainStore certificateChainStore, final boolean client, final boolean exportOnly,
            final boolean serverGatedCrypto) {

        this.version = version;
        this.sessionDB = sessDB;

        this.cipherSuites = cipherSuites;
        this.enabledCipherSuites = enabledCipherSuites;

        this.credentials = certificateChainStore;
        this.sessionId = sessID;
        this.client = client;
        this.exportOnly = exportOnly;
        this.serverGatedCrypto = serverGatedCrypto;

        alertHandler = new AlertHandler(this);
        handshake = new HandshakeHandler(this, certificateChainStore);

        recordOutput = new RecordOutputStream(this, out);
        recordInput = new RecordInputStream(this, in);
        setClient(client);

    }

    /**
     * Derives length bytes from the handshake's current master secret, the label and both randoms,
     * so it only gives meaningful output once the handshake has produced them.
     */
    public byte[] PRF(byte[] label, int length) throws NoSuchAlgorithmException {
        return TlsKeyBlock.tlsPrfConcat(getMasterSecret(), label, getClientRandom(), getServerRandom(), length);
    }

    public void addHandshakeCompletedListener(TLSHandshakeCompletedListener listener) {
        handshakeListeners.addElement(listener);
    }

    public void close() throws IOException {

        // The closed flag stops a second close notify from being sent when close is called again.
        if (!closed) {
            sendCloseNotify();
        }

        // always close the input for ssl2; for ssl3 and tls only when not waiting for the peer's close notify
        // for ssl2, no shutdown alerts are sent
        if (version.equals(CipherSuites.SSL2_VERSION)) {
            // version.equals compares the internal major/minor pair, so any version built as SSL2
            // (0, 2) takes this branch whatever its name.
            closeInput();
        } else {
            if (!waitForCloseNotify) {
                closeInput();
            }
        }

        // Set even when sendCloseNotify threw nothing but the input stays open, so isClosed
        // reports true after any completed close.
        closed = true;

    }

    public void closeInput() {
        recordInput.close();
    }

    public void sendCloseNotify() throws IOException {
        Alert alertClose;

        // Warning-level alert with description 0, the close notify named in receiveAlert's
        // comment.
        alertClose = new Alert(Alert.LEVEL_WARNING, 0);

        try {
            // drain pending input before sending the close alert, unless the peer already closed
            if (!peerClosed) {
                byte[] buffer;
                int remaining;

                // Discards whatever input is already buffered; only a single read call is made.
                if ((remaining = recordInput.available()) > 0) {
                    buffer = new byte[remaining];
                    recordInput.read(buffer, 0, buffer.length);
                }
            }
        } catch (IOException ioe) {
            throw ioe;
        }

        // SSL2 gets no alert, but the output stream is still closed below.
        if (!version.equals(CipherSuites.SSL2_VERSION)) {

            try {
                recordOutput.writeMessage(alertClose);
                recordOutput.flush();
            } catch (IOException se) {
                // A write failure after the peer has closed is ignored, since the alert can no
                // longer be delivered.
                if (!peerClosed) {
                    throw se;
                }
            }
        }

        recordOutput.close();
    }

    public void completeHandshake() throws IOException {
        if (!handshakeStarted) {
            startHandshake();
        }

        // Runs whether or not this call started the handshake, so repeated calls all reach the
        // record input.
        recordInput.awaitHandshakeComplete();

    }

    /**
     * Just close the streams.  Don't raise an exception.
     */
    public void abort() {

        // Output is closed before input; the session is invalidated so it is not resumed, which
        // requires session to be non-null.
        recordOutput.close();
        recordInput.close();

        session.invalidate();
        closed = true;
    }

    /**
     * Handles a received alert and returns the resulting event.  Aborts the
     * connection and throws when the event calls for it.
     */
    public ConnectionEvent receiveAlert(Alert alert) throws IOException {

        // The boolean argument is true only for fatal-level alerts; the description becomes the
        // event type used below and by throwAlert.
        ConnectionEvent event = new ConnectionEvent(this, alert.getLevel() == Alert.LEVEL_FATAL, alert.getDescription());

        // throwAlert never returns normally, so in this branch the close-notify check below is
        // never reached.
        if (event.isClient()) {
            // clean up streams
            abort();
            // and turn it into an exception
            throwAlert(event);
        }

        // a close notify from the peer
        if (event.getEventType() == 0) {
            peerClosed = true;
        }

        return event;
    }

    /**
     * Sends an alert over the wire and returns the resulting event.
     * Aborts the connection and throws when the event calls for it.
     */
    public ConnectionEvent sendAlert(Alert alert) throws IOException {
        // Written and flushed before the event is built, so the peer receives the alert even when
        // this method then aborts and throws.
        recordOutput.writeMessage(alert);
        recordOutput.flush();

        ConnectionEvent event = new ConnectionEvent(this, alert.getLevel() == Alert.LEVEL_FATAL, alert.getDescription());

        if (!event.isDirectionKnown()) {
            abort();
            throwAlert(event);
        }

        return event;
    }

    /**
     * Turn an alert event into the matching exception.
     */
    public void throwAlert(ConnectionEvent event) throws IOException {

        // Maps event types to exception classes; any type not listed falls through to the
        // SSLProtocolException after the switch. For example type 41 gives
        // SSLPeerUnverifiedException and type 99 gives SSLProtocolException.
        switch (event.getEventType()) {

        case 0:
        case 90:
            throw new SSLException(event.toString());

        case 10:
        case 20:
        case 21:
        case 22:
        case 30:
        case 50:
        case 51:
        case 80:
            throw new SSLProtocolException(event.toString());

        case 40:
        case 47:
        case 49:
        case 60:
        case 70:
        case 71:
        case 100:
            throw new SSLHandshakeException(event.toString());

        case 41:
            throw new SSLPeerUnverifiedException(event.toString());

        case 42:
        case 43:
        case 44:
        case 45:
        case 46:
        case 48:
            throw new SSLKeyException(event.toString());
        }

        throw new SSLProtocolException(event.toString());
    }

    /**
     * Returns the alert handler of this connection.
     */
    public AlertHandler getAlertHandler() {
        return alertHandler;
    }

    // Getters -------------------------------------------------

    public Object getCertificateCallbackRef() {
        return certificateCallbackRef;
    }

    public CertificateChainStore getCredentials() {
        return credentials;
    }

    public byte[] getClientRandom() {
        return handshake.getClientRandom();
    }

    /**
     * Reflects the cacheable flag of whichever session is current, so it changes if setSession
     * installs another one.
     */
    public boolean getEnableSessionCreation() {
        return session.isCacheable();
    }

    public String[] getEnabledCipherSuites() {

        String[] ret = null;

        Vector enabledVec;

        // Same choice as getCipherSuiteList: a client that does not need client auth reports the
        // unfiltered cipherSuites, while every other case reports the filtered list.
        if (client && !needClientAuth) {
            enabledVec = cipherSuites;
        } else {
            enabledVec = enabledCipherSuites;
        }
        ret = new String[enabledVec.size()];

        int i = 0;
        for (Enumeration e = enabledVec.elements(); e.hasMoreElements(); i++) {
            // Elements are assumed to be SessionParams; anything else raises ClassCastException.
            SessionParams key = (SessionParams) e.nextElement();
            ret[i] = key.getName();
        }
        return ret;
    }

    public Vector getCipherSuiteList() {
        if (client && !needClientAuth) {
            return cipherSuites;
        } else {
            return enabledCipherSuites;
        }
    }

    public HandshakeHandler getHandshake() {
        return handshake;
    }

    public boolean isHandshakeRollBackBug() {
        return getHandshake().isHandshakeRollBackBug();
    }

    public InputStream getInputStream() {
        return recordInput;
    }

    public byte[] getMasterSecret() {
        return handshake.getMasterSecret();
    }

    public boolean getNeedClientAuth() {
        return needClientAuth;
    }

    public OutputStream getOutputStream() {
        return recordOutput;
    }

    public CipherSuite getVersion() {
        return version;
    }

    public RecordInputStream getRecordInput() {
        return recordInput;
    }

    /**
     * Server gated cryptography is enabled.
     */
    public boolean isServerGatedCrypto() {
        return serverGatedCrypto;
    }

    public byte[] getServerRandom() {
        return handshake.getServerRandom();
    }

    /**
     * Returns the same object as getSessionImpl, typed as the public interface.
     */
    public TLSSession getSession() {
        return session;
    }

    public TLSSessionDB getSessionDB() {
        return sessionDB;
    }

    public TLSSessionImpl getSessionImpl() {
        return session;
    }

    public RecordOutputStream getRecordOutput() {
        return recordOutput;
    }

    public boolean isClient() {
        return client;
    }

    public boolean isPeerClosed() {
        return peerClosed;
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * Depends only on the handshake handler's last recorded message type.
     */
    public boolean isFinishedSent() {
        // 20 is the finished handshake message
        return handshake.getLastMessageType() == 20;
    }

    public boolean isHandshakeComplete() {
        return this.handshakeComplete;
    }

    public boolean isWaitForCloseNotify() {
        return waitForCloseNotify;
    }

    public void removeHandshakeCompletedListener(TLSHandshakeCompletedListener listener) {
        handshakeListeners.removeElement(listener);
    }

    /**
     * Filter out all the suites that cannot be created by this connection from the cipherSuites list,
     * and populate the enabled CipherSuites.
     */
    private void filterCipherSuites() {
        // Clears enabledCipherSuites, records which of four chain names have a chain at index 0,
        // then walks cipherSuites in order, keeping each suite whose key exchange type has the
        // chain it needs and which passes the export rule (exportable, or exportOnly off). Suites
        // with other types are dropped, and the order of those kept is preserved.
        boolean rsaAllowed;
        boolean dssAllowed;
        boolean ecdsaAllowed;
        boolean hybridAllowed;

        enabledCipherSuites.removeAllElements();

        rsaAllowed = dssAllowed = ecdsaAllowed = hybridAllowed = false;

        // Captured inside the test below so the server-gated check can reuse the same chain.
        X509Certificate[] rsaChain;
        // Check which kinds of certificate chains are available
        if ((rsaChain = credentials.getChain("RSA", 0)) != null)
            rsaAllowed = true;
        if (credentials.getChain("SHA1withDSA", 0) != null)
            dssAllowed = true;
        if (credentials.getChain("ECDSA", 0) != null)
            ecdsaAllowed = true;
        if (credentials.getChain("HYBRID", 0) != null) {
            hybridAllowed = true;
        }

        // if serverGatedCrypto is set and the RSA certificate is allowed for server gated crypto,
        // the suites of types 6, 7 and 8 are enabled even when only exportable suites are allowed.
        if (rsaAllowed && serverGatedCrypto) {
            // The two loops differ only for types 6, 7 and 8, where this branch also accepts a
            // suite when the RSA chain passes the server-gated check, even under exportOnly.
            final ExtKeyUsageChecker xKeyCheck = new ExtKeyUsageChecker(rsaChain);
            // Any result other than NONE from the extended key usage check counts as permission.
            final boolean serverGatedCryptoAllowed = xKeyCheck.checkServerGatedCrypto() != ExtKeyUsageChecker.NONE;
            for (int i = 0; i < cipherSuites.size(); i++) {
                final SessionParams sk = (SessionParams) cipherSuites.elementAt(i);
                final int type = sk.getKeyExchangeType();
                if (type == 2 && dssAllowed) {
                    if (sk.isExportable() || !exportOnly)
                        enabledCipherSuites.addElement(sk);
                } else if (type == 10 && rsaAllowed) {
                    if (sk.isExportable() || !exportOnly)
                        enabledCipherSuites.addElement(sk);
                } else if (type == 4 && dssAllowed) {
                    if (sk.isExportable() || !exportOnly)
                        enabledCipherSuites.addElement(sk);
                } else if (type == 3 && dssAllowed) {
                    if (sk.isExportable() || !exportOnly)
                        enabledCipherSuites.addElement(sk);
                } else if (type == 11 && rsaAllowed) {
                    if (sk.isExportable() || !exportOnly)
                        enabledCipherSuites.addElement(sk);
                } else if (type == 5 && ecdsaAllowed) {
                    if (sk.isExportable() || !exportOnly)
                        enabledCipherSuites.addElement(sk);
                } else if (type == 12 && hybridAllowed) {
                    if (sk.isExportable() || !exportOnly)
                        enabledCipherSuites.addElement(sk);

                } else if (type == 1 || type == 9) {
                    // these types need no certificate chain
                    if (sk.isExportable() || !exportOnly)
                        enabledCipherSuites.addElement(sk);
                } else if (type == 6 && rsaAllowed) {
                    // Example: with exportOnly on, a non-exportable type 6 suite is kept only when
                    // serverGatedCryptoAllowed is true.
                    if (sk.isExportable() || !exportOnly || serverGatedCryptoAllowed)
                        enabledCipherSuites.addElement(sk);
                } else if (type == 7 && rsaAllowed) {
                    // The first certificate of the RSA chain must hold an RSAPublicKey, otherwise
                    // this cast throws.
                    RSAPublicKey pubKey = (RSAPublicKey) credentials.getChain("RSA", 0)[0].getPublicKey();
                    int len = pubKey.getModulus().bitLength();
                    // Example: a 2048-bit modulus with no 512-bit key pair from getKeyPair(512)
                    // fails the first test, so the suite is dropped whatever the export rule says.
                    if ((credentials.getKeyPair(512) != null || (len <= 512))
                            && (sk.isExportable() || !exportOnly || serverGatedCryptoAllowed))
                        enabledCipherSuites.addElement(sk);
                } else if (type == 8 && rsaAllowed) {
                    RSAPublicKey pubKey = (RSAPublicKey) credentials.getChain("RSA", 0)[0].getPublicKey();
                    int len = pubKey.getModulus().bitLength();
                    if ((credentials.getKeyPair(1024) != null || (len <= 1024))
                            && (sk.isExportable() || !exportOnly || serverGatedCryptoAllowed))
                        enabledCipherSuites.addElement(sk);
                }
            }
        } else {
            // Same rules as above, but without the server-gated exception for types 6, 7 and 8.
            for (int i = 0; i < cipherSuites.size(); i++) {
                final SessionParams sk = (SessionParams) cipherSuites.elementAt(i);
                final int type = sk.getKeyExchangeType();
                if (type == 2 && dssAllowed) {
                    if (sk.isExportable() || !exportOnly)
                        enabledCipherSuites.addElement(sk);
                } else if (type == 10 && rsaAllowed) {
                    if (sk.isExportable() || !exportOnly)
                        enabledCipherSuites.addElement(sk);
                } else if (type == 4 && dssAllowed) {
                    if (sk.isExportable() || !exportOnly)
                        enabledCipherSuites.addElement(sk);
                } else if (type == 3 && dssAllowed) {
                    if (sk.isExportable() || !exportOnly)
                        enabledCipherSuites.addElement(sk);
                } else if (type == 11 && rsaAllowed) {
                    if (sk.isExportable() || !exportOnly)
                        enabledCipherSuites.addElement(sk);
                } else if (type == 5 && ecdsaAllowed) {
                    if (sk.isExportable() || !exportOnly)
                        enabledCipherSuites.addElement(sk);
                } else if (type == 12 && hybridAllowed) {
                    if (sk.isExportable() || !exportOnly)
                        enabledCipherSuites.addElement(sk);
                } else if (type == 1 || type == 9) {
                    // these types need no certificate chain
                    if (sk.isExportable() || !exportOnly)
                        enabledCipherSuites.addElement(sk);
                } else if (type == 6 && rsaAllowed) {
                    if (sk.isExportable() || !exportOnly)
                        enabledCipherSuites.addElement(sk);
                } else if (type == 7 && rsaAllowed) {
                    RSAPublicKey pubKey = (RSAPublicKey) credentials.getChain("RSA", 0)[0].getPublicKey();
                    int len = pubKey.getModulus().bitLength();
                    // Same size rule as the server-gated branch: a 512-bit key pair, or an RSA
                    // modulus of at most 512 bits.
                    if ((credentials.getKeyPair(512) != null || (len <= 512)) && (sk.isExportable() || !exportOnly))
                        enabledCipherSuites.addElement(sk);
                } else if (type == 8 && rsaAllowed) {
                    RSAPublicKey pubKey = (RSAPublicKey) credentials.getChain("RSA", 0)[0].getPublicKey();
                    int len = pubKey.getModulus().bitLength();
                    // Same rule with 1024 bits; a 1024-bit modulus passes without a separate key
                    // pair.
                    if ((credentials.getKeyPair(1024) != null || (len <= 1024)) && (sk.isExportable() || !exportOnly))
                        enabledCipherSuites.addElement(sk);
                }
            }
        }
    }

    /**
     * @return a boolean representing whether or not the debug flag
     * has been set on the connection.
     */
    public boolean isDebugFlagSet() {
        return debugFlag;
    }

    public void setCertificateCallbackRef(Object callbackRef) {
        this.certificateCallbackRef = callbackRef;
    }

    /**
     * Set whether this connection is the client side.
     */
    public void setClient(boolean client) {
        // Runs on every call, so switching sides replaces the current session and resets the
        // handshake.
        this.client = client;

        if (client) {
            // reuse a cached session if there is one
            session = (TLSSessionImpl) sessionDB.get(sessionId);
            // No cached entry under sessionId, so the client starts a session with an empty
            // session ID (zero-length data).
            if (session == null) {
                session = new TLSSessionImpl(sessionId, sessionDB, new SessionId());
            }
        } else {
            // A server always starts a new session, with a 16-byte random ID drawn from
            // TLSConfiguration.getRandom().
            session = new TLSSessionImpl(sessionId, sessionDB, new SessionId(TLSConfiguration.getRandom()));
        }

        // Runs after the session is chosen, so the handshake is initialised against the session
        // that was just chosen.
        handshake.initHandshake();

    }

    public void setDebugFlag() {
        // The flag is also pushed to the handshake handler; nothing here clears it again.
        debugFlag = true;
        handshake.setDebugFlag();
    }

    public void setEnableSessionCreation(boolean flag) {
        session.setCacheable(flag);
    }

    /**
     * Every name is resolved and checked before cipherSuites is touched, so any failure throws
     * with both lists unchanged; an empty array leaves both lists empty.
     */
    public void setEnabledCipherSuites(String[] cipherSuiteNames) throws IllegalArgumentException {
        Vector entries = new Vector();

        for (int i = 0; i < cipherSuiteNames.length; i++) {
            try {
                SessionParams sk = CipherSuiteRegistry.findByName(cipherSuiteNames[i]);
                // Under exportOnly, a single non-exportable name rejects the whole call.
                if (exportOnly && !sk.isExportable()) {
                    throw new IllegalArgumentException(Resources.getMessage("45") + cipherSuiteNames[i]);
                }
                entries.addElement(sk);
            } catch (NoSuchAlgorithmException nsae) {
                throw new IllegalArgumentException(cipherSuiteNames[i] + " " + Resources.getMessage("134"));
            }
        }

        // Refilled in place, so anyone else holding this Vector sees the new contents.
        cipherSuites.removeAllElements();
        for (int i = 0; i < entries.size(); i++) {
            cipherSuites.addElement(entries.elementAt(i));
        }

        // strip out all the invalid crypto
        filterCipherSuites();
    }

    public void setHandshakeComplete(boolean hc) {

        this.handshakeComplete = hc;

        // Only a true value notifies listeners; passing false just clears the flag.
        if (hc) {
            TLSHandshakeCompletedEvent hce;

            // notify all listeners on completion of handshake
            hce = new TLSHandshakeCompletedEvent(this);

            // Listeners run synchronously in registration order on the calling thread; an
            // exception from one stops the ones after it.
            for (int i = 0; i < handshakeListeners.size(); i++) {
                ((TLSHandshakeCompletedListener) handshakeListeners.elementAt(i)).handshakeCompleted(hce);
            }
        }
    }

    /**
     * <p>Sets the handshake roll-back bug flag, the resume flag of the handshake.</p>
     */
    public void setHandshakeRollBackBug(boolean flag) {
        getHandshake().setHandshakeRollBackBug(flag);
    }

    /**
     * Explicitly force need for client authentication.
     */
    public void setNeedClientAuth(boolean flag) {
        needClientAuth = flag;
    }

    public void setVersion(CipherSuite v) {
        version = v;
    }

    public void setSession(TLSSessionImpl session) {
        this.session = session;
    }

    public void setWaitForCloseNotify(boolean b) {
        waitForCloseNotify = b;
    }

    public void setMaxFragmentLength(int length) {
        getRecordOutput().setMaxFragmentLength(length);
    }

    /**
     * <p>Send an Alert Message.</p>
     * <p>Note: This method is available only in SSL3 and TLS1 communication.</p>
     *
     * @param level       The alert level, 1 (warning) or 2 (fatal).
     * @param description The alert description code.
     */
    public void ssl_SendAlert(int level, int description) throws IOException {

        // SSL2 (internal major 0) is rejected before any check of level or description.
        if (version.getMajor() < 3) {
            throw new IOException(Resources.getMessage("133"));
        }
        if (level != Alert.LEVEL_WARNING && level != Alert.LEVEL_FATAL) {
            throw new IOException(Resources.getMessage("255"));
        }
        // Descriptions outside this set are rejected for every version.
        switch (description) {
        case 0:
        case 10:
        case 20:
        case 21:
        case 22:
        case 30:
        case 40:
        case 41:
        case 42:
        case 43:
        case 44:
        case 45:
        case 46:
        case 47:
        case 48:
        case 49:
        case 50:
        case 51:
        case 60:
        case 70:
        case 71:
        case 80:
        case 90:
        case 100:
            break;
        default:
            throw new IOException(Resources.getMessage("254"));
        }

        // Compares the name string exactly, not the major/minor pair. Example: under "SSL3",
        // description 50 is rejected here, while under "TLS1" only 41 is rejected.
        if (!version.getName().equals("TLS1")) {
            // descriptions that only exist in TLS1
            switch (description) {
            case 21:
            case 22:
            case 48:
            case 49:
            case 50:
            case 51:
            case 60:
            case 70:
            case 71:
            case 80:
            case 90:
            case 100:
                throw new IOException(Resources.getMessage("254"));
            default:
                break;
            }
        } else {
            switch (description) {
            case 41:
                throw new IOException(Resources.getMessage("254"));
            default:
                break;
            }
        }

        Alert alert = new Alert(level, description);
        // Goes straight to the record output, not through this.sendAlert, so no event is built and
        // no abort or exception follows a fatal alert here.
        getRecordOutput().sendAlert(alert);
    }

    public void startHandshake() throws IOException {
        // Set before delegating, so completeHandshake will not restart a handshake whose start
        // threw.
        handshakeStarted = true;
        handshake.startHandshake();
    }

}
