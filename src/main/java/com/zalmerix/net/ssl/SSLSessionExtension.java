package com.zalmerix.net.ssl;

/**
 * SSLSessionExtension is the SSLSession type implemented by the sessions
 * of this library; it also tells the protocol version of the session.
 *
 * @see SSLSession
 */
public interface SSLSessionExtension extends SSLSession {

    /**
     * Return the protocol version used for all connections in this session.
     */
    String getProtocolVersion ();
}
