package com.zalmerix.net.ssl.wrapper;

import com.zalmerix.net.ssl.HandshakeCompletedListener;
import com.zalmerix.net.ssl.SSLSession;
import com.zalmerix.net.ssl.SSLSocket;
import com.zalmerix.tls.session.TlsConnection;
import com.zalmerix.tls.session.TLSConfiguration;
import com.zalmerix.tls.session.TLSSessionImpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * TlsSocket is an implementation of SSLSocket that
 * manages a wrapper to the com.zalmerix.tls classes.
 */
public final class TlsSocket extends SSLSocket
{
	/** The TLS connection instance */
	private TlsConnection connection = null;
	
	/** Holds the TLS context used for configuration */
	private TLSConfiguration context;

	/** 
	 * Creates a new unconnected TlsSocket. The connection is initialized
	 * by a subsequent call to initConnection() after the socket is accepted.
	 */
	TlsSocket(TLSConfiguration context)
    {
		// The connection stays null until initConnection runs; every delegating method but close
		// and toString fails before then.
		this.context = context;
    }

	/** 
	 * Creates a TlsSocket connected to the specified host and port.
	 * @param host the remote host.
	 * @param port the remote port.
	 * @exception IOException if the socket cannot be created.
	 */
	TlsSocket(TLSConfiguration context, String host, int port)
		throws IOException, UnknownHostException
    {
    	// The superclass connects first, because initConnection needs the socket's streams and
    	// remote address.
    	super(host, port);
    	
    	//get context    	
		this.context = context;
		
		//create connection
		initConnection(true);
    }

	/** 
	 * Creates a TlsSocket and connects to the specified host and port,
	 * bound to the specified local address and local port.
	 * @param host the remote host.
	 * @param port the remote port.
	 * @param localHost the local address.
	 * @param localPort the local port.
	 * @exception IOException if the socket cannot be created.
	 */
	TlsSocket(TLSConfiguration context, String host, int port, InetAddress localHost, int localPort)
		throws IOException, UnknownHostException
    {
    	super(host, port, localHost, localPort);
    	
    	//get context
		this.context = context;
		
		//create connection
		initConnection(true);
    }

	/** 
	 * Creates a TlsSocket connected to the specified remote address and port. 
	 * @param address the remote address.
	 * @param port the remote port.
	 * @exception IOException if the socket cannot be created.
	 */
	TlsSocket(TLSConfiguration context, InetAddress address, int port)
		throws IOException, UnknownHostException
    {
    	super(address, port);

    	//get context    	
		this.context = context;
		
		//create connection
		initConnection(true);
    }

	/** 
	 * Creates a TlsSocket connected to the specified remote address and port,
	 * bound to the specified local address and local port.
	 * @param address the remote address.
	 * @param port the remote port.
	 * @param localHost the local address.
	 * @param localPort the local port.
	 * @exception IOException if the socket cannot be created.
	 */
	TlsSocket(TLSConfiguration context, InetAddress address, int port, InetAddress localHost, int localPort)
		throws IOException, UnknownHostException
    {
    	super(address, port, localHost, localPort);

    	//get context
		this.context = context;
		
		//create connection
		initConnection(true);
	}

	//of all the constructors, only the one that takes just a context
	//does not initialize the connection
	
	/**
	 * Adds a listener which will be notified when a SSL handshake is 
	 * complete on this socket.
	 * @param l the listener to be notified when the handshake is complete.
	 */
	public void addHandshakeCompletedListener(HandshakeCompletedListener l)
    {
        HandshakeListenerAdapter hl = new HandshakeListenerAdapter(l, this);
        connection.addHandshakeCompletedListener(hl);
    }
    
	/**
	 * Closes the SSL connection. The socket is also closed.
	 * @exception IOException if an I/O error occurs.
	 */
	public void close() throws IOException
    {
		// The TLS connection is closed before the socket so its closing messages can still be
		// written.
		// java.net.Socket's constructor closes after a failed connect, before there is a connection.
		try {
			if (connection != null)
				connection.close();
		} finally {
			super.close();
		}
    }
    
	/**
	 * Returns whether new SSL sessions may be established by this socket.
	 * @return true if new sessions may be established; false otherwise.
	 */
	public boolean getEnableSessionCreation()
    {
    	return connection.getEnableSessionCreation();
    }

	/**
	 * Returns the names of the cipher suites which could be used for SSL
	 * connections.
	 * @return the array of enabled cipher suite names.
	 */
	public String[] getEnabledCipherSuites()
    {
        return connection.getEnabledCipherSuites();
    }
    
	/**
	 * Returns the input stream of the SSL connection.
	 * @return the InputStream to read from its peer.
	 * @exception IOException if an I/O error occurs while creating the stream.
	 */
	public InputStream getInputStream() throws IOException
    {
        return connection.getInputStream();
    }

	/**
	 * Returns whether the socket requires client authentication.
	 * @return true if client authentication is requires; false otherwise.
	 */
	public boolean getNeedClientAuth()
    {
    	return connection.getNeedClientAuth();
    }

	/**
	 * Returns the output stream of the SSL connection.
	 * @return the OutputStream to write to its peer.
	 * @exception IOException if an I/O error occurs while creating the stream.
	 */
	public OutputStream getOutputStream() throws IOException
    {
        return connection.getOutputStream();
    }
    
	/**
	 * Gets the SSL session.
	 * @return the SSLSession.
	 */
	public SSLSession getSession()
    {
		//get session
    	TLSSessionImpl s = (TLSSessionImpl)connection.getSession();
            
    	//given it to a wrapper
    	return new SessionWrapper(s);
    }
    
	/**
	 * Returns the names of the cipher suites supported by this implementation.
	 * @return the array of supported cipher suite names.
	 */
	public String[] getSupportedCipherSuites()
    {
        return TLSConfiguration.getSupportedCipherSuiteNames();
    }

	/**
	 * Returns whether the socket uses client mode.
	 * @return true if the socket uses client mode; false otherwise.
	 */
	public boolean getUseClientMode()
    {
    	return connection.isClient();		
    }
    
	/**
	 * Removes a listener which will be notified when a SSL handshake is 
	 * complete on this socket.
	 * @param l the listener to be removed.
	 */
	public void removeHandshakeCompletedListener(HandshakeCompletedListener l)
    {
        HandshakeListenerAdapter hl = new HandshakeListenerAdapter(l, this);		
    	connection.removeHandshakeCompletedListener(hl);        
    }   
    
	/** 
	 * Creates and initializes the TLS connection, which includes creating the
	 * peer id instance.
	 * @param clientMode true if in client mode.
	 * @exception IOException if an I/O error occurs while creating the streams.
	 */
	void initConnection(boolean clientMode)
        throws IOException
    {
		//get data streams
		InputStream is = super.getInputStream();
		// The raw socket streams are used here; the overridden getters return the TLS streams
		// instead.
		OutputStream os = super.getOutputStream();
		
		//create host name
		String name = new StringBuffer(getInetAddress().getHostAddress())
            .append(":")
            .append(getPort()).toString();
            
        // Nagle's algorithm is turned off on every TLS socket so small handshake records go out
        // without delay.
        super.setTcpNoDelay(true);
        
        //create connection
		if (clientMode)
        {
			// The peer key "address:port" lets sessions be found again for the same peer endpoint.
			connection = (TlsConnection)context.createClientConnection(is, os, new PeerKey(name));
        }
        else
        {
        	connection = (TlsConnection)context.createServerConnection(is, os, new PeerKey(name));        
        }
    }
    
    /**
     * Sets whether new SSL sessions may be established by this socket.
     * @param b true if new sessions may be established; false otherwise.
     */
    public void setEnableSessionCreation(boolean b)
    {
        connection.setEnableSessionCreation(b);        
    }
    
    /**
     * Sets the names of the cipher suites that could be used for SSL connections.
     * @param s an array of cipher suite names.
     */
    public void setEnabledCipherSuites(String[] s)
    {
        connection.setEnabledCipherSuites(s);        
    }
    
    /**
     * Sets whether client authentication is needed.
     * @param b true if needed; false otherwise.
     */
    public void setNeedClientAuth(boolean b)
    {
        connection.setNeedClientAuth(b);                        
    }
    
	/**
	 * Sets whether this connection will be using client mode.
	 * @param b true if in client mode; false otherwise.
	 */
	public void setUseClientMode(boolean b)
    {
        connection.setClient(b);                        	        	
    }
    
	/**
	 * Initiates the SSL handshake protocol.
	 * @exception IOException if an I/O error occurs while performing handshake.
	 */
	public void startHandshake() throws IOException
    {
        // The first call returns once the handshake is done; a later one starts a new handshake.
        if (connection.isHandshakeComplete())
            connection.startHandshake();
        else
            connection.completeHandshake();
    }

    public String toString()
    {
        StringBuffer tlsSocketBuff = new StringBuffer();
        tlsSocketBuff.append(super.toString());
        // The connection is null until initConnection, so an accepted socket shows only the socket
        // before it is set up.
        if (connection != null)
            tlsSocketBuff.append(connection.toString());
        return tlsSocketBuff.toString();
    }
    
}
