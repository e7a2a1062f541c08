package com.zalmerix.tls;

import java.io.Serializable;
import java.util.Enumeration;

/**
 * TLSSessionDB is an interface for a session database, storing
 * TLSSession objects by peer id or by session id.
 */
public interface TLSSessionDB {

    /**
     * Return the session stored under the specified key.
     */
    TLSSession get(Serializable key);

    /**
     * Return the session stored under the specified session id.
     */
    TLSSession get(byte[] sessionID);

    /**
     * Return an enumeration of the keys which identify the stored sessions.
     */
    Enumeration getKeys();

    /**
     * Add a session under the specified key.
     * @return the previous session stored under the key, if any.
     */
    TLSSession put(Serializable key, TLSSession sess);

    /**
     * Remove the session stored under the specified key.
     */
    TLSSession remove(Serializable key);

}
