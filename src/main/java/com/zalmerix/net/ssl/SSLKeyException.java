package com.zalmerix.net.ssl;

/**
 * Indicates a bad SSL key.
 *
 */
public class SSLKeyException extends SSLException {

    /**
     * Constructs an exception with a detail message.
     * @param reason describes the problem
     */
    public SSLKeyException (String reason) {
        // Caught by any handler for SSLException or IOException.
        super(reason);
    }
}
