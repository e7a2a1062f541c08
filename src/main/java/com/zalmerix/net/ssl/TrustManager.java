package com.zalmerix.net.ssl;

import java.security.cert.X509Certificate;

/**
 * A TrustManager decides whether a peer's certificate chain is trusted.
 * It is called back while the chain is verified during the handshake.
 *
 * @see SSLContext#setTrustManager
 */
public interface TrustManager {

    /**
     * Decides whether the certificate chain is trusted.
     * @param chain the peer's certificate chain, end entity first
     * @param errorCode 0 if the chain was validated; otherwise the failure
     *          flags: 1 issuer mismatch inside the chain, 2 validity dates,
     *          4 unknown root, 8 signature check, 0x10 no certificate of
     *          the chain is trusted
     * @param argument the additional trust object, if any
     * @return true if the chain is accepted
     */
    boolean certificateCallback (X509Certificate[] chain, int errorCode,
            Object argument);
}
