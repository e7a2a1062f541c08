package com.zalmerix.net.ssl;

import com.Zalmerix_SSL;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A loopback echo server for the socket tests, and the test credentials under /net/. */
final class Loopback implements Runnable, AutoCloseable
{
    static final int TIMEOUT = 10000;

    final ServerSocket server;
    /** The server side's session of each accepted TLS connection. */
    final List<SSLSession> sessions = new CopyOnWriteArrayList<>();
    private final Thread thread = new Thread(this);

    Loopback(SSLContext context) throws Exception
    {
        this(context.getServerSocketFactory().createServerSocket(0));
    }

    Loopback(ServerSocket server) throws Exception
    {
        this.server = server;
        server.setSoTimeout(TIMEOUT);
        thread.setDaemon(true);
        thread.start();
    }

    int port()
    {
        return server.getLocalPort();
    }

    /** Accepts connections one after another: each gets its first line back as "echo LINE". */
    public void run()
    {
        while (!server.isClosed()) {
            try (Socket s = server.accept()) {
                s.setSoTimeout(TIMEOUT);
                String line = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine();
                if (s instanceof SSLSocket) {
                    sessions.add(((SSLSocket) s).getSession());
                }
                s.getOutputStream().write(("echo " + line + "\n").getBytes(StandardCharsets.UTF_8));
                s.getOutputStream().flush();
            } catch (Exception e) {
                // a failed or refused connection; the client side's assertions tell
            }
        }
    }

    public void close() throws Exception
    {
        server.close();
        thread.join(TIMEOUT);
    }

    /** Sends a line and returns the reply line. */
    static String echo(Socket s, String line) throws Exception
    {
        s.setSoTimeout(TIMEOUT);
        OutputStream out = s.getOutputStream();
        out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
        return new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine();
    }

    /** Connects a TLS client socket of the context to the server. */
    SSLSocket connect(SSLContext client) throws Exception
    {
        return (SSLSocket) client.getSocketFactory().createSocket("127.0.0.1", port());
    }

    static InputStream resource(String name)
    {
        return Loopback.class.getResourceAsStream("/net/" + name);
    }

    static byte[] bytes(String name) throws Exception
    {
        try (InputStream in = resource(name)) {
            return in.readAllBytes();
        }
    }

    static X509Certificate[] chain(String name) throws Exception
    {
        CertificateFactory f = CertificateFactory.getInstance("X.509", new Zalmerix_SSL());
        try (InputStream in = resource(name)) {
            return f.generateCertificates(in).toArray(new X509Certificate[0]);
        }
    }

    /** A context with the server identity (server.pem: CN=localhost, RSA). */
    static SSLContext serverContext() throws Exception
    {
        SSLContext c = new SSLContext();
        c.loadLocalIdentity(resource("server.pem"), null);
        return c;
    }

    /** A context that trusts the server's certificate. */
    static SSLContext clientContext() throws Exception
    {
        SSLContext c = new SSLContext();
        c.loadTrustedCertificates(resource("server.pem"));
        return c;
    }
}
