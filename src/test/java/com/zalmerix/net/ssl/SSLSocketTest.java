/*
 * Checks that a TLS server and client exchange a line and get it back with "echo " in front, with
 * the server identity given three ways: a PEM resource, a certificate chain plus a decoded RSA
 * key, and the chain plus raw PKCS#8 bytes. Those three tests go through assertExchange, which
 * starts a Loopback for the given server context and connects a client from
 * Loopback.clientContext. The other tests layer TLS over a plain socket, close after a failed TLS
 * close, require client authentication, use the plain default factories and connect to a refused
 * port.
 */
package com.zalmerix.net.ssl;

import com.zalmerix.net.ServerSocketFactory;
import com.zalmerix.net.SocketFactory;

import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SSLSocketTest
{
    /**
     * Try-with-resources closes in reverse order, so the client socket is closed before the
     * Loopback it is connected to.
     */
    private static void assertExchange(SSLContext server) throws Exception
    {
        try (Loopback loop = new Loopback(server); SSLSocket s = loop.connect(Loopback.clientContext())) {
            assertEquals("echo hello", Loopback.echo(s, "hello"));
        }
    }

    @Test
    void identityFromPemFile() throws Exception
    {
        assertExchange(Loopback.serverContext());
    }

    @Test
    void identityFromChainAndPrivateKey() throws Exception
    {
        SSLContext c = new SSLContext();
        // Here the key is first decoded by the platform KeyFactory, while the next test passes the
        // same PKCS#8 bytes undecoded; both must give an identity the client accepts.
        c.addAuthChain(Loopback.chain("server.crt"),
                KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Loopback.bytes("server.pk8"))));
        assertExchange(c);
    }

    @Test
    void identityFromChainAndPkcs8Bytes() throws Exception
    {
        SSLContext c = new SSLContext();
        c.addAuthChain(Loopback.chain("server.crt"), Loopback.bytes("server.pk8"));
        assertExchange(c);
    }

    @Test
    void layersOverAnOpenSocket() throws Exception
    {
        try (Loopback loop = new Loopback(Loopback.serverContext())) {
            Socket plain = new Socket("127.0.0.1", loop.port());
            // The last argument is autoClose = true, so closing the TLS socket must also close
            // plain, as checked below; "localhost" is the peer name given to TLS, while the TCP
            // connection goes to 127.0.0.1.
            Socket s = ((SSLSocketFactory) Loopback.clientContext().getSocketFactory())
                    .createSocket(plain, "localhost", loop.port(), true);
            assertEquals("echo layered", Loopback.echo(s, "layered"));
            s.close();
            assertTrue(plain.isClosed());
        }
    }

    @Test
    void closeClosesTheSocketWhenTheTlsCloseFails() throws Exception
    {
        try (Loopback loop = new Loopback(Loopback.serverContext())) {
            SSLSocket s = loop.connect(Loopback.clientContext());
            // With the output shut down, the TLS close notification cannot be written and close
            // throws, yet the socket must still end up closed.
            s.shutdownOutput();
            assertThrows(IOException.class, s::close);
            assertTrue(s.isClosed());
        }
    }

    @Test
    void serverSeesTheClientChain() throws Exception
    {
        SSLContext server = Loopback.serverContext();
        // Client and server both use client.pem: the server trusts the certificate in it, and the
        // client loads its identity from it with a null password.
        server.loadTrustedCertificates(Loopback.resource("client.pem"));
        SSLContext client = Loopback.clientContext();
        client.loadLocalIdentity(Loopback.resource("client.pem"), null);
        SSLServerSocket ss = (SSLServerSocket) server.getServerSocketFactory().createServerSocket(0);
        // Client authentication is required, so the Loopback is built from this prepared server
        // socket instead of from a context.
        ss.setNeedClientAuth(true);
        try (Loopback loop = new Loopback(ss); SSLSocket s = loop.connect(client)) {
            assertEquals("echo auth", Loopback.echo(s, "auth"));
            // loop.sessions gathers the server-side sessions; after this one connection index 0 is
            // its session, and the first peer certificate is the client's own.
            X509Certificate peer = (X509Certificate) loop.sessions.get(0).getPeerCertificates()[0];
            assertTrue(peer.getSubjectDN().getName().contains("client"));
        }
    }

    @Test
    void defaultFactoriesConnectPlainSockets() throws Exception
    {
        try (Loopback loop = new Loopback(ServerSocketFactory.getDefault().createServerSocket(0));
                Socket s = SocketFactory.getDefault().createSocket("127.0.0.1", loop.port())) {
            assertEquals("echo plain", Loopback.echo(s, "plain"));
        }
    }

    @Test
    void refusedConnectThrowsConnectException() throws Exception
    {
        // Binding to port 0 yields a free port; the socket is closed again so nothing listens
        // there and the connect is refused.
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        assertThrows(ConnectException.class,
                () -> Loopback.clientContext().getSocketFactory().createSocket("127.0.0.1", port));
    }
}
