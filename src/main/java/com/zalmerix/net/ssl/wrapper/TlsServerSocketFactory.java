package com.zalmerix.net.ssl.wrapper;

import com.zalmerix.net.ssl.SSLServerSocketFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

/**
 * TlsServerSocketFactory is an implementation of SSLServerSocketFactory that
 * creates com.zalmerix.net.ssl.SSLServerSocket instances based on a wrapper
 * to the com.zalmerix.tls classes.
 */
public final class TlsServerSocketFactory extends SSLServerSocketFactory {
    
    /** Holds the TLS context used for configuration */
    private com.zalmerix.tls.session.TLSConfiguration context;
        
    /** 
     * Holds the default cipher suites (initialized from a new TLSConfiguration 
     * instance).
     */
    private String[] defaultCipherSuites;
    
    /** 
     * Creates a new TlsServerSocketFactory. A new TLSConfiguration instance is 
     * created. The default cipher suites are initialized with the defaults
     * from the TLSConfiguration instance.
     */
    public TlsServerSocketFactory() {
        // The context is created here and never shared, so settings made on it affect only sockets
        // from this factory.
        context = new com.zalmerix.tls.session.TLSConfiguration();
        // Captured once at construction; later changes to the context's defaults are not reflected
        // in getDefaultCipherSuites.
        defaultCipherSuites = context.getCipherSuites();
    }
    
    /**
     * Creates a new TlsServerSocketFactory using the supplied context.
     * The default cipher suites are initialized with the defaults
     * from the TLSConfiguration instance.
     * @param context the TLSConfiguration instance to use for configuration.
     */    
    public TlsServerSocketFactory(com.zalmerix.tls.session.TLSConfiguration context) {
        this.context = context;
        // The supplied context is shared, not copied, so every server socket from this factory is
        // configured by it.
        defaultCipherSuites = context.getCipherSuites();
    }
    
    /**
     * Creates a TlsServerSocket bound to the supplied port.
     * @param port the port to bind to.
     * @return a ServerSocket bound to the supplied port.
     * @exception IOException if the ServerSocket cannot be created or bound.
     */
    public ServerSocket createServerSocket(int port) throws IOException {
        // Each server socket keeps a reference to the same context, so enabling cipher suites on
        // one socket changes them for all.
        return new TlsServerSocket(context, port);
    }
   
    /**
     * Creates a TlsServerSocket bound to the supplied port with the specified
     * backlog.
     * @param port the port to bind to.
     * @param backlog the backlog queue size.
     * @return a ServerSocket bound to the supplied port.
     * @exception IOException if the ServerSocket cannot be created or bound.
     */
    public ServerSocket createServerSocket(int port, int backlog)
    throws IOException {
        return new TlsServerSocket(context, port, backlog);
    }
    
    /**
     * Creates a TlsServerSocket bound to the supplied port with the specified
     * backlog and interface.
     * @param port the port to bind to.
     * @param backlog the backlog queue size.
     * @param addr the local IP address.
     * @return a ServerSocket bound to the supplied port.
     * @exception IOException if the ServerSocket cannot be created or bound.
     */
    public ServerSocket createServerSocket(int port, int backlog, InetAddress addr)
    throws IOException {
        return new TlsServerSocket(context, port, backlog, addr);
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
        return com.zalmerix.tls.session.TLSConfiguration.getSupportedCipherSuiteNames();
    }
}
