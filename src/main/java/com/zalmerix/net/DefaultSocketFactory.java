/*
 * Supplies the concrete factory that SocketFactory.getDefault creates; each createSocket overload
 * builds a plain java.net.Socket that is already connected when returned, and the caller must
 * close it.
 */
package com.zalmerix.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

class DefaultSocketFactory extends SocketFactory 
{

    /**
     * Package-private, so only code in this package, such as SocketFactory.getDefault, can create
     * one.
     */
    DefaultSocketFactory() 
    {
    }
    
    public Socket createSocket(String host, int port) 
            throws IOException, UnknownHostException 
    {
        // The Socket constructor resolves the host name and connects, so UnknownHostException
        // comes from here.
        return new Socket (host, port);
    }

    public Socket createSocket(String destAddress, int destPort, 
                               InetAddress localAddress, int localPort) 
            throws IOException, UnknownHostException
    {
        // The socket binds to the given local address and port before connecting; a local port of
        // 0 lets the system choose one.
        return new Socket (destAddress, destPort, localAddress, localPort);
    }

    public Socket createSocket(InetAddress address, int port) 
            throws IOException
    {
        return new Socket (address, port);
    }

    public Socket createSocket(InetAddress destAddress, int destPort, 
                            InetAddress localAddress, int localPort) 
            throws IOException
    {
        return new Socket (destAddress, destPort, localAddress, localPort);
    }
}
