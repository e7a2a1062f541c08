package com.zalmerix.net.ssl;

import java.security.cert.Certificate;

/**
 * <p>The SSLSession interface is used to represent session information
 * about an established session between two peers. The information in
 * the session describes the security parameters (including the
 * ciphersuite used). It also provides access to the certificate chain
 * used for authentication.
 * </p>
 *
 * @see SSLSessionContext
 */
public interface SSLSession {

   /**
     * Return the cipher suite in use on this connection.
     */
    String getCipherSuite ();

    /**
     * Return the time in milliseconds that this session was created.
     */
    long getCreationTime ();

    /**
     * Return the identifier for this SSL/TLS session.
     */
    byte[] getId ();

    /**
     * Return the last time in milliseconds that this session was accessed.
     */
    long getLastAccessedTime ();

    /**
     * Return the certificate chain used by the peer to authenticate itself.
     * The first certificate is the peer's identifying certificate, and
     * subsequent certificates (if any) certify the authority of the
     * first certificate.
     * @return Certificate[]
     * @throws SSLPeerUnverifiedException if the peer's identity has not
     * been verified.
     * 
     * @see SSLSocketFactory
     * @see SSLSocket#getSession
     */
    Certificate[] getPeerCertificates ()
            throws SSLPeerUnverifiedException;

    /**
     * Return the host associated with this SSLSession
     * @return String
     */
    String getPeerHost ();

    /**
     * Return the context within which this session is valid.
     */
    SSLSessionContext getSessionContext ();

    /**
     * Return the object bound to that name in this session, or null if 
     * no object has that name. The values in an SSLSession can be used to store
     * application specific state.
     * @param name the name of the value to be returned
     */
    Object getValue (String name);

    /**
     * Return the String names which are bound in this session.
     */
    String[] getValueNames ();

    /**
     * Invalidates this session so that it is not resumed by future
     * handshakes.
     */
    void invalidate ();

    /**
     * Bind the specified object to the name in this session.
     * @param name the name to which the value will be bound.
     * @param value the Object to be bound.
     */
    void putValue (String name, Object value);

    /**
     * Remove the object bound to the specified name in this session.
     * @param name the name
     */
    void removeValue (String name);
}
