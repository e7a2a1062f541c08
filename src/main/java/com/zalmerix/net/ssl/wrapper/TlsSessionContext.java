package com.zalmerix.net.ssl.wrapper;

import com.zalmerix.net.ssl.SSLSession;
import com.zalmerix.net.ssl.SSLSessionContext;
import com.zalmerix.tls.TLSSessionDB;
import com.zalmerix.tls.session.SessionId;
import com.zalmerix.tls.session.TLSSessionImpl;

import java.util.Enumeration;
import java.util.Vector;

final class TlsSessionContext implements SSLSessionContext
{	
	/** TLS session database. */
    private TLSSessionDB sessionDb;
    
	/**
	 * Constructor.
	 */
    public TlsSessionContext(TLSSessionDB sessionDb)
    {
        // The database is held, not copied, so ids and sessions reflect its current contents.
        this.sessionDb = sessionDb;
    }    
    
    /**
     * Returns an Enumeration of the session ids of all the SSLSession objects 
     * in this SSLSessionContext.
     * @return a list of the session ids.
     */
    public Enumeration getIds()
    {
        //get the session keys
        Enumeration enumeration = sessionDb.getKeys();
        
        //create list of ids
        Vector vector = new Vector();
        
        //loop keys
        while (enumeration.hasMoreElements())
        {
            //get key
            Object key = enumeration.nextElement();
            
            //if byte array, this is a session key
            if (key instanceof byte[])
            {
                //add id to the list
                vector.addElement(key);
            }
            else if (key instanceof SessionId)
            {
                vector.addElement(((SessionId)key).getData());
            }
        }
        
        //return enumeration of ids
        return vector.elements();
    }
    
    /**
     * Returns the SSLSession associated with the supplied session id.
     * @param data the session id data (byte array) to find.
     * @return the SSLSession associated with the supplied session id.
     */
    public SSLSession getSession(byte[] data)
    {
        //return the session associated with the session id, or null if there is none
        TLSSessionImpl s = (TLSSessionImpl)sessionDb.get(data);
        return s == null ? null : new SessionWrapper(s);
    }
}
