/*
 * Plain ServerSocketFactory: each createServerSocket overload hands its port, backlog and bind
 * address unchanged to the matching java.net.ServerSocket constructor, with no TLS layer. Its
 * constructor is package-private, so only classes of this package create it.
 */
package com.zalmerix.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

class DefaultServerSocketFactory extends ServerSocketFactory 
{

    DefaultServerSocketFactory() 
    {
    }
    
    public ServerSocket createServerSocket(int port) 
            throws IOException 
    {
        return new ServerSocket (port);
    }

    public ServerSocket createServerSocket(int port, int backlog) 
            throws IOException
    {
        return new ServerSocket (port, backlog);
    }

    public ServerSocket createServerSocket(int port, int backlog, 
                                           InetAddress ifAddress) 
            throws IOException
    {
        return new ServerSocket (port, backlog, ifAddress);
    }
}
