package com.zalmerix.tls;

/**
 * A TLS connection over a pair of streams, as created by
 * TLSConfiguration.createClientConnection / createServerConnection.
 */
public interface TLSConnection {

    /**
     * Returns the session of this connection.
     */
    TLSSession getSession();

}
