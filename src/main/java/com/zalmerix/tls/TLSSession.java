package com.zalmerix.tls;

import java.io.Serializable;

/**
 * A TLS session, as stored in a TLSSessionDB.
 */
public interface TLSSession {

    /**
     * Returns the name of the peer.
     */
    Serializable getPeerID();

    /**
     * Removes the session from its session database.
     */
    void invalidate();

}
