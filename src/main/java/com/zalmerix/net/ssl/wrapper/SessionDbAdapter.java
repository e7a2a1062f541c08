/*
 * Adapts a SessionDB that holds SSLSession objects to the TLSSessionDB interface. Both put methods
 * wrap the incoming TLSSessionImpl in a SessionWrapper before storing it. Every method that
 * returns a session unwraps the SessionWrapper back to its TLS session and passes a null result
 * through as null. Keys, clear and isEmpty go straight to the wrapped database.
 */
package com.zalmerix.net.ssl.wrapper;

import com.zalmerix.net.ssl.SSLSession;
import com.zalmerix.net.ssl.SessionDB;
import com.zalmerix.tls.TLSSession;
import com.zalmerix.tls.TLSSessionDB;
import com.zalmerix.tls.session.TLSSessionImpl;

public final class SessionDbAdapter implements TLSSessionDB {
    SessionDB sessionDb;
    
    /** Creates a new instance of SessionDbAdapter */
    public SessionDbAdapter(SessionDB sessionDb) {
        this.sessionDb = sessionDb;    
    }
    
    public void clear() {
        sessionDb.clear();
    }    
    
    public TLSSession get(java.io.Serializable key) {
        SSLSession s = sessionDb.get(key);
        if (s == null) {
            return null;
        }
        // Every stored value must be a SessionWrapper; any other SSLSession placed directly in the
        // SessionDB makes this cast throw ClassCastException.
        return ((SessionWrapper)s).getTlsSession();
    }
    
    public TLSSession get(byte[] sessionID) {
        SSLSession s = sessionDb.get(sessionID);
        if (s == null) {
            return null;
        }
        return ((SessionWrapper)s).getTlsSession();        
    }
    
    public TLSSession getByPeerID(java.io.Serializable key) {
        SSLSession s = sessionDb.getByPeerID(key);
        if (s==null) {
            return null;
        }
        return ((SessionWrapper)s).getTlsSession();
    }
    
    /**
     * Keys are returned as stored, whether byte arrays or other Serializable keys.
     */
    public java.util.Enumeration getKeys() {
        return sessionDb.getKeys();
    }
    
    public java.util.Enumeration getSessions() {
        // The Vector is filled eagerly, so the returned enumeration is a snapshot that later puts
        // or removes do not change.
        java.util.Enumeration e = sessionDb.getSessions();
        java.util.Vector v = new java.util.Vector();
        while (e.hasMoreElements()) {
            v.addElement(((SessionWrapper)e.nextElement()).getTlsSession());
        }
        return v.elements();
    }
    
    public boolean isEmpty() {
        return sessionDb.isEmpty();
    }
    
    public TLSSession put(java.io.Serializable key, TLSSession tlsSession) {
        // The cast requires a TLSSessionImpl and fails before anything is stored; the result is
        // whatever sessionDb.put returns, unwrapped.
        SSLSession s = sessionDb.put(key, new SessionWrapper((TLSSessionImpl)tlsSession));
        if (s == null) {
            return null;
        }
        return ((SessionWrapper)s).getTlsSession();        
    }
    
    public TLSSession put(byte[] sessionID, TLSSession tlsSession) {
        SSLSession s = sessionDb.put(sessionID, new SessionWrapper((TLSSessionImpl)tlsSession));
        if (s == null) {
            return null;
        }
        return ((SessionWrapper)s).getTlsSession();        
    }
    
    public TLSSession remove(java.io.Serializable key) {
        SSLSession s = sessionDb.remove(key);
        if (s==null) {
            return null;
        }
        return ((SessionWrapper)s).getTlsSession();        
    }
    
    public TLSSession remove(byte[] sessionID) {
        SSLSession s = sessionDb.remove(sessionID);
        if (s==null) {
            return null;
        }
        return ((SessionWrapper)s).getTlsSession();        
    }
}
