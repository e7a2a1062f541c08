package com.zalmerix.net.ssl.wrapper;

import com.zalmerix.net.ssl.TrustManager;

import java.security.cert.X509Certificate;

/**
 * CertificateCallbackTrustManager provides a trust manager which accepts a
 * certificate chain only when its validation succeeded.
 */
public final class CertificateCallbackTrustManager implements TrustManager {
    
    /**
     * Creates a new instance of CertificateCallbackTrustManager
     */
    public CertificateCallbackTrustManager() {
    }
    
	/**
     * Determines whether the certificates are trusted. This is the callback
     * function that is invoked while verifying a certificate chain during the
     * handshake process.
     * @param certificates the certificate chain being verified.
     * @param errorCode the error code. If the code is 0, certificate validation was successful.
     * @param argument the extra argument for the callback function.
	 * @return true if the error code is 0 and the chain is not empty; false otherwise.
     */
    public boolean certificateCallback(X509Certificate[] certificates, int errorCode, Object argument) 
    {
    	//if there are certificates and error code is success, all is well
        return (errorCode == 0) && (certificates.length > 0);
    }  
}
