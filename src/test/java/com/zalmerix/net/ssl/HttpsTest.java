/*
 * Tests HttpsURLConnection and HttpsClient against a small HTTPS server that each test starts with
 * serve. The server answers up to three connections on a daemon thread and appends request lines
 * and protocol versions to the two shared Vectors, which the tests then inspect. Clients connect
 * to localhost on the server's port and trust both PEM resources through client(). One test puts a
 * CONNECT proxy in between, selected through the https.proxyHost and https.proxyPort properties,
 * which relays bytes both ways with copy. Each test closes its server socket, so serve's loop does
 * not go on to a later connection.
 */
package com.zalmerix.net.ssl;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.Vector;

import com.zalmerix.tls.session.TLSConfiguration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * HttpsURLConnection and HttpsClient against an HTTPS server on the library's
 * server socket, on 127.0.0.1; localhost.pem has CN=localhost, wronghost.pem
 * CN=wronghost.test.
 */
@Timeout(60)
class HttpsTest {

    /**
     * The server and the proxy bind only to this address.
     */
    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    /** Request lines the server received, one connection after the other. */
    private final Vector requests = new Vector();
    /** The protocol version of each connection the server served. */
    private final Vector protocols = new Vector();

    @Test
    void getThroughHttpsURLConnection() throws Exception {
        ServerSocket ss = serve("localhost.pem");
        HttpsURLConnection c = new HttpsURLConnection(url(ss), client());
        assertEquals(200, c.getResponseCode());
        assertEquals("yes", c.getHeaderField("x-test"));
        assertEquals("hello", body(c.getInputStream()));
        // The request line carries the path and query built by url and the version HTTP/1.0.
        assertEquals("GET /x?y=1 HTTP/1.0", requests.elementAt(0));
        // The Host header includes the port.
        assertTrue(requests.contains("Host: localhost:" + ss.getLocalPort()));
        assertNotNull(c.getCipherSuite());
        X509Certificate leaf = (X509Certificate)c.getServerCertificateChain()[0];
        assertTrue(leaf.getSubjectDN().getName().contains("CN=localhost"));
        ss.close();
    }

    @Test
    void defaultConstructorNegotiatesTls1() throws Exception {
        ServerSocket ss = serve("localhost.pem");
        // The TLSConfiguration flag is global, so it is read here and put back in finally, leaving
        // it as this test found it.
        boolean strict = TLSConfiguration.isX509BasicConstraintBug();
        try {
            HttpsURLConnection c = new HttpsURLConnection(url(ss));
            c.loadTrustedCertificates(HttpsTest.class.getResourceAsStream("/https/localhost.pem"));
            assertEquals(200, c.getResponseCode());
            // The server-side version of the first connection served.
            assertEquals("TLS1", protocols.elementAt(0));
        } finally {
            TLSConfiguration.setX509BasicConstraintBug(strict);
            ss.close();
        }
    }

    @Test
    void hostnameMismatchRefusedByDefaultAcceptedByConnectionVerifier() throws Exception {
        ServerSocket ss = serve("wronghost.pem");
        // The certificate is trusted, but its CN, wronghost.test, differs from the URL host
        // localhost, so the default check fails.
        HttpsURLConnection refused = new HttpsURLConnection(url(ss), client());
        assertThrows(IOException.class, refused::getResponseCode);

        final String[] asked = new String[2];
        HttpsURLConnection accepted = new HttpsURLConnection(url(ss), client());
        // The verifier gets the URL host and then the certificate host; returning true accepts the
        // mismatch, and the arguments are kept for the asserts.
        accepted.setHostnameVerifier((urlHost, certHost) -> {
            asked[0] = urlHost;
            asked[1] = certHost;
            return true;
        });
        assertEquals(200, accepted.getResponseCode());
        assertEquals("hello", body(accepted.getInputStream()));
        assertEquals("localhost", asked[0]);
        assertEquals("wronghost.test", asked[1]);
        ss.close();
    }

    @Test
    void httpsClientTunnelsThroughConnectProxy() throws Exception {
        ServerSocket ss = serve("localhost.pem");
        ServerSocket proxy = new ServerSocket(0, 5, LOOPBACK);
        proxy.setSoTimeout(20000);
        final String[] connect = new String[1];
        // Proxy thread: it reads the CONNECT line, skips header lines up to the blank one, opens a
        // plain socket to the target, answers 200 and relays client to target on a new daemon
        // thread and target to client here.
        daemon(() -> {
            try (Socket c = proxy.accept()) {
                c.setSoTimeout(20000);
                connect[0] = readLine(c.getInputStream());
                while (readLine(c.getInputStream()).length() > 0)
                    ;
                // For "CONNECT localhost:5000 HTTP/1.0" the second token is "localhost:5000",
                // which splits into host and port.
                String[] hostPort = connect[0].split(" ")[1].split(":");
                try (Socket t = new Socket(hostPort[0], Integer.parseInt(hostPort[1]))) {
                    c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes("ISO-8859-1"));
                    daemon(() -> copy(c, t));
                    copy(t, c);
                }
            } catch (IOException e) {
            }
        });
        // The properties are JVM-wide, so finally clears them.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
        try {
            HttpsClient client = new HttpsClient(url(ss), client());
            OutputStream out = client.getOutputStream();
            // HttpsClient exposes raw streams, so the request is written by hand.
            out.write("GET / HTTP/1.0\r\n\r\n".getBytes("ISO-8859-1"));
            out.flush();
            // The raw response includes its header, so the text ends with the blank line followed
            // by hello.
            assertTrue(body(client.getInputStream()).endsWith("\r\n\r\nhello"));
            assertEquals("CONNECT localhost:" + ss.getLocalPort() + " HTTP/1.0", connect[0]);
            assertNotNull(client.getSSLSession());
        } finally {
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
            proxy.close();
            ss.close();
        }
    }

    private static URL url(ServerSocket ss) throws IOException {
        return new URL("https://localhost:" + ss.getLocalPort() + "/x?y=1");
    }

    /** A client context trusting both test certificates. */
    private static SSLContext client() throws Exception {
        // Both identities are trusted, so in the wronghost case the hostname is the only thing
        // that fails.
        SSLContext ctx = new SSLContext();
        ctx.loadTrustedCertificates(HttpsTest.class.getResourceAsStream("/https/localhost.pem"));
        ctx.loadTrustedCertificates(HttpsTest.class.getResourceAsStream("/https/wronghost.pem"));
        return ctx;
    }

    /**
     * An HTTPS server with the identity in pem: for each connection it reads the
     * request header and answers with a header X-Test and the body "hello".
     */
    private ServerSocket serve(String pem) throws Exception {
        SSLContext ctx = new SSLContext();
        // The PEM is loaded with an empty password array.
        ctx.loadLocalIdentity(HttpsTest.class.getResourceAsStream("/https/" + pem), new char[0]);
        ServerSocket ss = ctx.getServerSocketFactory().createServerSocket(0, 5, LOOPBACK);
        ss.setSoTimeout(20000);
        daemon(() -> {
            // At most three connections, stopping once the test closes ss. An accept timeout is
            // caught below and still uses up one of the three turns.
            for (int i = 0; i < 3 && !ss.isClosed(); i++) {
                try (Socket s = ss.accept()) {
                    s.setSoTimeout(20000);
                    String line;
                    // Header lines are recorded until the blank line; if the stream ends first,
                    // readLine throws and no protocol is recorded for that connection.
                    while ((line = readLine(s.getInputStream())).length() > 0)
                        requests.addElement(line);
                    protocols.addElement(((SSLSessionExtension)((SSLSocket)s).getSession()).getProtocolVersion());
                    // The response has no Content-Length, so the client learns the body's end when
                    // the socket closes at the end of the try.
                    s.getOutputStream().write("HTTP/1.0 200 OK\r\nX-Test: yes\r\n\r\nhello".getBytes("ISO-8859-1"));
                    s.getOutputStream().flush();
                } catch (IOException e) {
                }
            }
        });
        return ss;
    }

    /**
     * Daemon threads never keep the JVM running after the tests end.
     */
    private static void daemon(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }

    private static void copy(Socket from, Socket to) {
        try {
            InputStream in = from.getInputStream();
            byte[] b = new byte[4096];
            // Copies until read returns -1 at the end of the stream.
            for (int n; (n = in.read(b)) > 0; )
                to.getOutputStream().write(b, 0, n);
            // Passes the end of the stream on to the peer while leaving the reverse direction
            // open.
            to.shutdownOutput();
        } catch (IOException e) {
        }
    }

    /** One line without its line end, read byte by byte; throws at the end of the stream. */
    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        // Reads single bytes so that nothing past the line end is taken from the stream, which is
        // read again afterwards.
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0)
                throw new IOException("end of stream");
            // Drops every CR, so CRLF and a bare LF both end a line.
            if (c != '\r')
                sb.append((char)c);
        }
        return sb.toString();
    }

    private static String body(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // Reads until the end of the stream, which the server's close supplies.
        in.transferTo(b);
        // ISO-8859-1 maps each byte to exactly one char.
        return b.toString("ISO-8859-1");
    }
}
