package com.zalmerix.net.ssl;

/**
 * Indicates that the peer's identity has not been verified.
 *
 */
public class SSLPeerUnverifiedException extends SSLException {

    /**
     * Constructs an exception with a detail message.
     * @param reason describes the problem
     */
    public SSLPeerUnverifiedException (String reason) {
        // Caught by any handler for SSLException or IOException.
        super(reason);
    }
}
