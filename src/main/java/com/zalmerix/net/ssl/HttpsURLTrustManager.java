package com.zalmerix.net.ssl;

import java.security.cert.X509Certificate;

/**
 * The trust manager HttpsClient installs: a chain is accepted when its
 * validation succeeded and, if the trust info is a
 * HostnameVerifyingTrustManager, when the name in the server's certificate
 * matches the URL's host or its HostnameVerifier accepts the difference.
 */
class HttpsURLTrustManager implements TrustManager
{
    public boolean certificateCallback(X509Certificate[] chain, int errorCode, Object argument)
    {
        // The trust object's own check, including its host name test, replaces the default one.
        if (argument instanceof HostnameVerifyingTrustManager)
            return ((HostnameVerifyingTrustManager)argument).certificateCallback(chain, errorCode, null);
        // With no name check, any validated chain is accepted. An empty chain is refused even when
        // errorCode is 0.
        return (errorCode == 0) && (chain.length > 0);
    }

    /**
     * Checks the common name of the server's certificate against the
     * host name of the URL.
     */
    class HostnameVerifyingTrustManager implements TrustManager
    {
        private String host;
        private HostnameVerifier verifier;

        HostnameVerifyingTrustManager(String host, HostnameVerifier verifier)
        {
            this.host = host;
            this.verifier = verifier;
        }

        public boolean certificateCallback(X509Certificate[] chain, int errorCode, Object argument)
        {
            return (errorCode == 0) && (chain.length > 0) && hostOk(chain[0]);
        }

        /* The CN of the subject name, e.g. "CN=localhost, O=Example" */
        private boolean hostOk(X509Certificate cert)
        {
            String name = cert.getSubjectDN().getName();
            String cn = null;
            // Only the first "CN=" is used: "CN=localhost, O=Example" gives "localhost".
            int start = name.indexOf("CN=");
            if (start >= 0) {
                int end = name.indexOf(',', start);
                cn = name.substring(start + 3, end < 0 ? name.length() : end).trim();
            }
            // When the name has no CN, cn is null and equalsIgnoreCase returns false, so the
            // verifier receives null.
            if (host.equalsIgnoreCase(cn))
                return true;
            return verifier != null && verifier.verify(host, cn);
        }
    }
}
