package com.zalmerix.net.ssl;

/**
 * The default HostnameVerifier of HttpsURLConnection: a host name which
 * does not match the server's certificate is refused.
 */
class HttpsURLHostnameVerifier implements HostnameVerifier
{
    public boolean verify(String urlHostname, String certHostname)
    {
        // Refuses every name mismatch, so only a case-insensitive match in hostOk passes.
        return false;
    }
}
