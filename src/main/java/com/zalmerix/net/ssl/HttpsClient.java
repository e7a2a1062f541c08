package com.zalmerix.net.ssl;

import com.zalmerix.locale.Resources;
import com.zalmerix.net.ssl.http.HttpConnectionBase;
import com.zalmerix.net.ssl.http.HttpClientBase;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyManagementException;

/**
 * <P>This class implements an HTTPS client.
 * Connection handling is done in the super class,
 * HttpClientBase
 *
 * @see HttpClientBase
 */
public final class HttpsClient extends HttpClientBase
implements HandshakeCompletedListener
{
    /**
     * The client registers itself as a handshake listener, so session holds the most recently
     * negotiated session. It stays null until a handshake completes.
     */
    private SSLContext sslContext = null;
    protected SSLSession session = null;
    
    /**
     * Constructor takes the URL to be read and the SSLContext to be used
     * The SSLContext defines the trust manager and client authentication
     * parameters. 
     *
     * @param sslContext SSL context defining trust manager
     * and client authentication parameters.
     * @param url java.net.URL
     *
     * @throws IOException
     * @see java.net.URL
     * @see SSLContext
     */
    public HttpsClient (
        URL url,
        SSLContext sslContext
        ) throws IOException 
    {
		super (url, null, -1, true);

		// The context is stored before openServer, so a connection made during it can use
		// sslContext.
		this.sslContext = sslContext;
        
		openServer();
    }

    /**
     * <p>Connects to host on port specified. If a proxy is configured, it
     * will connect to the configured proxy host and port and perform the 
     * HTTP tunneling to the destination host and port.
     *
     * @param host the host to be connected to.
     * @param port the port to be connected to
     *
     * @see HttpClientBase
     *
     * @return Socket the SSLSocket to do SSL over.
     * @throws IOException
     * @throws UnknownHostException
     *
     *
     */
    protected Socket doConnect (String host, int port) 
    throws IOException, UnknownHostException
    {
        SSLSocket sslsocket = null;
        String trustedFile = null;
        
        // Pass in the trusted file if it is specified.
        trustedFile = System.getProperty("trustedfile");
        // When the "trustedfile" property is set, its certificates are added to this client's
        // context on each connect. A KeyManagementException only prints a message and the
        // connection continues. Any other failure, including a missing file, becomes an
        // SSLException naming the file.
        if (trustedFile != null) {
            try {
                sslContext.loadTrustedCertificates(new FileInputStream(trustedFile));
            } catch (KeyManagementException ke) {
                System.out.println(Resources.getMessage("139"));
            } catch (Exception e) {
                throw new SSLException(Resources.getMessage("13")+trustedFile);                
            }
        }
        
        SSLSocketFactory fac = sslContext.getSocketFactory();
        Socket s = null;

        // Check for proxy settings
        String proxyHost = null;
        int proxyPort = 0;
        proxyHost = System.getProperty("https.proxyHost");
        // Integer.getInteger yields 0 when https.proxyPort is unset or not a number.
        proxyPort = Integer.getInteger("https.proxyPort",0).intValue();

        // With a proxy, a plain socket to the proxy is tunnelled with CONNECT first, then TLS is
        // layered over it for the real host and port. autoClose true makes closing the TLS socket
        // also close the proxy socket.
        if (proxyHost != null) {
            s = new Socket(proxyHost, proxyPort);
            // need to send new connect
            sendConnectRequest(s, proxyHost, proxyPort, host, port);
            sslsocket = (SSLSocket)fac.createSocket(s, host, port, 
                    true/*autoClose*/);
        } else {
            sslsocket = (SSLSocket)fac.createSocket(host, port);
        }
        // Registering here is what lets handshakeCompleted store the session that getSSLSession
        // returns.
        sslsocket.addHandshakeCompletedListener(this);
        
        return sslsocket;
    }

    /**
     * Writing zero bytes through the socket's stream starts the handshake before any application
     * data is sent.
     */
    public void doHandshake() throws IOException {
        // Start the handshaking
        OutputStream out = socket.getOutputStream();
        byte[] b = new byte[0];
        out.write(b, 0, 0);
    }

    /**
     * Setting up the tunnelling to the final destination by expecting from
     * the proxy a success ("HTTP/1.0 200" or "HTTP/1.1 200") when a CONNECT request
     * is sent to it.
     * @param sock the socket that is already connected to the designated proxy
     * @param proxyHost proxy host
     * @param proxyPort proxy port
     * @param destHost destination host
     * @param destPort destination port
     * @throws IOException any i/o exceptions
     *
     */
    private void sendConnectRequest(Socket sock,
                                    String proxyHost, int proxyPort,
                                    String destHost, int destPort) throws IOException {
        OutputStream out = sock.getOutputStream();
        // First send a CONNECT message with dest host + port
        byte[] b;
        // The request names the destination as host:port. The empty line after User-Agent ends the
        // request headers.
        String directive = "CONNECT "+destHost+":"+destPort+" HTTP/1.0\n"+
                "User-Agent: " + HttpConnectionBase.userAgent + "\r\n\r\n";
        try {
            // If the named charset is unsupported, the platform default encoding is used instead.
            b = directive.getBytes("ASCII7");
        } catch (java.io.UnsupportedEncodingException use) {
            b = directive.getBytes();
        }
        out.write(b);
        out.flush();
        // Now read back the confirmation
        // This should be of the form HTTP/1.0 200 xxx or HTTP/1.1 200 xxx
        byte[] buffer = new byte[200];
        int count = 0;
        int crlf = 0;
        boolean endOfHeader = false;
        InputStream inStr = sock.getInputStream();
        int c;
        // Reads until two line feeds in a row, skipping CR, so CRLF and bare LF endings both work.
        // Only the status line is kept, capped at 200 bytes. Later header bytes are read and
        // dropped. Example: "HTTP/1.1 200 OK\r\n\r\n" stops after the second LF with count 15.
        while (crlf<2 && (c = inStr.read()) >= 0) {
            if (c == '\n') {
                endOfHeader = true;
                ++crlf;
            } else if (c == '\r') {
                continue;
            } else {
                crlf = 0;
                if (endOfHeader == true || count >= buffer.length) continue;
                buffer[count++] = (byte)c;
            }
        }
        // The stream ended before the blank line that closes the proxy's response header.
        if (crlf != 2) {
            throw new IOException(Resources.getMessage("136")); // unexpected EOF
        }
        String confirmation;
        try {
            confirmation = new String(buffer, 0, count, "ASCII7");
        } catch (java.io.UnsupportedEncodingException use) {
            confirmation = new String(buffer, 0, count);
        }
        // Only a 200 status on HTTP/1.0 or HTTP/1.1 counts as success. Any other status line is
        // reported together with the proxy host and port.
        if (!confirmation.startsWith("HTTP/1.0 200") && !confirmation.startsWith("HTTP/1.1 200")) {
            throw new IOException(Resources.getMessage("125")+proxyHost+
                ":"+proxyPort+Resources.getMessage("101")+confirmation);
        }
    }
 

    protected int getDefaultPort() {
        // 443 is the standard HTTPS port.
        return 443;
    }

    public SSLContext getSSLContext() {
        return sslContext;
    }
    
    public SSLSession getSSLSession() {
        return session;
    }
    
    public void handshakeCompleted(HandshakeCompletedEvent event) {
        // Runs on every completed handshake, so a later handshake replaces the stored session.
        session = event.getSession();
    }

    /**
     * Replaces the trust manager of the shared sslContext with one that also checks the host name
     * through v. Every user of that context sees the change.
     */
    protected void setTrustManagerAndInfo(String host, HostnameVerifier v) {
        HttpsURLTrustManager tm = new HttpsURLTrustManager();
        HttpsURLTrustManager.HostnameVerifyingTrustManager trustManager = 
            tm.new HostnameVerifyingTrustManager(host, v);
        sslContext.setTrustManager(tm, trustManager);
    }
}
