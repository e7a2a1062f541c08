/*
 * Command-line demo that picks one of four actions from its first argument: a TLS echo server, a
 * TLS client, a certificate lister and an HTTPS fetch. The server and client each build their own
 * SSLContext, load certificates from a PEM file into it, and only then create sockets from its
 * factories. Both call startHandshake before reading the session, so the protocol and cipher suite
 * can be printed before any data moves. The cert action goes through the JCA by provider name, and
 * get uses the library's HttpsURLConnection.
 */
package com.zalmerix.example;

import com.Zalmerix_SSL;
import com.zalmerix.net.ssl.HttpsURLConnection;
import com.zalmerix.net.ssl.SSLContext;
import com.zalmerix.net.ssl.SSLSessionExtension;
import com.zalmerix.net.ssl.SSLSocket;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.URL;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * Example of the library: a TLS echo server, a TLS client, a certificate
 * reader and an HTTPS fetch.
 * <pre>
 *   server PORT IDENTITY.pem [PASSWORD]
 *   client HOST PORT TRUSTED.pem [PROTOCOL]
 *   cert FILE
 *   get URL TRUSTED.pem
 * </pre>
 */
public final class Example
{
    public static void main(String[] args) throws Exception
    {
        // With no arguments the mode is empty, so no branch matches and the usage text is printed.
        String mode = args.length > 0 ? args[0] : "";
        if (mode.equals("server") && args.length >= 3) {
            // A missing password argument is passed on as null.
            server(Integer.parseInt(args[1]), args[2], args.length > 3 ? args[3].toCharArray() : null);
        } else if (mode.equals("client") && args.length >= 4) {
            // A null protocol makes client use the SSLContext default constructor instead of
            // getInstance.
            client(args[1], Integer.parseInt(args[2]), args[3], args.length > 4 ? args[4] : null);
        } else if (mode.equals("cert") && args.length >= 2) {
            cert(args[1]);
        } else if (mode.equals("get") && args.length >= 3) {
            get(args[1], args[2]);
        } else {
            System.err.println("usage: server PORT IDENTITY.pem [PASSWORD] | client HOST PORT TRUSTED.pem [PROTOCOL]"
                    + " | cert FILE | get URL TRUSTED.pem");
            // Exit status 2 marks a usage error; the process stops without opening any file or
            // socket.
            System.exit(2);
        }
    }

    /** Accepts connections one after another and echoes lines back. */
    static void server(int port, String identity, char[] password) throws Exception
    {
        SSLContext context = new SSLContext();
        // The identity must be in the context before the server socket factory is taken from it,
        // because accepted sockets handshake with that key and chain.
        try (InputStream in = new FileInputStream(identity)) {
            context.loadLocalIdentity(in, password);
        }
        ServerSocket server = context.getServerSocketFactory().createServerSocket(port);
        // Printing getLocalPort shows the real port, which matters when port 0 is given and the
        // system picks a free one.
        System.out.println("listening on port " + server.getLocalPort());
        // Connections are served one at a time; an IOException from one connection is printed and
        // the loop goes on to the next accept.
        while (true) {
            // try-with-resources closes each accepted socket, also on the continue of the GET
            // branch.
            try (SSLSocket socket = (SSLSocket) server.accept()) {
                socket.startHandshake();
                SSLSessionExtension session = (SSLSessionExtension) socket.getSession();
                System.out.println(socket.getInetAddress().getHostAddress() + ": " + session.getProtocolVersion()
                        + " " + session.getCipherSuite());
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
                PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
                String line = in.readLine();
                // A first line starting with "GET " gets one fixed HTTP/1.0 reply, so the get
                // action or an HTTP client can be aimed at this server. The connection then closes
                // without echoing.
                if (line != null && line.startsWith("GET ")) {
                    out.print("HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\n\r\nhello from the example\n");
                    out.flush();
                    continue;
                }
                // Otherwise the first line and every later one are echoed until the peer closes
                // its side and readLine returns null.
                for (; line != null; line = in.readLine()) {
                    out.println(line);
                }
            } catch (IOException e) {
                System.out.println("connection failed: " + e);
            }
        }
    }

    /** Connects, prints the session and sends the lines of standard input. */
    static void client(String host, int port, String trusted, String protocol) throws Exception
    {
        SSLContext context = protocol == null ? new SSLContext() : SSLContext.getInstance(protocol);
        try (InputStream in = new FileInputStream(trusted)) {
            context.loadTrustedCertificates(in);
        }
        try (SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket(host, port)) {
            socket.startHandshake();
            SSLSessionExtension session = (SSLSessionExtension) socket.getSession();
            System.out.println("protocol:     " + session.getProtocolVersion());
            System.out.println("cipher suite: " + session.getCipherSuite());
            // The session id is shown as lowercase hex through hex.
            System.out.println("session id:   " + hex(session.getId()));
            System.out.println("peer:         "
                    + ((X509Certificate) session.getPeerCertificates()[0]).getSubjectDN().getName());
            BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
            // Each standard-input line is sent, then exactly one reply line is read. This fits the
            // server's line-by-line echo but blocks if the peer answers nothing.
            for (String line = stdin.readLine(); line != null; line = stdin.readLine()) {
                out.println(line);
                System.out.println(in.readLine());
            }
        }
    }

    /** Reads certificates through the library's JCA provider. */
    static void cert(String file) throws Exception
    {
        // The provider must be registered before getInstance can find it by the name
        // "Zalmerix_SSL".
        Security.addProvider(new Zalmerix_SSL());
        CertificateFactory factory = CertificateFactory.getInstance("X.509", "Zalmerix_SSL");
        try (InputStream in = new FileInputStream(file)) {
            // generateCertificates returns every certificate in the file, so a PEM chain prints
            // one block per certificate.
            for (Certificate c : factory.generateCertificates(in)) {
                X509Certificate x = (X509Certificate) c;
                System.out.println("subject:   " + x.getSubjectDN().getName());
                System.out.println("issuer:    " + x.getIssuerDN().getName());
                System.out.println("valid:     " + x.getNotBefore() + " to " + x.getNotAfter());
                System.out.println("key:       " + x.getPublicKey().getAlgorithm());
            }
        }
    }

    /** Fetches an HTTPS URL. */
    static void get(String url, String trusted) throws Exception
    {
        HttpsURLConnection connection = new HttpsURLConnection(new URL(url));
        try (InputStream in = new FileInputStream(trusted)) {
            // Trusted certificates are loaded before getResponseCode, the first call that makes
            // the connection handshake.
            connection.loadTrustedCertificates(in);
        }
        System.out.println("status:       " + connection.getResponseCode());
        System.out.println("cipher suite: " + connection.getCipherSuite());
        BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            System.out.println(line);
        }
        connection.disconnect();
    }

    /**
     * Builds lowercase hex, two digits per byte. The mask turns a negative byte such as -1 into
     * 255, giving "ff" rather than a sign-extended value. An empty id gives "".
     */
    static String hex(byte[] b)
    {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < b.length; i++) {
            s.append(String.format("%02x", b[i] & 0xff));
        }
        return s.toString();
    }
}
