package com.zalmerix.net.ssl;

/**
 * This interface is implemented by any class which wants to receive
 * notifications about the completion of an SSL handshake on a connection.
 *
 * @see SSLSocket#addHandshakeCompletedListener
 */
public interface HandshakeCompletedListener extends java.util.EventListener {

    /**
     * Invoked when the handshake on the connection has completed.
     * @param event the handshake completion event
     */
    void handshakeCompleted (HandshakeCompletedEvent event);
}
