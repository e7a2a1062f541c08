package com.zalmerix.net.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

/**
 * This class represents server sockets that use SSL or TLS security, extending
 * the standard java.net.ServerSocket. It listens for and creates sockets
 * that may then use SSL to talk securely with clients.
 */
public abstract class SSLServerSocket extends ServerSocket
{

    /**
     * Create a server socket on a port. When port 0 is given,
     * the system will attempt to assign an available port, and the port
     * number which it assigns is returned by getLocalPort.
     *
     * @param port port to use for new SSLServerSocket or 0 for any free port
     * @throws IOException IO.
     * @see #accept
     */
    protected SSLServerSocket (int port) throws IOException {
        // Binds at construction, so a port that is already in use fails here with IOException.
        // Port 0 picks any free port, which getLocalPort then reports.
        super(port);
    }

    /**
     * Create a server socket and bind it to the specified local port.
     * A port of 0 creates a socket on any free port. The maximum
     * length of the queue for incoming connection indications is
     * set to the backlog parameter.
     * @param port the local TCP port
     * @param backlog the maximum length of the queue
     * @throws IOException
     * @see ServerSocket#ServerSocket(int,int)
     */
    protected SSLServerSocket (int port, int backlog)
            throws IOException {
        // As with ServerSocket, a backlog of 0 or less makes the platform use its own default
        // queue length.
        super(port, backlog);
    }
    
    /**
     * Create a server with the specified port, listen backlog, and
     * local IP address to bind to.  The <i>bindAddr</i> argument
     * can be used on a multi-homed host for a ServerSocket that
     * will only accept connect requests to one of its addresses.
     * @param port the port
     * @param backlog the back log size
     * @param bindAddr the InetAddress on which to bind.
     * @throws IOException
     *
     */
    protected SSLServerSocket (int port, int backlog, 
            InetAddress bindAddr)
    throws IOException {
        // As with ServerSocket, a null bindAddr accepts connections on all local addresses. A
        // non-null address limits accepts to that one interface.
        super(port, backlog, bindAddr);
    }

    /**
     * Returns true if accepted sockets may create new sessions.
     * @return boolean
     * @see #setEnableSessionCreation
     */
    public abstract boolean getEnableSessionCreation();

    /**
     * Return an array of cipher suite names that are enabled for use by an
     * accepted socket.
     * @return String[]
     * @see #setEnabledCipherSuites
     */
    public abstract String[] getEnabledCipherSuites();

    /**
     * Returns true if accepted sockets require client authentication.
     * @return boolean
     * @see #setNeedClientAuth
     */
    public abstract boolean getNeedClientAuth();

    /**
     * Retrieves an array of the cipher suites that are supported by the 
     * SSLServerSocket and accepted sockets.
     * @return String[]
     */
    public abstract String[] getSupportedCipherSuites();

    /**
     * Returns true if accepted sockets are in client mode.
     * @return boolean
     * @see #setUseClientMode
     */
    public abstract boolean getUseClientMode();

    /**
     * Controls whether accepted sockets may create new sessions.
     * @param flag boolean
     */
    public abstract void setEnableSessionCreation (boolean flag);

    /**
     * Sets the cipher suites enabled for sockets accepted by this
     * server socket. This call replaces any previous settings.
     * @param cipherSuites String[]
     */
    public abstract void setEnabledCipherSuites (String[] cipherSuites);

    /**
     * Controls whether accepted sockets require client authentication.
     * @param mode if set true, sockets accepted by this server socket
     *          will require client authentication
     */
    public abstract void setNeedClientAuth (boolean mode);

    /**
     * Controls whether accepted sockets are in the SSL/TLS handshaking client
     * or server modes. If true, sockets are in client mode; otherwise they 
     * are in server mode.
     * @param mode boolean
     */
    public abstract void setUseClientMode (boolean mode);
}
