/*
 * Checks that the library's TLS 1.0 client and server each work with the JDK's own TLS
 * implementation over loopback sockets, using one RSA suite. A JDK SSLContext is built from the
 * same PEM identity and CA that the library uses. In each test, one side runs on the shared
 * single-thread POOL while the test thread drives the other, and the two exchange an upper-cased
 * echo line. The JDK security property is cleared before any test so that TLS 1.0 can be
 * negotiated.
 */
package com.zalmerix.tls.handshake;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zalmerix.tls.session.CertificateChainStore;
import com.zalmerix.tls.session.TlsConnection;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.RSAPrivateKeySpec;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The library's client against the JDK's TLS server and the JDK's client against the library's
 * server, on TLS 1.0 with an RSA suite.
 */
class JdkInteropTest {

    /**
     * This is the library's suite name. The JDK names the same suite with a TLS_ prefix.
     */
    private static final String SUITE = "RSA_WITH_AES_128_CBC_SHA";
    /**
     * One thread is enough because each test runs only one side in the background, and it is shut
     * down after all tests.
     */
    private static final ExecutorService POOL = Executors.newSingleThreadExecutor();

    @BeforeAll
    static void enableTls1() {
        // must be set before the JDK's TLS classes are first used
        Security.setProperty("jdk.tls.disabledAlgorithms", "");
    }

    @AfterAll
    static void stop() {
        POOL.shutdownNow();
    }

    private static Certificate certificate(String name) throws Exception {
        // CertificateFactory reads the first certificate in the PEM stream. For an identity file,
        // which lists certificates before the key, that is the leaf certificate.
        try (InputStream in = TlsPeers.resource(name)) {
            return CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }

    /** A JDK context with the RSA server identity (key taken from the library's PEM reader) and trusting the test CA. */
    private static SSLContext jdkContext() throws Exception {
        CertificateChainStore identity = TlsPeers.store("rsa.pem");
        // The library parses the PEM key. Only its modulus and private exponent are copied into
        // the JDK key spec, so the JDK key has no CRT fields.
        RSAPrivateKey libKey = (RSAPrivateKey) identity.getPrivateKey(identity.getChain("RSA", 0)[0]);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        ks.setKeyEntry("rsa", KeyFactory.getInstance("RSA").generatePrivate(
                new RSAPrivateKeySpec(libKey.getModulus(), libKey.getPrivateExponent())),
                new char[0], new Certificate[] {certificate("rsa.pem"), certificate("ca.pem")});
        ks.setCertificateEntry("ca", certificate("ca.pem"));
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(ks, new char[0]);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
        // Trust comes from the same key store, which also holds the CA as a certificate entry.
        tmf.init(ks);
        SSLContext ctx = SSLContext.getInstance("TLSv1");
        ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return ctx;
    }

    @Test
    void libraryClientWithJdkServer() throws Exception {
        try (SSLServerSocket listener = (SSLServerSocket) jdkContext().getServerSocketFactory()
                .createServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            listener.setEnabledProtocols(new String[] {"TLSv1"});
            listener.setEnabledCipherSuites(new String[] {"TLS_" + SUITE});
            Future<String> got = POOL.submit(() -> {
                try (Socket s = listener.accept()) {
                    // Each socket gets a 20-second read timeout, so a stalled handshake fails the
                    // test instead of hanging it.
                    s.setSoTimeout(20000);
                    String line = TlsPeers.readLine(s.getInputStream());
                    TlsPeers.write(s.getOutputStream(), line.toUpperCase());
                    return line;
                }
            });
            try (Socket s = new Socket(InetAddress.getLoopbackAddress(), listener.getLocalPort())) {
                s.setSoTimeout(20000);
                // The library client has no identity and trusts only ca.pem, the last certificate
                // of the chain the JDK server presents.
                TlsConnection client = (TlsConnection) TlsPeers.config(TlsPeers.store(null, "ca.pem"), "TLS1", SUITE)
                        .createClientConnection(s.getInputStream(), s.getOutputStream(), "jdk");
                TlsPeers.write(client.getOutputStream(), "to jdk");
                assertEquals("TO JDK", TlsPeers.readLine(client.getInputStream()));
                // The JDK side returns the line it read, so both directions are checked.
                assertEquals("to jdk", got.get(20, TimeUnit.SECONDS));
            }
        }
    }

    @Test
    void jdkClientWithLibraryServer() throws Exception {
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Future<String> got = POOL.submit(() -> {
                try (Socket s = listener.accept()) {
                    s.setSoTimeout(20000);
                    TlsConnection server = (TlsConnection) TlsPeers.config(TlsPeers.store("rsa.pem"), null, SUITE)
                            .createServerConnection(s.getInputStream(), s.getOutputStream(), "jdk");
                    String line = TlsPeers.readLine(server.getInputStream());
                    TlsPeers.write(server.getOutputStream(), line.toUpperCase());
                    return line;
                }
            });
            try (SSLSocket s = (SSLSocket) jdkContext().getSocketFactory()
                    .createSocket(InetAddress.getLoopbackAddress(), listener.getLocalPort())) {
                s.setSoTimeout(20000);
                s.setEnabledProtocols(new String[] {"TLSv1"});
                s.setEnabledCipherSuites(new String[] {"TLS_" + SUITE});
                TlsPeers.write(s.getOutputStream(), "to library");
                assertEquals("TO LIBRARY", TlsPeers.readLine(s.getInputStream()));
                // After data has flowed both ways, the JDK session must report TLSv1.
                assertEquals("TLSv1", s.getSession().getProtocol());
                assertEquals("to library", got.get(20, TimeUnit.SECONDS));
            }
        }
    }
}
