package com.zalmerix.net.ssl;

import java.io.Serializable;
import java.util.Enumeration;

/**
 * SessionDB is an interface for a session database, storing
 * SSLSession objects by peer id or by session id.
 *
 */
public interface SessionDB {

    /**
     * Clear the entire session table 
     */
    void clear();

    /**
     * Return the session information based on the specified id. 
     * @param peerID element to use for searching for the SSLSession object
     *
     */
    SSLSession get (Serializable peerID);
    
    /**
     * Return the session information based on the specified session id. 
     * @param sessionID element to use for searching for the SSLSession object
     *
     */
    SSLSession get (byte[] sessionID);
    
    /**
     * Return the session information based on the specified peer id. 
     * @param peerID element to use for searching for the SSLSession object
     *
     */
    SSLSession getByPeerID (Serializable peerID);
    
    /**
     * Return an enumeration of the keys which identify the stored sessions.
     * @return Enumeration
     *
     */
    Enumeration getKeys();
    
    /**
     * Return an enumeration of SSLSessions in this table. 
     * @return Enumeration
     * 
     */
    Enumeration getSessions();
    
    /**
     * Return a boolean to indicate whether the database contains any 
     * SSLSession information.
     * @return boolean
     *
     */
    boolean isEmpty();
    
    /**
     * Add a new SSLSession based on its peerID into the database. 
     * @param peerID element to use for identifying the SSLSession object.
     * @param sess SSLSession object to be added.
     * @return the previous session object stored under the key, if any.
     *
     */
    SSLSession put (Serializable peerID, SSLSession sess);

    /**
     *
     * Add a new SSLSession based on its sessionID into the database. 
     */
    SSLSession put (byte[] sessionID, SSLSession sess);
    
    /**
     * Remove the session association based on its peer ID.
     */
    SSLSession remove (Serializable peerID);
    
    /**
     * Remove the session association based on its session id.
     *
     */
    SSLSession remove (byte[] sessionID);

}
