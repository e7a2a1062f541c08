package com.zalmerix.net.ssl.wrapper;

import com.zalmerix.net.ssl.SSLServerSocket;
import com.zalmerix.tls.session.TLSConfiguration;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

/**
 * TlsServerSocket is an implementation of SSLServerSocket that
 * manages a wrapper to the com.zalmerix.tls classes.
 */
public final class TlsServerSocket extends SSLServerSocket
{
	/** Holds the TLS context used for configuration */
	TLSConfiguration context;		

	/** True if the socket should be in client mode */
	boolean useClientMode = false;
	
	/** True if session creation is enabled */
	boolean sessionCreationEnabled = true;
	
	/** True is client authentication is required */
	boolean needClientAuth = false;
		
	/** 
	 * Creates a new TlsServerSocket on the supplied port.
	 * The server binds to any local IP address.
	 * @param port the port to bind to.
	 * @exception IOException if the ServerSocket cannot be created or bound.
	 */
	TlsServerSocket(TLSConfiguration context, int port)
		throws IOException
    {
    	// The port is bound here; the TLS connection is set up per socket in accept().
    	super(port);
		this.context = context;
    }

	/** 
	 * Creates a new TlsServerSocket on the supplied port with the specified
	 * backlog.
	 * The server binds to any local IP address.
	 * @param port the port to bind to.
	 * @param backlog the backlog queue size.
	 * @exception IOException if the ServerSocket cannot be created or bound.
	 */
	TlsServerSocket(TLSConfiguration context, int port, int backlog)
		throws IOException
    {
    	super(port, backlog);
		this.context = context;
    }

	/** 
	 * Creates a new TlsServerSocket on the supplied port with the specified
	 * backlog and bound to the specified IP address.
	 * @param port the port to bind to.
	 * @param backlog the backlog queue size.
	 * @param addr the local IP address.
	 * @exception IOException if the ServerSocket cannot be created or bound.
	 */
	TlsServerSocket(TLSConfiguration context, int port, int backlog, InetAddress addr)
		throws IOException
    {
    	super(port, backlog, addr);
		this.context = context;
    }
	
	/**
	 * Accepts a new connection.
	 * @return the TlsSocket bound to a new connection.
	 */
	public Socket accept()
		throws IOException
    {
		// The unconnected socket has no connection until initConnection, so it must not be used
		// before that.
		TlsSocket s = new TlsSocket(context);
		
		//accept connection
        implAccept(s);
		
		//init the connection
        s.initConnection(useClientMode);
        
        //set creation and authentication flags
        s.setEnableSessionCreation(sessionCreationEnabled);
        // The flags are read at accept time, so changing them affects only sockets accepted
        // afterwards.
        s.setNeedClientAuth(needClientAuth);
        
        //return a reference to the socket
    	return s;
    }
    
	/**
	 * Returns whether new SSL sessions may be established by this socket.
	 * @return true if new sessions may be established; false otherwise.
	 */
	public boolean getEnableSessionCreation()
    {
    	return sessionCreationEnabled;
    }
    
	/**
	 * Returns the names of the cipher suites which could be used for SSL
	 * connections.
	 * @return the array of enabled cipher suite names.
	 */
	public String[] getEnabledCipherSuites()
    {
    	// The enabled suites live in the shared context, not in this server socket.
    	return context.getEnabledCipherSuites();
    }

	/**
	 * Returns whether the socket requires client authentication.
	 * @return true if client authentication is requires; false otherwise.
	 */
	public boolean getNeedClientAuth()
    {
    	return needClientAuth;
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
    	return useClientMode;
    }
    
	/**
	 * Sets whether new SSL sessions may be established by the sockets.
	 * @param b true if new sessions may be established; false otherwise.
	 */
	public void setEnableSessionCreation(boolean b)
    {
    	sessionCreationEnabled = b;
    }
    
	/**
	 * Sets the names of the cipher suites that could be used for SSL connections.
	 * @param s an array of cipher suite names.
	 */
	public void setEnabledCipherSuites(String[] s)
    {
    	// This writes to the shared context and so also affects other sockets that use it.
    	context.setCipherSuites(s);        
    }

	/**
	 * Sets whether client authentication is needed.
	 * @param b true if needed; false otherwise.
	 */
	public void setNeedClientAuth(boolean b)
	{
		// Stored here and applied to each connection in accept().
		needClientAuth = b;
	}

	/**
	 * Sets whether connections accepted by this server socket will use client mode.
	 * @param b true if in client mode; false otherwise.
	 */
	public void setUseClientMode(boolean b)
	{
		useClientMode = b;
	}
}
