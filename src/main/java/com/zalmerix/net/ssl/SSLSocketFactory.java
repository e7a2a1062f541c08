package com.zalmerix.net.ssl;

import com.zalmerix.net.SocketFactory;
import com.zalmerix.net.ssl.wrapper.TlsClientSocketFactory;

import java.io.IOException;
import java.net.Socket;

/**
 * SSLSocketFactory is a factory for SSL sockets.
 *
 * The returned sockets encapsulate key and trust information from
 * the associated SSL context.
 *
 */
public abstract class SSLSocketFactory extends SocketFactory
{
    /**
     * Shared default created on first use by getDefault, which is synchronized, so at most one is
     * ever made.
     */
    private static SSLSocketFactory defaultInstance = null;

    /*
     * Creates a socket layered over an existing socket connected to the
     * named host, at the given port. This can be used when
     * tunneling SSL through a proxy.
     * The autoClose parameter tells whether the underlying socket
     * is closed when the layered socket is closed.
     */
    public abstract Socket createSocket(
            Socket s, 
            String host, 
            int port, 
            boolean autoClose) 
            throws IOException;

    /**
     * @return the default SSLSocketFactory
     */
    public static synchronized SocketFactory getDefault()  {
        // lazy initialisation
        if (defaultInstance == null) {
            // Uses the no-argument TlsClientSocketFactory, so it carries no keys or trust loaded
            // into any SSLContext. HttpsClient uses sslContext.getSocketFactory instead.
            defaultInstance = new TlsClientSocketFactory();
        }
        return defaultInstance;
    }
    
    /**
     * Get the list of cipher suites that are enabled by default. 
     * 
     * @return String[] of the cipher suites enabled by default
     */
    public abstract String[] getDefaultCipherSuites();
    
    /**
     * Retrieves an array of strings denoting the cipher suites that are 
     * supported by this factory.
     * 
     * @return String[]
     */
    public abstract String[] getSupportedCipherSuites();

}
