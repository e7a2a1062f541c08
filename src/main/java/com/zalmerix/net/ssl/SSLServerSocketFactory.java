package com.zalmerix.net.ssl;

import com.zalmerix.net.ServerSocketFactory;
import com.zalmerix.net.ssl.wrapper.TlsServerSocketFactory;

/**
 * An SSLServerSocketFactory defines a factory that is used to
 * create instances of SSLServerSocket. See the abstract class
 * com.zalmerix.net.ServerSocketFactory for more information.
 *
 */
public abstract class SSLServerSocketFactory extends ServerSocketFactory
{
    /**
     * Single process-wide instance, independent of any SSLContext the caller creates.
     */
    private static SSLServerSocketFactory defaultInstance;
    
    /**
     * @return the default SSLServerSocketFactory
     */
    public static synchronized ServerSocketFactory getDefault()  {
        // lazy initialisation
        if (defaultInstance == null) {
            // Created on first use under the class lock, so concurrent callers get the same
            // instance. It is built with the no-argument constructor, not from a context.
            defaultInstance = new TlsServerSocketFactory();
        }
        return defaultInstance;
    }

    /**
     * Returns the names of the cipher suites enabled by default.
     * 
     * @return String[]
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
