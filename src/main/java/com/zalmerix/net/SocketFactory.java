package com.zalmerix.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * Abstract class used to create sockets. Concrete
 * subclasses can create different types of
 * sockets, or can provide elements such as custom SSL
 * trust managers.
 *
 */ 
public abstract class SocketFactory
{
    /**
     * Protected, so only subclasses can instantiate it. Ordinary callers go through getDefault.
     */
    protected SocketFactory() {}
    
    private static SocketFactory defaultFactory;

    /**
     * Create a socket connected to the specified address and port.
     * The returned socket needs to be closed explicitly.
     *
     */
    public abstract Socket createSocket (String destAddress, int destPort) 
                throws IOException, UnknownHostException;
		    
    /**
     * Same as the two-argument form, but the local end is bound to localAddress and localPort.
     */
    public abstract Socket createSocket (String destAddress, int destPort, 
    		InetAddress localAddress, int localPort) 
    				throws IOException, UnknownHostException;

    public abstract Socket createSocket (InetAddress address, int port) 
                throws IOException;
	    
    public abstract Socket createSocket (InetAddress address, int destPort, 
            InetAddress localAddress, int localPort) 
                    throws IOException;
    
    //
    // lazy instantiation of the default factory, synchronized on
    // the class object of this factory
    //
    static Class socketFactoryClass;
    
    /**
     * Turns a missing class into the unchecked NoClassDefFoundError, so callers need no
     * checked-exception handling.
     */
    static Class loadClass(String className)  {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException ex)  {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

    /**
     * Returns the default socket factory.  The default factory creates
     * normal sockets.
     *
     */
    public static SocketFactory getDefault () 
    {
        if (defaultFactory == null) {
            // The Class object for this type is looked up by name once and cached, and is used
            // only as the lock below.
            Class cls = (socketFactoryClass != null) 
                ? socketFactoryClass
                : (socketFactoryClass = SocketFactory.loadClass(
                        "com.zalmerix.net.SocketFactory"));
            synchronized (cls)  { 
                // The default is always the plain DefaultSocketFactory, even when getDefault is
                // reached through a subclass name.
                defaultFactory = new DefaultSocketFactory();
            }
        }
        // Once set, every later call returns this same instance.
        return defaultFactory;
    }
}
