/*
 * Drives the library's client and server through complete handshakes over loopback sockets, each
 * followed by an upper-cased echo from TlsPeers that checks both record directions. Where one side
 * must fail while the other blocks, the server side runs on the harness's single pool thread
 * through onServer. Its outcome is then read from the Future within 20 seconds. A few tests skip
 * sockets and feed raw handshake bytes into a server's HandshakeHandler. That server has an empty
 * input stream and writes into a byte buffer, so its replies can be measured.
 */
package com.zalmerix.tls.handshake;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalmerix.net.ssl.SSLHandshakeException;
import com.zalmerix.net.ssl.SSLKeyException;
import com.zalmerix.tls.keys.CipherSuiteRegistry;
import com.zalmerix.tls.keys.SessionParams;
import com.zalmerix.tls.provider.Cipher;
import com.zalmerix.tls.session.CertificateChainStore;
import com.zalmerix.tls.session.CipherSuite;
import com.zalmerix.tls.session.CipherSuites;
import com.zalmerix.tls.session.TLSConfiguration;
import com.zalmerix.tls.session.TLSSessionImpl;
import com.zalmerix.tls.session.SessionId;
import com.zalmerix.tls.session.TlsConnection;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * Full handshakes between the library's client and server over loopback sockets.
 */
class HandshakeTest {

    /**
     * The client has no identity of its own, trusts the CA and EC certificates, and is pinned to
     * one protocol version string.
     */
    private static TLSConfiguration client(String version, String... suites) throws Exception {
        return TlsPeers.config(TlsPeers.store(null, "ca.pem", "ec.pem"), version, suites);
    }

    /**
     * The server loads the identity file plus the CA and keeps the default protocol version.
     */
    private static TLSConfiguration server(String identity, String... suites) throws Exception {
        return TlsPeers.config(TlsPeers.store(identity, "ca.pem"), null, suites);
    }

    @ParameterizedTest
    @CsvSource({
        "RSA_WITH_RC4_128_MD5, rsa.pem, TLS1, 3.1",
        "RSA_WITH_AES_128_CBC_SHA, rsa.pem, SSL3-ONLY, 3.0",
        "DHE_RSA_WITH_AES_128_CBC_SHA, rsa.pem, TLS1, 3.1",
        "DHE_DSS_WITH_3DES_EDE_CBC_SHA, dsa.pem, TLS1, 3.1",
        "DH_anon_WITH_AES_256_CBC_SHA, , TLS1, 3.1",
        "ECDH_ECDSA_WITH_AES_128_CBC_SHA, ec.pem, TLS1, 3.1",
        "ECDH_RSA_WITH_RC4_128_SHA, hy.pem, TLS1, 3.1",
        // the SSLv2-compatible hello, answered in TLS 1.0
        "RSA_WITH_DES_CBC_SHA, rsa.pem, TLS1/2HI, 3.1",
    })
    void fullHandshake(String suite, String identity, String version, String negotiated) throws Exception {
        // Both sides are limited to the one suite, so a successful handshake can only use that
        // suite. An empty identity cell arrives here as null, which gives the DH_anon server no
        // identity.
        try (TlsPeers p = TlsPeers.connect(client(version, suite), server(identity, suite), false)) {
            p.exchange("key exchange " + suite);
            assertEquals(suite, p.client.getSessionImpl().getCipherSuite());
            // The expected version comes from the CSV text: the characters at positions 0 and 2 of
            // "3.1" give the pair (3, 1).
            assertEquals(new CipherSuite(negotiated.charAt(0) - '0', negotiated.charAt(2) - '0'), p.client.getVersion());
        }
    }

    /** An RSA server that also holds a 512-bit pair, which export suites need with a longer certificate key. */
    /** A TLS 1.0 ClientHello offering RSA_WITH_AES_128_CBC_SHA. */
    private static byte[] aesClientHello() throws Exception {
        // Builds only the handshake payload, with a new SessionId and client random, so tests can
        // hand it to processInput without a socket.
        return new ClientHello(new SessionId(), new SessionParams[] {
            CipherSuiteRegistry.findByName("RSA_WITH_AES_128_CBC_SHA")}, CipherSuites.TLS1_VERSION,
            new ClientRandom()).getPayload();
    }

    /**
     * Server store with the RSA identity and the CA, plus a 512-bit pair generated from the
     * configuration's random source. The ssl2 tests reuse it for the full-strength RC4 suite too.
     */
    private static TLSConfiguration exportServer(String suite) throws Exception {
        CertificateChainStore store = TlsPeers.store("rsa.pem", "ca.pem");
        store.storeKeyPair(store.generateKeyPair(512, TLSConfiguration.getRandom()));
        return TlsPeers.config(store, null, suite);
    }

    @Test
    void rsaExportWithTemporaryKey() throws Exception {
        String suite = "RSA_EXPORT_WITH_RC4_40_MD5";
        try (TlsPeers p = TlsPeers.connect(client("TLS1", suite), exportServer(suite), false)) {
            p.exchange("export");
            assertEquals(suite, p.client.getSessionImpl().getCipherSuite());
        }
    }

    @ParameterizedTest
    @CsvSource({"RSA_WITH_RC4_128_MD5", "RSA_EXPORT_WITH_RC4_40_MD5"})
    void ssl2(String suite) throws Exception {
        // The client pinned to SSL2 must end up at SSL2_VERSION for both the export suite and the
        // full-strength one.
        try (TlsPeers p = TlsPeers.connect(client("SSL2", suite), exportServer(suite), false)) {
            p.exchange("ssl2");
            assertEquals(CipherSuites.SSL2_VERSION, p.client.getVersion());
            assertEquals(suite, p.client.getSessionImpl().getCipherSuite());
        }
    }

    @Test
    void resumption() throws Exception {
        // Both connections are built from these same two configuration objects and the fixed peer
        // names in TlsPeers. That is the only state the second handshake shares with the first.
        TLSConfiguration clientConfig = client("TLS1", "RSA_WITH_AES_128_CBC_SHA");
        TLSConfiguration serverConfig = server("rsa.pem");
        byte[] id;
        TLSSessionImpl serverSession;
        try (TlsPeers p = TlsPeers.connect(clientConfig, serverConfig, false)) {
            p.exchange("first");
            id = p.client.getSessionImpl().getSessionId().getData();
            serverSession = p.server.getSessionImpl();
        }
        try (TlsPeers p = TlsPeers.connect(clientConfig, serverConfig, false)) {
            p.exchange("second");
            assertArrayEquals(id, p.client.getSessionImpl().getSessionId().getData());
            // the server took the cached session instead of making a new one
            assertSame(serverSession, p.server.getSessionImpl());
        }
    }

    @ParameterizedTest
    @CsvSource({"rsa.pem", "dsa.pem"})
    void clientAuthentication(String clientIdentity) throws Exception {
        // The client store holds its own identity and the CA. The server is created with
        // needClientAuth set, so the client must send its certificate.
        CertificateChainStore clientStore = TlsPeers.store(clientIdentity, "ca.pem");
        TLSConfiguration clientConfig = TlsPeers.config(clientStore, "TLS1", "RSA_WITH_AES_128_CBC_SHA");
        try (TlsPeers p = TlsPeers.connect(clientConfig, server("rsa.pem"), true)) {
            p.exchange("who am i");
            // The chain key is picked from the file name prefix. The first certificate of that
            // chain must be the first one the server received.
            assertEquals(clientStore.getChain(clientIdentity.startsWith("rsa") ? "RSA" : "DSA", 0)[0],
                    p.server.getSessionImpl().getPeerCertificates()[0]);
        }
    }

    @Test
    void recordEndingOneMessageAndHoldingTheNext() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The server gets an empty input stream and writes into a buffer, and the test pushes
        // handshake bytes straight into its HandshakeHandler.
        TlsConnection server = (TlsConnection) server("rsa.pem").createServerConnection(
                new ByteArrayInputStream(new byte[0]), out, "client");
        byte[] hello = aesClientHello();
        // a HelloRequest (ignored by the server) cut in two, the second part followed by a ClientHello
        byte[] second = new byte[2 + hello.length];
        System.arraycopy(hello, 0, second, 2, hello.length);
        // This call delivers only two of the four zero bytes of the HelloRequest header, so the
        // handler must keep them until the next call supplies the rest.
        server.getHandshake().processInput(new byte[2], 2, CipherSuites.TLS1_VERSION);
        // The first two bytes of this input complete the HelloRequest, and the full ClientHello
        // follows them. Any output at all shows that the ClientHello was parsed.
        server.getHandshake().processInput(second, second.length, CipherSuites.TLS1_VERSION);
        assertTrue(out.size() > 0, "the server answered the ClientHello");
    }

    @Test
    void rsaPremasterSecretThatFailsGetsNoAlert() throws Exception {
        PublicKey key = TlsPeers.store("rsa.pem").getChain("RSA", 0)[0].getPublicKey();
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(1, key, TLSConfiguration.getRandom());
        // The block is as long as the modulus (128 bytes for a 1024-bit key) and holds the integer
        // 1. Since 1 raised to any exponent is 1, it decrypts to 00…01, which has no type-2
        // header.
        byte[] badBlock = new byte[(((RSAPublicKey) key).getModulus().bitLength() + 7) / 8];
        badBlock[badBlock.length - 1] = 1;
        // a premaster secret of version 3.0 under a 3.1 hello, and a block without PKCS#1 padding
        for (byte[] encrypted : new byte[][] {rsa.doFinal(Arrays.copyOf(new byte[] {3, 0}, 48)), badBlock}) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            TlsConnection server = (TlsConnection) server("rsa.pem").createServerConnection(
                    new ByteArrayInputStream(new byte[0]), out, "client");
            byte[] hello = aesClientHello();
            server.getHandshake().processInput(hello, hello.length, CipherSuites.TLS1_VERSION);
            int answered = out.size();
            byte[] cke = new EncryptedPreMasterMessage(encrypted, CipherSuites.TLS1_VERSION).getPayload();
            server.getHandshake().processInput(cke, cke.length, CipherSuites.TLS1_VERSION);
            // Nothing may be written after the ClientKeyExchange. So a wrong version or bad
            // padding cannot be told apart from a good secret at this point.
            assertEquals(answered, out.size(), "no alert");
        }
    }

    @Test
    void pkcs1Type2PaddingIsRandomAndNonzero() throws Exception {
        HandshakeHandler h = ((TlsConnection) server("rsa.pem").createServerConnection(
                new ByteArrayInputStream(new byte[0]), new ByteArrayOutputStream(), "client")).getHandshake();
        // With a 64-byte block and 48 bytes of data, the layout 00 02 PS 00 data leaves 64 - 3 -
        // 48 = 13 padding bytes at indices 2 to 14, exactly the range the loop checks. Two calls
        // on the same input must give different blocks.
        byte[] a = h.padPkcs1Type2(64, new byte[48]);
        assertFalse(Arrays.equals(a, h.padPkcs1Type2(64, new byte[48])));
        for (int i = 2; i < 64 - 49; i++) {
            assertTrue(a[i] != 0);
        }
    }

    @Test
    void renegotiationStartedByClient() throws Exception {
        try (TlsPeers p = TlsPeers.connect(client("TLS1", "RSA_WITH_AES_128_CBC_SHA"), server("rsa.pem"), false)) {
            p.exchange("before");
            // Cloned so the saved value stays a snapshot even if the connection returns the same
            // array after the new handshake.
            byte[] first = p.client.getClientRandom().clone();
            p.client.startHandshake();
            p.exchange("after");
            // The second handshake must have used a new client random.
            assertFalse(Arrays.equals(first, p.client.getClientRandom()));
        }
    }

    @Test
    void noCommonSuite() throws Exception {
        try (TlsPeers p = TlsPeers.connect(client("TLS1", "RSA_WITH_RC4_128_MD5"),
                server("rsa.pem", "RSA_WITH_AES_128_CBC_SHA"), false)) {
            // The server handshake runs on the pool thread because both sides block on reads. Its
            // failure arrives as the cause of an ExecutionException.
            Future<Object> s = p.onServer(() -> {
                p.server.completeHandshake();
                return null;
            });
            // The client offers only RC4 while the server accepts only AES, so the client must
            // fail with SSLHandshakeException.
            assertThrows(SSLHandshakeException.class, p.client::completeHandshake);
            ExecutionException e = assertThrows(ExecutionException.class, () -> s.get(20, TimeUnit.SECONDS));
            assertTrue(e.getCause() instanceof SSLHandshakeException, e.getCause().toString());
        }
    }

    @Test
    void untrustedServerCertificate() throws Exception {
        // An empty CertificateChainStore leaves the client no CA to check the server's chain
        // against.
        TLSConfiguration trustsNothing = TlsPeers.config(new CertificateChainStore(), "TLS1", "RSA_WITH_AES_128_CBC_SHA");
        try (TlsPeers p = TlsPeers.connect(trustsNothing, server("rsa.pem"), false)) {
            Future<Object> s = p.onServer(() -> {
                p.server.completeHandshake();
                return null;
            });
            assertThrows(SSLKeyException.class, p.client::completeHandshake);
            ExecutionException e = assertThrows(ExecutionException.class, () -> s.get(20, TimeUnit.SECONDS));
            assertNotNull(e.getCause());
        }
    }
}
