package com.zalmerix.tls.event;

import java.util.EventListener;

/**
 * Receives the handshake-completed events of a TLSConnection.
 */
public interface TLSHandshakeCompletedListener extends EventListener {

    /**
     * event.getConnection() gives the connection whose handshake finished.
     */
    void handshakeCompleted(TLSHandshakeCompletedEvent event);

}
