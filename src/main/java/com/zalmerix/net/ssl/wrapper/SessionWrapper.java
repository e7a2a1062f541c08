package com.zalmerix.net.ssl.wrapper;

import com.zalmerix.net.ssl.SSLPeerUnverifiedException;
import com.zalmerix.net.ssl.SSLSessionBindingEvent;
import com.zalmerix.net.ssl.SSLSessionBindingListener;
import com.zalmerix.net.ssl.SSLSessionContext;
import com.zalmerix.net.ssl.SSLSessionExtension;
import com.zalmerix.tls.session.TLSSessionImpl;

import java.security.cert.Certificate;

/**
 * SessionWrapper is an implementation of SSLSession that is a wrapper to a
 * TlsSession instance.
 */
public final class SessionWrapper implements SSLSessionExtension
{
	/** TlsSession instance */
	private TLSSessionImpl session;

	/**
	 * Constructor. Wraps the supplied TlsSession.
	 */
	public SessionWrapper(TLSSessionImpl session)
	{
		this.session = session;
	}

	/**
	 * Returns the name of the SSL cipher suite used for all connections
	 * in this session.
	 * @return the String that describes the cipher suite.
	 */
	public String getCipherSuite()
	{
		return session.getCipherSuite();
	}

	/** 
	 * Returns the time this session was created.
	 * @return the long that represents the time this session was created. 
	 * Expressed in milliseconds.
	 */
	public long getCreationTime()
	{
        // The creation time is converted to milliseconds since the epoch.
        return session.getCreationTime().getTime();
	}

	/** 
	 * Returns the identifier for this session.
	 * @return the byte array for the session identifier.
	 */
	public byte[] getId()
	{
		// The session id is converted to its raw bytes, which is also the form session database
		// keys use.
		return session.getSessionId().getData();
	}

	/** 
	 * Returns the last time this session was accessed with a new connection.
	 * @return the long that represents the last access time. Expressed in milliseconds.
	 */
	public long getLastAccessedTime()
	{
        // The last access time is taken from the latest connection creation on this session.
        return session.getLastConnectionCreationTime().getTime();
	}

	/**
	 * Returns the mastersecret for this session.
	 * @return the byte array containing the master secret.
	 */
	public byte[] getMasterSecret()
	{
		// The returned master secret comes straight from the session.
		return session.getSessionIdBytes();
	}

	/**
	 * Returns the PeerCertificate for this session.
	 * @return the array of certificates.
	 * @exception SSLPeerUnverifiedException if the peers have not been verified.
	 */
	public Certificate [] getPeerCertificates() throws SSLPeerUnverifiedException
	{
		return session.getPeerCertificates();
	}
	
	/**
	 * Returns the host of the peer in this session.
	 * @return the String that contains the host of the peer.
	 */
	public String getPeerHost()
	{
		// The peer id is a PeerKey, so this gives "address:port" rather than a host name.
		return session.getPeerID().toString();
	}

	/**
	 * Returns the protocol version used for all connections in this session.
	 * @return the String that describes the protocol.
	 */
	public String getProtocolVersion()
	{
		return session.getProtocolVersion().toString();
	}

    /**
     * Returns the SSLSessionContext for the session.
     * @return the SSLSessionContext for the session.
     */
    public SSLSessionContext getSessionContext()
    {
        // Each call wraps the same session database in a new context object.
        return new TlsSessionContext(session.getSessionDatabase());
    }    

	/**
	 * Returns the TLS session instance wrapped by this object.
	 * @return the underlying TlsSession.
	 */
	public TLSSessionImpl getTlsSession()
	{
		return session;
	}
	
	/**
	 * Returns the object set for the name.
	 * @param name the name for which to retrieve the value.
	 * @return the object set for the name, or null if none set.
	 */
	public Object getValue(String name)
	{
        return session.getValue(name);
	}
	
    /** 
    * Returns the list of the names of the objects bound to this session.
    * @return the list of names of the objects bound to this session.
    */
    public String [] getValueNames()
    {
        return session.getValueNames();
    }
    
    /**
     * Invalidates the SSL session.
     */
    public void invalidate()
    {
        session.invalidate();
    }
   
    /**
     * Binds the named value to this session and invokes any 
     * SSLSessionBindingListeners.
     * @param name the name to bind the object to.
     * @param o the object to bind.
     */    
    public void putValue(String name, Object o)
    {
        // The listener is notified before the value is stored, so a failing valueBound leaves the
        // session unchanged.
        if (o instanceof SSLSessionBindingListener)
        {
            SSLSessionBindingEvent event = new SSLSessionBindingEvent(this, name);
            ((SSLSessionBindingListener)o).valueBound(event);
        }
        session.putValue(name, o);
    }
    
    /**
     * Removes the named value from this session.
     * @param name the name of the object to remove.
     */    
    public void removeValue(String name)
    {
        // Only a value that was actually present and is a listener gets an event; null means
        // nothing was bound.
        Object o = session.removeValue(name);
        if (o instanceof SSLSessionBindingListener)
        {
            SSLSessionBindingEvent event = new SSLSessionBindingEvent(this, name);
            ((SSLSessionBindingListener)o).valueUnbound(event);
        }
    }   
}
