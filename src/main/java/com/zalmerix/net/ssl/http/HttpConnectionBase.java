package com.zalmerix.net.ssl.http;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLStreamHandler;
import java.util.Vector;

/**
 * <P>A minimal HTTP/1.0 URL connection over an HttpClientBase.
 * The request is sent on the first call that needs the response
 * (getInputStream or a header field); the rest of the socket stream
 * after the header is the body.
 *
 * @see HttpClientBase
 */
public class HttpConnectionBase extends HttpURLConnection
{
    /**
     * Read once, when the class loads. The http.agent property overrides the default of "Java/"
     * followed by the runtime version. The field is public and mutable, and later requests use its
     * current value.
     */
    public static String userAgent =
        System.getProperty("http.agent", "Java/" + System.getProperty("java.version"));

    protected HttpClientBase httpClient = null;

    /* Response: index 0 is the status line (key null) */
    private Vector headerKeys = null;
    /**
     * Kept parallel to headerKeys: each index holds one header line.
     */
    private Vector headerValues = null;
    private InputStream inputStream = null;
    private IOException failure = null;

    /**
     * @param u the URL
     * @param handler not used
     */
    public HttpConnectionBase(URL u, URLStreamHandler handler)
    {
        super(u);
    }

    /**
     * Returns a plain client connected to the server of the URL.
     */
    protected HttpClientBase getNewClient(URL u) throws IOException
    {
        HttpClientBase client = new HttpClientBase(u, null, -1, true);
        client.openServer();
        return client;
    }

    public void connect() throws IOException
    {
        // Repeated calls do nothing once a client exists.
        if (connected)
            return;
        httpClient = getNewClient(url);
        // Set only after the client has opened. If getNewClient throws, connected stays false.
        connected = true;
    }

    /**
     * Sends the request and reads the status line and the header, once.
     * A failure is kept and thrown again on later calls.
     */
    private synchronized void exchange() throws IOException
    {
        // A failed exchange is final: later calls throw the same exception and make no new
        // attempt.
        if (failure != null)
            throw failure;
        // inputStream is assigned last, so a non-null value means the whole header was read.
        if (inputStream != null)
            return;
        try {
            connect();
            String file = url.getFile();
            StringBuffer req = new StringBuffer();
            req.append(method).append(' ').append(file.length() == 0 ? "/" : file)
                .append(" HTTP/1.0\r\n");
            req.append("Host: ").append(url.getHost());
            // Host carries a port only when the URL gave one, for example "h:8443".
            if (url.getPort() != -1)
                req.append(':').append(url.getPort());
            req.append("\r\nUser-Agent: ").append(userAgent).append("\r\n\r\n");
            OutputStream out = httpClient.getOutputStream();
            // The request header is sent as ISO-8859-1 bytes.
            out.write(req.toString().getBytes("ISO-8859-1"));
            out.flush();

            // The same buffered stream becomes the body stream, so bytes buffered beyond the
            // header are not lost.
            InputStream in = new BufferedInputStream(httpClient.getInputStream());
            String line = readLine(in);
            if (line == null)
                throw new IOException("no response from " + url.getHost());
            headerKeys = new Vector();
            headerValues = new Vector();
            // Index 0 holds the status line with a null key. The name lookup starts at index 1, so
            // it never matches the status line.
            headerKeys.addElement(null);
            headerValues.addElement(line);
            // The header ends at the first empty line or at the end of the stream.
            while ((line = readLine(in)) != null && line.length() > 0) {
                int colon = line.indexOf(':');
                // A line without a colon gets a null key, and the whole line becomes its value,
                // because colon + 1 is 0.
                headerKeys.addElement(colon < 0 ? null : line.substring(0, colon).trim());
                headerValues.addElement(line.substring(colon + 1).trim());
            }
            inputStream = in;
        } catch (IOException e) {
            failure = e;
            throw e;
        }
    }

    /* Reads one header line without its line end; null at the end of the stream */
    private static String readLine(InputStream in) throws IOException
    {
        StringBuffer line = new StringBuffer();
        int c;
        // Each byte becomes one char. LF ends the line, and every CR is dropped.
        while ((c = in.read()) >= 0 && c != '\n') {
            if (c != '\r')
                line.append((char)c);
        }
        // Returns null only when the stream ends before any byte. A last line without LF is still
        // returned.
        return (c < 0 && line.length() == 0) ? null : line.toString();
    }

    public InputStream getInputStream() throws IOException
    {
        exchange();
        return inputStream;
    }

    public String getHeaderField(int n)
    {
        try {
            exchange();
        } catch (IOException e) {
            // Failures become null, because this signature cannot throw IOException.
            return null;
        }
        return n < headerValues.size() ? (String)headerValues.elementAt(n) : null;
    }

    /**
     * Returns the value of the last header field of that name, or null.
     */
    public String getHeaderField(String name)
    {
        try {
            exchange();
        } catch (IOException e) {
            return null;
        }
        String value = null;
        for (int i = 1; i < headerKeys.size(); i++) {
            // Later matches overwrite earlier ones, so the last field of that name wins. Null keys
            // never match.
            if (name.equalsIgnoreCase((String)headerKeys.elementAt(i)))
                value = (String)headerValues.elementAt(i);
        }
        return value;
    }

    public void disconnect()
    {
        // Before connect there is no client and nothing to close.
        if (httpClient != null)
            httpClient.closeServer();
    }

    public boolean usingProxy()
    {
        return false;
    }
}
