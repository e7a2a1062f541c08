package com.zalmerix.tls.handshake;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zalmerix.tls.session.CertificateChainStore;
import com.zalmerix.tls.session.TLSConfiguration;
import com.zalmerix.tls.session.TlsConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Test harness: a client and a server connection of the library over a
 * loopback socket pair, with credentials from src/test/resources/tls.
 */
final class TlsPeers implements AutoCloseable {

    final Socket clientSocket;
    final Socket serverSocket;
    final TlsConnection client;
    final TlsConnection server;
    private final ExecutorService pool = Executors.newSingleThreadExecutor();

    private TlsPeers(Socket cs, Socket ss, TlsConnection client, TlsConnection server) {
        this.clientSocket = cs;
        this.serverSocket = ss;
        this.client = client;
        this.server = server;
    }

    /** A credential store with an identity file (certificates, then key) and trusted certificate files. */
    static CertificateChainStore store(String identity, String... trusted) throws Exception {
        CertificateChainStore store = new CertificateChainStore();
        if (identity != null) {
            try (InputStream in = resource(identity)) {
                store.loadKeyEntry(in, null);
            }
        }
        for (String t : trusted) {
            try (InputStream in = resource(t)) {
                store.loadCertificates(in);
            }
        }
        return store;
    }

    static InputStream resource(String name) {
        // Gives null if the file is missing from the test resources.
        return TlsPeers.class.getResourceAsStream("/tls/" + name);
    }

    /** A configuration with a protocol version (null: the default) and the given suites (none: all). */
    static TLSConfiguration config(CertificateChainStore store, String version, String... suites) {
        TLSConfiguration c = new TLSConfiguration(store);
        if (version != null) {
            c.setProtocolVersion(version);
        }
        if (suites.length > 0) {
            c.setCipherSuites(suites);
        }
        return c;
    }

    /** Connects a client of one configuration to a server of the other; peer names identify sessions. */
    static TlsPeers connect(TLSConfiguration clientConfig, TLSConfiguration serverConfig, boolean needClientAuth)
            throws IOException {
        // Only the listener is closed on return; the accepted and connecting sockets stay open for
        // the caller.
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The connect finishes in the backlog before accept is called, so one thread can set
            // up both ends.
            Socket cs = new Socket(InetAddress.getLoopbackAddress(), listener.getLocalPort());
            Socket ss = listener.accept();
            // 20-second read timeouts make a stalled peer fail the test instead of hanging it.
            cs.setSoTimeout(20000);
            ss.setSoTimeout(20000);
            TlsConnection server = (TlsConnection) serverConfig.createServerConnection(
                    ss.getInputStream(), ss.getOutputStream(), "client");
            server.setNeedClientAuth(needClientAuth);
            TlsConnection client = (TlsConnection) clientConfig.createClientConnection(
                    cs.getInputStream(), cs.getOutputStream(), "server");
            return new TlsPeers(cs, ss, client, server);
        }
    }

    /** Runs a task on the server side. */
    <T> Future<T> onServer(Callable<T> task) {
        return pool.submit(task);
    }

    /** Client sends a line, the server echoes it back in upper case; checks both directions. */
    void exchange(String text) throws Exception {
        // The server read is started before the client writes, because the first write has to wait
        // for the handshake, which needs the server.
        Future<String> got = onServer(() -> {
            String s = readLine(server.getInputStream());
            write(server.getOutputStream(), s.toUpperCase());
            return s;
        });
        write(client.getOutputStream(), text);
        assertEquals(text.toUpperCase(), readLine(client.getInputStream()));
        assertEquals(text, got.get(20, TimeUnit.SECONDS));
    }

    static void write(OutputStream out, String s) throws IOException {
        // A newline ends each message. US-ASCII means only ASCII text survives the round trip.
        out.write((s + "\n").getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }

    static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        // Reads one byte at a time so nothing past the newline is taken from the stream. Each byte
        // becomes one char.
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0) {
                throw new IOException("end of stream");
            }
            sb.append((char) c);
        }
        return sb.toString();
    }

    public void close() throws IOException {
        // Interrupts any server task first, then closes the sockets so blocked reads end.
        pool.shutdownNow();
        clientSocket.close();
        serverSocket.close();
    }
}
