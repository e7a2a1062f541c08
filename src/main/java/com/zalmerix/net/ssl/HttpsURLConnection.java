package com.zalmerix.net.ssl;

import com.zalmerix.locale.Resources;
import com.zalmerix.net.ssl.http.HttpConnectionBase;
import com.zalmerix.net.ssl.http.HttpClientBase;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyManagementException;

/**
 * <P>This class provides an HttpURLConnection-like API.
 * The main difference is that it allows the use of an SSLContext
 * object to initialise the HTTPS session.
 *
 * <P>
 *
 * For URLs of another protocol than HTTPS the connection is made
 * by the super class.
 *
 * See @link com.zalmerix.net.ssl.SSLContext
 * See @link java.net.HttpURLConnection
 */
public class HttpsURLConnection extends HttpConnectionBase
{
    /**
     * Process-wide defaults that are copied into each connection when it is constructed. Changing
     * them later does not affect existing connections.
     */
    protected static HostnameVerifier defaultHostnameVerifier = null;
    protected static SSLSocketFactory defaultSslSocketFactory = null;

    private SSLContext sslContext = null;
    
    /*
     * Per-connection state needed to support setting the HostnameVerifier
     */

    protected HostnameVerifier hostnameVerifier = null;
    protected SSLSocketFactory sslSocketFactory = null;
    
    static {
        // Every connection starts with this verifier unless the default or its own verifier is
        // replaced.
        defaultHostnameVerifier = new HttpsURLHostnameVerifier();
    };
    
    /**
     * Creates a connection with a new SSLContext using the "TLS1/2HI"
     * hello protocol.
     */
    public HttpsURLConnection(URL u) throws IOException
    {
        super(u, null);
        sslContext = new SSLContext();
        // A URL-only connection gets its own context using hello protocol "TLS1/2HI". The
        // BasicConstraints flag set next is static in TLSConfiguration, so it applies to every
        // context in the process.
        sslContext.setHelloProtocol("TLS1/2HI");
        sslContext.setX509BasicConstraintBug(true);
        // Copies the current defaults into this connection's own fields.
        synchronized (this) {
            hostnameVerifier = defaultHostnameVerifier;
            sslSocketFactory = defaultSslSocketFactory;
        }
    }
    

    /**
     * A constructor that allows a user to provide a custom SSLContext.
     * @param u the URL
     * @param sslContext an SSLContext to provide trust manager and
     * client authentication information.
     *
     */
    public HttpsURLConnection(URL u, SSLContext sslContext) throws IOException
    {
		super(u, null);
		// The caller's context is stored by reference, so identity and trust loads made through
		// this connection change that same context.
		this.sslContext = sslContext;
        synchronized (this) {
            hostnameVerifier = defaultHostnameVerifier;
            sslSocketFactory = defaultSslSocketFactory;
        }
    }
    
    /**
     * If not already connected set up the 
     * HttpsClient (which extends HttpClientBase) object 
     * which implements the HTTPS protocol.
     *
     * @see HttpsClient#HttpsClient
	 *
     * @exception	IOException	- Exception sending over network
     */
    public void connect() throws IOException
    {
    	// After a successful connect, further calls do nothing.
    	if (connected)
    		return;
    	
        // Only https URLs get an HttpsClient. Other protocols are handled by the superclass.
        if (url.getProtocol().equalsIgnoreCase("https")) {
            // An existing client is reused rather than replaced.
            if (httpClient==null) {
                httpClient = new HttpsClient(url, sslContext);
            }
            ((HttpsClient)httpClient).setTrustManagerAndInfo(url.getHost(), hostnameVerifier);
            connected=true;
        }
        else {
            super.connect();
        }
    }

    /**
     * <p>Returns the cipher suite in this session.</p>
     * <p>If an SSL/TLS session has not yet been established, 
     * null is returned.</p>
     */
    public String getCipherSuite() {
        // Returns null for non-HTTPS connections, and until a handshake has stored a session.
        if (httpClient instanceof HttpsClient) {
            HttpsClient client = (HttpsClient)httpClient;
            if (client == null)  {
            	return null;
            }
            SSLSession session = client.getSSLSession();
            if (session == null)  {
            	return null;
            }
            return session.getCipherSuite();
        }
        else  {
        	return null;
        }
	}
    
    /**
     * Synchronized on the class, matching the default setters.
     */
    public synchronized static HostnameVerifier getDefaultHostnameVerifier()
    {
        return defaultHostnameVerifier;
    }
    
    /**
     * Returns the default HTTPS socket factory.
     *
     * @see SSLSocketFactory
     */    
    public synchronized static SSLSocketFactory getDefaultSSLSocketFactory()
    {
        return defaultSslSocketFactory;
    }
   
    public HostnameVerifier getHostnameVerifier()
    {
        return hostnameVerifier;
    }

    /**
     * Returns an https client.
     */
    protected HttpClientBase getNewClient(URL u) throws IOException
    {
        // Clients made here share this connection's context, including any certificates loaded
        // into it.
        return new HttpsClient(u, sslContext);
    }
    
    public SSLSocketFactory getSSLSocketFactory()
    {
        return sslSocketFactory;
    }

    /**
     * Returns the server's certificate chain.
     * @return Certificate[]
     * or null if a session has not been established, or if the
     * peer has not been verified.
     * 
     * @see SSLSession#getPeerCertificates
     */
    public java.security.cert.Certificate[] getServerCertificateChain()
    {
        HttpsClient client = (HttpsClient)httpClient;
        // Null is returned before connecting, before a handshake has stored a session, and when
        // the peer is unverified.
        if (client==null)
            return null;
        SSLSession session = client.getSSLSession();
        if (session==null)
            return null;
        try {
            return session.getPeerCertificates();
        } catch (SSLPeerUnverifiedException spue) {
            return null;
        }
    }
    
    /**
     * Loads the local identity (certificate chain and private key)
     * to be used when doing mutual authentication.
     *
     * @param istream an InputStream, e.g. a FileInputStream, which provides 
     *         the identity (public key certificate chain) and private key.
     * @param password password required to verify the integrity of 
     *         the private key.
     * @throws KeyManagementException if there is a problem with 
     *         the local private key.
     *
     */
    public void loadLocalIdentity(
            java.io.InputStream istream, 
            char[] password
            ) throws 
    KeyManagementException {
        
        // Keys loaded here cause the context to recompute its cipher suites.
        sslContext.loadLocalIdentity(istream, password);
    }
    
    /**
     * Load and parse the specified trusted certificate file.
     *
     * @param certFileName the filename of the trusted certificate file
     * @throws KeyManagementException if there is a problem with the 
     *        trusted certificate file.
     * @throws SSLException if the file cannot be found.
     * @throws IOException if there is any I/O error.
     *
     */
    public void loadTrustedCertificate(
            String certFileName            
    ) throws KeyManagementException, SSLException, IOException {
        // A missing file becomes an SSLException carrying the file-not-found message.
        // KeyManagementException from loading passes through unchanged.
        try {
            InputStream istream = new FileInputStream(certFileName);
            loadTrustedCertificates(istream);
        } catch (java.io.FileNotFoundException e) {
            throw new SSLException(Resources.getMessage("42") + e.getMessage());
        }
    }
    
    /**
     * Load and parse the trusted certificates from the specified stream.
     *
     * @param istream InputStream which provides the
     *         the trusted certificate or a file containing multiple 
     *         trusted certificates.
     * @throws KeyManagementException
     *
     */
    public void loadTrustedCertificates(
            java.io.InputStream istream
    ) throws KeyManagementException {
        
        sslContext.loadTrustedCertificates(istream);
    }
    
    /**
     * Affects only connections created after this call.
     */
    public synchronized static void setDefaultHostnameVerifier(HostnameVerifier v)
    {
        defaultHostnameVerifier = v;
    }

    public synchronized static void setDefaultSSLSocketFactory(SSLSocketFactory sf)
    {
        defaultSslSocketFactory = sf;
    }
    
    public void setHostnameVerifier(HostnameVerifier v)
    {
        // Takes effect at the next connect, when the trust manager is installed.
        hostnameVerifier = v;
    }

    public void setSSLSocketFactory(SSLSocketFactory sf)
    {
        this.sslSocketFactory = sf;
    }

}
