package com.zalmerix.net.ssl;

/**
 * Indicates an error in the operation of the SSL protocol.
 *
 */
public class SSLProtocolException extends SSLException {

    /**
     * Constructs an exception with a detail message.
     * @param reason describes the problem
     */
    public SSLProtocolException (String reason) {
        // Caught by any handler for SSLException or IOException.
        super(reason);
    }
}
