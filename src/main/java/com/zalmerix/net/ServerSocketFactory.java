package com.zalmerix.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

/**
 * An abstract class for a factory that can create ServerSocket instances
 * with various settings.
 *
 */
public abstract class ServerSocketFactory
{
    /**
     * Protected, so only subclasses can instantiate it. Ordinary callers go through getDefault.
     */
    protected ServerSocketFactory() {}
    
    private static ServerSocketFactory defaultFactory;

    /**
     * Creates a server socket running on the specified port.
     *
     * @see     ServerSocket#ServerSocket(int)
     */
    public abstract ServerSocket createServerSocket (int sockPort) 
                throws IOException;

    /**
     * Creates a server socket running on the specified port, with a
     * specified limit on how many client connections may be pending.
     *
     * @see    ServerSocket#ServerSocket(int,int)
     */
    public abstract ServerSocket createServerSocket (int sockPort, int maxQ)
                throws IOException;

    /**
     * Creates a server socket running on the specified port, with a
     * specified limit on how many client connections may be pending
     * and having a specified address.  This constructor is
     * appropriate for multi-homed hosts, which accept connections
     * with the same port number from several different IP addresses,
     * so that incoming requests on different network interfaces may
     * be handled by different server sockets.
     *
     * @see    ServerSocket#ServerSocket(int,int,InetAddress)
     */
    public abstract ServerSocket createServerSocket (int sockPort,
				int maxQ, InetAddress ifAddress)
                throws IOException;

    //
    // lazy instantiation of the default factory, synchronized on
    // the class object of this factory
    //
    static Class serverSocketFactoryClass;
    
    /**
     * Turns a missing class into the unchecked NoClassDefFoundError, so callers of loadClass need
     * no checked-exception handling.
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
     * Returns the default server socket factory.  The default factory
     * creates normal server sockets.
     */
    public static ServerSocketFactory getDefault () 
    {
        if (defaultFactory == null) {
            // The Class object for this type is looked up by name once and cached. It serves only
            // as the lock object for creating the default factory.
            Class cls = (serverSocketFactoryClass != null) 
                ? serverSocketFactoryClass
                : (serverSocketFactoryClass = ServerSocketFactory.loadClass(
                        "com.zalmerix.net.ServerSocketFactory"));
            synchronized (cls)  { 
                // The default factory is a DefaultServerSocketFactory regardless of which subclass
                // calls getDefault.
                defaultFactory = new DefaultServerSocketFactory();
            }
        }
        // Once set, every later call returns this same instance.
        return defaultFactory;
    }
}
