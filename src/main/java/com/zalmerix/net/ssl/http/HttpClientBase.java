package com.zalmerix.net.ssl.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;

/**
 * <P>A minimal HTTP client: holds the socket to the server of one URL.
 * Sub classes choose the kind of socket by overriding doConnect and
 * the default port by overriding getDefaultPort.
 *
 * @see HttpConnectionBase
 */
public class HttpClientBase
{
    protected URL url;
    protected Socket socket = null;

    /**
     * Stores the URL only; the connection is opened by openServer.
     * The proxy arguments are not used.
     *
     * @param url the URL to be read
     * @param proxy proxy host (unused)
     * @param proxyPort proxy port (unused)
     * @param proxyDisabled whether no proxy is to be used (unused)
     */
    protected HttpClientBase(URL url, String proxy, int proxyPort,
            boolean proxyDisabled) throws IOException
    {
        // Nothing is connected here. The stream methods and closeServer use socket without a null
        // check, so openServer must run first.
        this.url = url;
    }

    /**
     * Opens the socket to the host and port of the URL, or the default
     * port if the URL names none.
     */
    protected void openServer() throws IOException
    {
        socket = doConnect(url.getHost(),
                url.getPort() == -1 ? getDefaultPort() : url.getPort());
    }

    /**
     * Returns a plain socket connected to host and port.
     */
    protected Socket doConnect(String host, int port)
    throws IOException, UnknownHostException
    {
        // Subclasses override this to return a secured socket.
        return new Socket(host, port);
    }

    protected int getDefaultPort()
    {
        return 80;
    }

    public InputStream getInputStream() throws IOException
    {
        return socket.getInputStream();
    }

    public OutputStream getOutputStream() throws IOException
    {
        return socket.getOutputStream();
    }

    public void closeServer()
    {
        try {
            // A failure to close is ignored, because the connection is being given up anyway.
            socket.close();
        } catch (IOException e) {
        }
    }
}
