package com.zalmerix.tls.session;

import com.zalmerix.tls.TLSSession;
import com.zalmerix.tls.TLSSessionDB;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Session cache
 *
 */
public final class SessionCache implements TLSSessionDB {

    /**
     * Hashtable rejects null keys and values with a NullPointerException.
     */
    private Hashtable sessions = new Hashtable();

    /**
     * Removes all sessions from the cache.
     */
    public synchronized void clear() {
        sessions.clear();
    }

    /**
     * Retrieves the session with the specified key, or null if
     * there is none.
     *
     * @param key key for looking up the session
     * @return session
     */
    public synchronized TLSSession get(Serializable key) {
        return (TLSSession) sessions.get(key);
    }

    /**
     * Retrieves the session with the specified session id, or null if
     * there is none.
     *
     * @param id session id bytes for looking up the session
     * @return session
     */
    public synchronized TLSSession get(byte[] id) {
        // Byte ids are wrapped in a SessionId so that lookup compares contents. A session stored
        // under a raw byte[] key through put(Serializable) is not found here, since arrays compare
        // by identity.
        return get(new SessionId(id));
    }

    /**
     * <p>Retrieves the session with the specified peer ID, or null
     * if there is none.</p>
     *
     * @param peerId the peer's unique id
     * @return TLSSession
     */
    public synchronized TLSSession getByPeerID(Serializable peerId) {
        // This is a linear scan. When several sessions belong to one peer, which one is returned
        // depends on table order. A null peerId throws.
        for (Enumeration e = sessions.elements(); e.hasMoreElements();) {
            TLSSession s = (TLSSession) e.nextElement();
            if (peerId.equals(s.getPeerID())) {
                return s;
            }
        }
        return null;
    }

    /**
     * Returns a list of the keys.
     *
     * @return list of keys
     */
    public synchronized Enumeration getKeys() {
        // The enumeration is walked after the lock is released, so it gives no consistent view
        // while other threads put or remove.
        return sessions.keys();
    }

    /**
     * Returns a list of the session values.
     *
     * @return list of session values
     */
    public synchronized Enumeration getSessions() {
        return sessions.elements();
    }

    /**
     * Returns the number of entries in the session database.
     *
     * @return the number of entries in the database
     */
    public synchronized int size() {
        return sessions.size();
    }

    /**
     * Tests to see if there are any entries in the session database.
     *
     * @return true if there are no entries in the database
     */
    public synchronized boolean isEmpty() {
        return sessions.isEmpty();
    }

    /**
     * Puts the key and session into the database.
     *
     * @param key     key to store the session under
     * @param session the session
     * @return the session previously stored under the key
     */
    public synchronized TLSSession put(Serializable key, TLSSession session) {
        return (TLSSession) sessions.put(key, session);
    }

    /**
     * Puts the key and session into the database.
     *
     * @param sessionId the session id to store the session under
     * @param session   the session
     * @return the session previously stored under the session id
     */
    public synchronized TLSSession put(byte[] sessionId, TLSSession session) {
        // SessionId keeps the array itself, so changing it after this call changes the stored key.
        return put(new SessionId(sessionId), session);
    }

    /**
     * Removes the session from the cache.
     *
     * @param key indentifies the session
     * @return session being removed from db
     */
    public synchronized TLSSession remove(Serializable key) {
        return (TLSSession) sessions.remove(key);
    }

    /**
     * Removes the session from the cache.
     *
     * @param sessionId the session id of the session
     * @return session removed from db
     */
    public synchronized TLSSession remove(byte[] sessionId) {
        return remove(new SessionId(sessionId));
    }

}
