package com.zalmerix.net.ssl;

/**
 * Indicates an error detected by the SSL subsystem.
 *
 */
public class SSLException extends java.io.IOException {

    /**
     * Constructs an exception with a detail message.
     * @param reason describes the problem
     */
    public SSLException (String reason) {
        // Extends IOException, so stream code that catches IOException also catches it.
        super(reason);
    }
}
