package com.zalmerix.net.ssl;

import java.security.cert.Certificate;

/**
 * This class delivers events to indicate that the SSL handshake process
 * has been completed.
 * The event indicates the cipher suite used for the connection, as
 * well as the negotiated session that has been established.
 *
 */
public class HandshakeCompletedEvent extends java.util.EventObject {

    /**
     * Stored as given. The cipher-suite and certificate getters read from it, so a null session
     * makes them throw NullPointerException.
     */
    private SSLSession session;

    /**
     * Constructor for an event recording when a connection has 
     * finished SSL/TLS handshaking and is ready to be used.
     * @param socket socket on which the event occured
     * @param session current SSLSession
     *
     */
    public HandshakeCompletedEvent (SSLSocket socket, SSLSession session) {
        // The socket becomes the EventObject source, which getSocket casts back. EventObject
        // rejects a null source with IllegalArgumentException.
        super(socket);
        this.session = session;
    }

    /**
     * Returns the cipher suite in use on this connection.
     * @return String representing cipher suite.
     */
    public String getCipherSuite () {
        return session.getCipherSuite();
    }

    /**
     * Returns the certificate chain of the peer.
     * @return Certificate array
     * @throws SSLPeerUnverifiedException
     * @see SSLSession#getPeerCertificates()
     */
    public Certificate[] getPeerCertificates () 
        throws SSLPeerUnverifiedException {
        return session.getPeerCertificates();
    }

    /**
     * Returns an SSLSession that was available during the handshake
     * that triggered this event.
     * @return SSLSession
     */
    public SSLSession getSession ()  {
        return session;
    }

    /**
     * Returns the socket on which this event occured.
     * @return SSLSocket
     * @see #getSession()
     */
    public SSLSocket getSocket ()  {
        // The cast holds because the constructor only takes an SSLSocket as the source.
        return (SSLSocket) getSource();
    }
}
