package com.zalmerix.net.ssl;

/**
 * A HostnameVerifier decides whether a connection to an HTTPS URL may go
 * on when the host name of the URL and the name in the server's
 * certificate differ.
 *
 * @see HttpsURLConnection#setHostnameVerifier
 */
public interface HostnameVerifier
{
    /**
     * @param urlHostname the host name of the URL
     * @param certHostname the common name of the server's certificate
     * @return true if the connection is to be accepted
     */
    boolean verify(String urlHostname, String certHostname);
}
