package com.zalmerix.tls;

import java.io.Serializable;
import java.util.Enumeration;

/**
 * TLSSessionDB is an interface for a session database, storing
 * TLSSession objects by peer id or by session id.
 */
public interface TLSSessionDB {

    /**
     * Clear the entire session table
     */
    void clear();

    /**
     * Return the session stored under the specified key.
     */
    TLSSession get(Serializable key);

    /**
     * Return the session stored under the specified session id.
     */
    TLSSession get(byte[] sessionID);

    /**
     * Return the session of the specified peer id.
     */
    TLSSession getByPeerID(Serializable peerID);

    /**
     * Return an enumeration of the keys which identify the stored sessions.
     */
    Enumeration getKeys();

    /**
     * Return an enumeration of the stored sessions.
     */
    Enumeration getSessions();

    /**
     * Return true if the database holds no session.
     */
    boolean isEmpty();

    /**
     * Add a session under the specified key.
     * @return the previous session stored under the key, if any.
     */
    TLSSession put(Serializable key, TLSSession sess);

    /**
     * Add a session under the specified session id.
     */
    TLSSession put(byte[] sessionID, TLSSession sess);

    /**
     * Remove the session stored under the specified key.
     */
    TLSSession remove(Serializable key);

    /**
     * Remove the session stored under the specified session id.
     */
    TLSSession remove(byte[] sessionID);

}
