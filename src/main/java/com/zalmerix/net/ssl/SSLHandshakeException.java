package com.zalmerix.net.ssl;

/**
 * Indicates that the client and server could not negotiate the
 * desired level of security.
 *
 */
public class SSLHandshakeException extends SSLException {

    /**
     * Constructs an exception with a detail message.
     * @param reason describes the problem
     */
    public SSLHandshakeException (String reason) {
        // Handlers for SSLException or IOException also catch this exception.
        super(reason);
    }
}
