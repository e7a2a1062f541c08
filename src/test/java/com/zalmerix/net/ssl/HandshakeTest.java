/*
 * Runs TLS handshakes between the library's client and server contexts over loopback sockets and
 * checks what each negotiated. Most tests change one setting on a context (trust manager, enabled
 * suites, hello protocol, export limit or listeners), then call handshake. That method connects
 * through Loopback, checks one echoed line and returns the client's session for the assertions.
 * renegotiate uses its own echo loop instead, because Loopback answers only the first line, and
 * this loop lets either side start a second handshake while lines keep flowing. pick chooses a
 * supported suite by its name.
 */
package com.zalmerix.net.ssl;

import org.junit.jupiter.api.Test;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HandshakeTest
{
    /** Connects, exchanges a line and returns the client's session. */
    private static SSLSessionExtension handshake(SSLContext server, SSLContext client) throws Exception
    {
        // Resources close in reverse order: the socket first, then the Loopback, which closes the
        // server socket and waits for its thread.
        try (Loopback loop = new Loopback(server); SSLSocket s = loop.connect(client)) {
            assertEquals("echo x", Loopback.echo(s, "x"));
            // The cast gives callers getProtocolVersion as well as getCipherSuite.
            return (SSLSessionExtension) s.getSession();
        }
    }

    /** A trust manager that records the failure flags and gives a fixed answer. */
    static final class Recording implements TrustManager
    {
        final boolean answer;
        /**
         * Holds every errorCode passed in, in call order, so a test can assert how many callbacks
         * happened as well as their codes.
         */
        final List<Integer> flags = new ArrayList<>();
        Recording(boolean answer) { this.answer = answer; }
        public boolean certificateCallback(X509Certificate[] chain, int errorCode, Object argument)
        {
            flags.add(errorCode);
            return answer;
        }
    }

    /**
     * Without the default trusted certificates the server's chain has no anchor, so whether the
     * handshake goes on is left to tm.
     */
    private static SSLContext untrustingClient(TrustManager tm)
    {
        SSLContext client = new SSLContext();
        client.disableDefaultTrustedCertificates();
        client.setTrustManager(tm);
        return client;
    }

    @Test
    void trustManagerAcceptsAnUntrustedChain() throws Exception
    {
        Recording tm = new Recording(true);
        handshake(Loopback.serverContext(), untrustingClient(tm));
        // The chain is reported exactly once, with code 0x10, and the handshake completes because
        // tm answers true.
        assertEquals(List.of(0x10), tm.flags);
    }

    @Test
    void trustManagerRefusesAnUntrustedChain() throws Exception
    {
        Recording tm = new Recording(false);
        // With the answer false the handshake fails, and the failure reaches the client as an
        // IOException; the single callback is still recorded.
        assertThrows(java.io.IOException.class, () -> handshake(Loopback.serverContext(), untrustingClient(tm)));
        assertEquals(List.of(0x10), tm.flags);
    }

    @Test
    void resetEnabledCipherSuitesLimitsTheClient() throws Exception
    {
        SSLContext client = Loopback.clientContext();
        String wanted = pick(client, "3DES");
        // Leaves only this one suite enabled on the client, so the server has no other to choose.
        client.resetEnabledCipherSuites(new String[] {wanted});
        assertEquals(wanted, handshake(Loopback.serverContext(), client).getCipherSuite());
    }

    @Test
    void setEnabledCipherSuitesLimitsTheServer() throws Exception
    {
        SSLContext server = Loopback.serverContext();
        // Port 0 lets the system choose a free port; the socket is created here so its suites can
        // be set before Loopback starts accepting.
        SSLServerSocket ss = (SSLServerSocket) server.getServerSocketFactory().createServerSocket(0);
        String wanted = pick(server, "RC4_128_MD5");
        ss.setEnabledCipherSuites(new String[] {wanted});
        try (Loopback loop = new Loopback(ss); SSLSocket s = loop.connect(Loopback.clientContext())) {
            assertEquals("echo x", Loopback.echo(s, "x"));
            // The client's session shows the server-side restriction.
            assertEquals(wanted, s.getSession().getCipherSuite());
        }
    }

    @Test
    void helloProtocolSsl3GivesSsl3() throws Exception
    {
        SSLContext client = Loopback.clientContext();
        client.setHelloProtocol("SSL3");
        assertEquals("SSL3", handshake(Loopback.serverContext(), client).getProtocolVersion());
    }

    @Test
    void exportLimitedServerNegotiatesAnExportSuite() throws Exception
    {
        SSLContext server = Loopback.serverContext();
        // Export limiting plus a 512-bit RSA export key; the assertion checks only that the suite
        // name contains EXPORT.
        server.setIsExportedLimited(true);
        server.addRSAExportKey(server.generateRSAExportKey(512, new SecureRandom()));
        assertTrue(handshake(server, Loopback.clientContext()).getCipherSuite().contains("EXPORT"));
    }

    @Test
    void listenerFiresOnceAndRemovedOneNot() throws Exception
    {
        List<String> fired = new ArrayList<>();
        // Both listeners are set before echo does the first I/O on s, and removed must never fire.
        HandshakeCompletedListener kept = e -> fired.add("kept " + e.getCipherSuite());
        HandshakeCompletedListener removed = e -> fired.add("removed");
        try (Loopback loop = new Loopback(Loopback.serverContext()); SSLSocket s = loop.connect(Loopback.clientContext())) {
            s.addHandshakeCompletedListener(kept);
            s.addHandshakeCompletedListener(removed);
            s.removeHandshakeCompletedListener(removed);
            assertEquals("echo x", Loopback.echo(s, "x"));
            // Exactly one entry, carrying the same suite the session reports.
            assertEquals(List.of("kept " + s.getSession().getCipherSuite()), fired);
        }
    }

    /**
     * Ordinary sockets: the client sends lines and the server echoes them. After the first line one side calls
     * startHandshake() again; the lines go on until both sides have seen a second handshake.
     */
    private static void renegotiate(boolean byClient) throws Exception
    {
        // Copy-on-write lists, because the server list is filled on the echo task's thread and
        // both lists are read on the test thread.
        List<String> client = new CopyOnWriteArrayList<>(), server = new CopyOnWriteArrayList<>();
        try (SSLServerSocket ss = (SSLServerSocket) Loopback.serverContext().getServerSocketFactory().createServerSocket(0);
                SSLSocket s = (SSLSocket) Loopback.clientContext().getSocketFactory().createSocket("127.0.0.1", ss.getLocalPort())) {
            ss.setSoTimeout(Loopback.TIMEOUT);
            CompletableFuture<Void> echo = CompletableFuture.runAsync(() -> {
                try (SSLSocket a = (SSLSocket) ss.accept()) {
                    a.addHandshakeCompletedListener(e -> server.add(e.getCipherSuite()));
                    PrintWriter out = new PrintWriter(a.getOutputStream(), true);
                    BufferedReader in = new BufferedReader(new InputStreamReader(a.getInputStream(), UTF_8));
                    // readLine returns null once the client closes s, which ends the loop and the
                    // task.
                    for (String line; (line = in.readLine()) != null; ) {
                        out.println("echo " + line);
                        if (!byClient && line.equals("0")) {
                            a.startHandshake();
                        }
                    }
                } catch (Exception e) {
                    // Wrapped so that echo.get rethrows the server's failure on the test thread.
                    throw new RuntimeException(e);
                }
            });
            s.setSoTimeout(Loopback.TIMEOUT);
            s.addHandshakeCompletedListener(e -> client.add(e.getCipherSuite()));
            s.startHandshake();
            // The first handshake must already have fired the client listener by the time
            // startHandshake returns.
            assertEquals(1, client.size());
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), UTF_8));
            PrintWriter out = new PrintWriter(s.getOutputStream(), true);
            out.println("0");
            assertEquals("echo 0", in.readLine());
            if (byClient) {
                s.startHandshake();
            }
            for (int i = 1; i < 10 && (client.size() < 2 || server.size() < 2); i++) {
                out.println(i);
                assertEquals("echo " + i, in.readLine());
            }
            out.println("after");
            assertEquals("echo after", in.readLine());
            // Exactly two on each side: no further handshake fired while "after" went through.
            assertEquals(2, client.size());
            assertEquals(2, server.size());
            s.close();
            // Waits up to TIMEOUT for the echo task to end after the close and surfaces any
            // exception it threw.
            echo.get(Loopback.TIMEOUT, TimeUnit.MILLISECONDS);
        }
    }

    @Test
    void secondStartHandshakeRenegotiates() throws Exception
    {
        // Runs the client-initiated case first, then the server-initiated one.
        renegotiate(true);
        renegotiate(false);
    }

    /** A supported suite name containing the text. */
    private static String pick(SSLContext c, String text)
    {
        for (String name : c.getSocketFactory().getSupportedCipherSuites()) {
            // Skips EXPORT and DH names; the first match in supported order wins.
            if (name.contains(text) && !name.contains("EXPORT") && !name.contains("DH")) {
                return name;
            }
        }
        // Fails the test when no supported suite fits.
        throw new AssertionError("no suite with " + text);
    }
}
