package com;

import java.security.Provider;

/**
 * This class is a subclass of the standard java.security.Provider class.  
 */
public final class Zalmerix_SSL extends Provider {

    private static final String providerDescription = 
    "Zalmerix SSL Provider: For X509 Implementation, X.509 - X509Certificate";

    public Zalmerix_SSL() {
	// Registers under the provider name "Zalmerix_SSL" with version 3.1. Lookups by provider name
	// must use this exact string.
	super("Zalmerix_SSL", 3.1, providerDescription);
	put("CertificateFactory.X509", 
		"com.zalmerix.security.cert.internal.x509.X509Factory");
	// Lets a request for "X.509" resolve to the same certificate factory entry as "X509".
	put("Alg.Alias.CertificateFactory.X.509", "X509");
    }

}
