package com.zalmerix.tls.event;

import com.zalmerix.tls.TLSConnection;

import java.util.EventObject;

/**
 * Tells that the handshake of a TLSConnection has completed.
 */
public class TLSHandshakeCompletedEvent extends EventObject {

    public TLSHandshakeCompletedEvent(TLSConnection connection) {
        // EventObject rejects a null source with IllegalArgumentException.
        super(connection);
    }

    /**
     * Returns the connection whose handshake completed.
     */
    public TLSConnection getConnection() {
        // The constructor accepts only a TLSConnection as source, so this cast holds.
        return (TLSConnection) source;
    }

}
