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
import java.net.Socket;
import java.net.SocketException;

/**
 * TlsClientSocket is an implementation of SSLSocket that
 * manages a wrapper to the com.zalmerix.tls classes.
 */
public final class TlsClientSocket extends SSLSocket
{
	/** The underlying socket */
	private Socket socket;
	
	/** The TLS connection instance */
	public TlsConnection connection = null;
	
	/** Holds the TLS context used for configuration */
	private TLSConfiguration context;

	/** 
	 * Flag which indicates if the socket should be closed when the TLS
	 * connection is closed.
	 */
	private boolean closeSocket;
	
	/** 
	 * Creates a new TlsClientSocket that layers over the supplied socket.
	 * A new TlsConnection instance is created via the TLSConfiguration instance.
	 * @param socket the underlying socket.
	 * @param context the context to use for configuration.
	 * @param host the host name or IP address.
	 * @param port the port number.
	 * @param closeSocket the flag which indicates if the socket should be closed when the TLS connection is closed.
	 * @exception IOException if the streams of the supplied socket cannot be obtained.
	 */
	TlsClientSocket(Socket socket, TLSConfiguration context, String host, int port, boolean closeSocket)
		throws IOException
    {
		//initialize socket and streams
		this.socket = socket;
		// When false, close() leaves the underlying socket open for the caller to reuse or close.
		this.closeSocket = closeSocket;
		InputStream is = socket.getInputStream();
		OutputStream os = socket.getOutputStream();
		String name = new StringBuffer(socket.getInetAddress().getHostAddress()).append(":").append(socket.getPort()).toString();
		// The connection is always created in client mode; the host and port parameters play no
		// part in it.
		connection = (TlsConnection)context.createClientConnection(is, os, new PeerKey(name));
    }

	/**
	 * Adds a listener which will be notified when a SSL handshake is 
	 * complete on this socket.
	 * @param l the listener to be notified when the handshake is complete.
	 */
	public void addHandshakeCompletedListener(HandshakeCompletedListener l)
    {
        // A new adapter is created on every call, so removal relies on the adapter's equals
        // comparing the wrapped listener.
        HandshakeListenerAdapter hl = new HandshakeListenerAdapter(l, this);
        connection.addHandshakeCompletedListener(hl);
    }
    
	/**
	 * Closes the SSL connection. The underlying socket is optionally closed.
	 * @exception IOException if closing either the connection or socket failed.
	 */
	public void close() throws IOException
    {
		// The TLS connection is closed first, so its closing messages can still go out while the
		// socket is open.
		try {
			connection.close();
		} finally {
			if (closeSocket)
			{
				socket.close();
			}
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
	 * Returns the address of the remote endpoint.
	 * @return the InetAddress which represents the remote address.
	 */  
	public InetAddress getInetAddress()
    {
        return socket.getInetAddress();
    }
    
	/**
	 * Returns the input stream of the TLS connection.
	 * @return the InputStream to read from its peer.
	 * @exception IOException if an I/O error occurs while creating the stream.
	 */    
	public InputStream getInputStream() throws IOException
    {
        return connection.getInputStream();
    }

	/** 
	 * Returns the local IP address of the socket.
	 * @return the local IP address.
	 */
	public InetAddress getLocalAddress()
    {
        return socket.getLocalAddress();
    }
   
	/**
	 * Returns the local port that the socket is bound to.
	 * @return the local port number.
	 */ 
	public int getLocalPort()
    {
        return socket.getLocalPort();
    }
   
    /**
     * Returns true if client authentication is required.
     * @return true if client authentication is required.
     */
    public boolean getNeedClientAuth()
    {
    	return connection.getNeedClientAuth();
    }	
	
	/**
	 * Returns the output stream of the TLS connection.
	 * @return the OutputStream to write to its peer.
	 * @exception IOException if an I/O error occurs while creating the stream.
	 */     
	public OutputStream getOutputStream() throws IOException
    {
        return connection.getOutputStream();
    }    
  	/**
  	 * Returns the remote port number.
  	 * @return the remote port number.
  	 */
    public int getPort()
    {
        return socket.getPort();
    }    

    /** 
     * Returns the SSL session.
     * @return the SSLSession.
     */
    public SSLSession getSession()
    {
    	// Each call returns a new wrapper around the same TLS session, so wrappers are not
    	// identical objects.
    	TLSSessionImpl s = (TLSSessionImpl)connection.getSession();
            
    	//wrap the session
    	return new SessionWrapper(s);
    }

	/**
	 * Returns the SO_LINGER timeout for the socket.
	 * @return an int which represents the SO_LINGER timeout in seconds; -1 if disabled.
	 * @exception SocketException if an error occurs getting the option.
	 */    
	public int getSoLinger() throws SocketException
    {
        return socket.getSoLinger();
    }
   
	/** 
     * Returns the SO_TIMEOUT for the socket.
     * @return an int which represents the SO_TIMEOUT value in milliseconds; 0 if disabled.
     * @exception SocketException if an error occurs getting the option.
	 */ 
	public synchronized int getSoTimeout() throws SocketException
    {
        return socket.getSoTimeout();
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
	 * Returns TCP_NODELAY for the socket. TCP_NODELAY specifies whether to use Nagle's algorithm.
	 * @return a boolean which represents the TCP_NODELAY setting for the socket.
	 * @exception SocketException if an error occurs getting the option.
	 */
	public boolean getTcpNoDelay() throws SocketException
    {
        return socket.getTcpNoDelay();
    }

	/**
	 * Returns true if the TLS connection is a client.
	 * @return true if the connection is a client connection.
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
        // This adapter is a fresh instance; the connection can only find the registered one
        // through equals on the listener.
        HandshakeListenerAdapter hl = new HandshakeListenerAdapter(l, this);		
    	connection.removeHandshakeCompletedListener(hl);        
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
	 * Sets the SO_LINGER linger timeout for the socket.
	 * @param flag SO_LINGER is enabled or disabled.
	 * @param value linger timeout in seconds.
	 * @exception SocketException if an error occurs setting the option.
	 */
	public void setSoLinger(boolean flag, int value) throws SocketException
    {
    	socket.setSoLinger(flag, value);                    	
    }
	  
	/**
     * Sets the SO_TIMEOUT for the socket.
     * @param i the SO_TIMEOUT value; 0 (zero) to disable.
     * @exception SocketException if an error occurs setting the option.
	 */
	public synchronized void setSoTimeout(int i) throws SocketException
    {
    	socket.setSoTimeout(i);                        	
    }
   
	/**
	 * Sets TCP_NODELAY for the socket. TCP_NODELAY specifies whether to use Nagle's algorithm.
	 * @param flag TCP_NODELAY is enabled or disabled.
	 * @exception SocketException if an error occurs setting the option.
	 */
	public void setTcpNoDelay(boolean flag) throws SocketException
    {
    	socket.setTcpNoDelay(flag);                            	        	
    }
    
	/**
	 * Sets the connection to client mode or server mode.
	 * @param b true if in client mode; false otherwise.
	 */
	public void setUseClientMode(boolean b)
    {
    	// Changing the mode after the connection was created as a client only toggles the
    	// connection flag.
    	connection.setClient(b);                        	        	
    }
    
	/**
	 * Initiates the SSL handshake protocol.
	 * @exception IOException if an error occurs while performing handshake.
	 */
	public void startHandshake() throws IOException
    {
    	connection.startHandshake();
    }
}
