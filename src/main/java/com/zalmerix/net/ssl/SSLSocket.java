package com.zalmerix.net.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * This class represents sockets that use SSL or TLS security, extending
 * the standard java.net.Socket. Data written to and read from the socket
 * is protected by the SSL/TLS connection.
 */
public abstract class SSLSocket extends Socket
{

    /**
     * Create an unconnected socket, e.g. for a server socket to accept into.
     */
    protected SSLSocket () {
        // Creates an unconnected socket. It is attached to a peer later, by connect or by a server
        // socket's accept.
        super();
    }

    /**
     * Create a socket connected to the specified host and port.
     * @param host the remote host
     * @param port the remote port
     * @throws IOException
     * @throws UnknownHostException
     */
    protected SSLSocket (String host, int port)
            throws IOException, UnknownHostException {
        // Socket opens the TCP connection here, and the host name is resolved first. This call
        // exchanges no TLS traffic.
        super(host, port);
    }

    /**
     * Create a socket connected to the specified host and port, bound to
     * the specified local address and port.
     * @param host the remote host
     * @param port the remote port
     * @param localAddr the local address
     * @param localPort the local port
     * @throws IOException
     * @throws UnknownHostException
     */
    protected SSLSocket (String host, int port, InetAddress localAddr,
            int localPort) throws IOException, UnknownHostException {
        // Like the two-argument form, but it also binds to the given local address and port. A
        // localPort of 0 lets the system choose the port.
        super(host, port, localAddr, localPort);
    }

    /**
     * Create a socket connected to the specified address and port.
     * @param address the remote address
     * @param port the remote port
     * @throws IOException
     */
    protected SSLSocket (InetAddress address, int port) throws IOException {
        // The address is already resolved, so no UnknownHostException can arise. The TCP
        // connection is opened immediately.
        super(address, port);
    }

    /**
     * Create a socket connected to the specified address and port, bound
     * to the specified local address and port.
     * @param address the remote address
     * @param port the remote port
     * @param localAddr the local address
     * @param localPort the local port
     * @throws IOException
     */
    protected SSLSocket (InetAddress address, int port, InetAddress localAddr,
            int localPort) throws IOException {
        // Connects to a resolved address and binds to the given local address and port. No TLS
        // traffic is exchanged by this call.
        super(address, port, localAddr, localPort);
    }

    /**
     * Registers a listener to be notified when a handshake completes.
     * @param listener HandshakeCompletedListener
     */
    public abstract void addHandshakeCompletedListener (
            HandshakeCompletedListener listener);

    /**
     * Returns true if new sessions may be created by this socket.
     * @return boolean
     */
    public abstract boolean getEnableSessionCreation();

    /**
     * Return an array of cipher suite names enabled for use on this socket.
     * @return String[]
     */
    public abstract String[] getEnabledCipherSuites();

    /**
     * Returns true if the socket requires client authentication.
     * @return boolean
     */
    public abstract boolean getNeedClientAuth();

    /**
     * Returns the SSL session in use by this connection.
     * @return SSLSession
     */
    public abstract SSLSession getSession();

    /**
     * Retrieves an array of the cipher suites that are supported by the 
     * socket.
     * @return String[]
     */
    public abstract String[] getSupportedCipherSuites();

    /**
     * Returns true if the socket is in client mode.
     * @return boolean
     */
    public abstract boolean getUseClientMode();

    /**
     * Removes a previously registered handshake completion listener.
     * @param listener HandshakeCompletedListener
     */
    public abstract void removeHandshakeCompletedListener (
            HandshakeCompletedListener listener);

    /**
     * Controls whether new sessions may be created by this socket.
     * @param flag boolean
     */
    public abstract void setEnableSessionCreation (boolean flag);

    /**
     * Sets the cipher suites enabled for this socket.
     * @param suites String[]
     */
    public abstract void setEnabledCipherSuites (String[] suites);

    /**
     * Controls whether the socket requires client authentication.
     * @param mode boolean
     */
    public abstract void setNeedClientAuth (boolean mode);

    /**
     * Controls whether the socket handshakes in client or server mode.
     * @param mode boolean
     */
    public abstract void setUseClientMode (boolean mode);

    /**
     * Starts an SSL handshake on this connection.
     * @throws IOException
     */
    public abstract void startHandshake() throws IOException;
}
