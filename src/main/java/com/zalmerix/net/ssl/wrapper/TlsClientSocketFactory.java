package com.zalmerix.net.ssl.wrapper;

import com.zalmerix.net.ssl.SSLSocketFactory;
import com.zalmerix.tls.session.TLSConfiguration;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * TlsClientSocketFactory is an implementation of SSLSocketFactory that
 * creates a TlsClientSocket instances based on a wrapper to the 
 * com.zalmerix.tls classes.
 */
public final class TlsClientSocketFactory extends SSLSocketFactory {
    
	/** Holds the TLS context used for configuration */
    private TLSConfiguration context;
        
    /** 
     * Holds the default cipher suites (initialized from a new TLSConfiguration 
     * instance).
     */
    private String[] defaultCipherSuites;
    
   
    /** 
     * Creates a new TlsClientSocketFactory. A new TLSConfiguration instance is 
     * created. The default cipher suites are initialized with the defaults
     * from the TLSConfiguration instance.
     */
    public TlsClientSocketFactory() {
        // The context is created here and never shared, so settings made on it affect only sockets
        // from this factory.
        context = new TLSConfiguration();
        // Captured once at construction; later changes to the context's defaults are not reflected
        // in getDefaultCipherSuites.
        defaultCipherSuites = context.getCipherSuites();
    }
    
    /**
     * Creates a new TlsClientSocketFactory using the supplied context.
     * The default cipher suites are initialized with the defaults
     * from the TLSConfiguration instance.
     * @param context the TLSConfiguration instance to use for configuration.
     */    
    public TlsClientSocketFactory(TLSConfiguration context) {
        this.context = context;
        defaultCipherSuites = context.getCipherSuites();
    }
    
    /**
     * Creates a TlsSocket and connects to the supplied host and port.
     * @return the socket connected to the supplied host.
     * @param host the host name or IP address.
     * @param port the port number.
     * @exception UnknownHostException if the address of the host cannot be resolved.
     * @exception IOException if the socket cannot be created.
     */
    public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
        // The socket connects and creates its client TLS connection inside its constructor.
        return new TlsSocket(context, host, port);
    }
    
    /**
     * Creates a TlsSocket bound to the supplied local interface address 
     * and connects to the remote host and port.
     * @param host the remote host name or IP address.
     * @param port the remote port number.
     * @param iface the local interface address.
     * @param localPort the local port to use.
     * @exception UnknownHostException if the address of the remote host cannot be resolved.
     * @exception IOException if the socket cannot be created.
     */
    public Socket createSocket(String host, int port, InetAddress iface, int localPort)
    throws IOException, UnknownHostException {
        return new TlsSocket(context, host, port, iface, localPort);
    }
    
    /**
     * Creates a TlsSocket connected to the supplied address and port.
     * @param address the IP address to connect to.
     * @param port the port number.
     * @exception IOException if the socket cannot be created.
     */
    public Socket createSocket(InetAddress address, int port)
    throws IOException {
        return new TlsSocket(context, address, port);
    }
    
    /**
     * Creates a TlsSocket bound to the local interface address and 
     * port and connects to the remote address and port.
     * @param remote the remote IP address.
     * @param port the remote port number.
     * @param iface the local IP address.
     * @param localPort the local port number.
     * @exception IOException if the socket cannot be created.
     */
    public Socket createSocket(InetAddress remote, int port, InetAddress iface, int localPort)
    throws IOException {
        return new TlsSocket(context, remote, port, iface, localPort);
    }
    
    /**
     * Creates a TlsClientSocket bound to the supplied Socket.
     * @param s the regular Socket to use.
     * @param host the host name or IP address.
     * @param port the port number.
     * @param autoClose true if the socket should be automatically closed.
     * @exception IOException if the socket cannot be created or bound.
     */    
    public Socket createSocket(Socket s, String host, int port, boolean autoClose)
    throws IOException, UnknownHostException {
    	//create a client socket which wraps the supplied socket
        return new TlsClientSocket(s, context, host, port, autoClose);
    }
    
    /**
     * Returns the default array of cipher suite names.
     * @return the default array of cipher suites.
     */    
    public String[] getDefaultCipherSuites() {
        // The stored array itself is returned, so a caller that modifies it alters what later
        // callers see.
        return defaultCipherSuites;
    }
    
    /**
     * Returns the array of supported cipher suite names.
     * @return the supported array of cipher suites.
     */    
    public String[] getSupportedCipherSuites() {
        return TLSConfiguration.getSupportedCipherSuiteNames();
    }
}
