package com.zalmerix.tls.session;

/**
 * <p>Predefined protocol versions as <code>CipherSuite</code> constants.</p>
 */
public interface CipherSuites {

    /**
     * TLS1.
     */
    CipherSuite TLS1_VERSION = new CipherSuite("TLS1");

    /**
     * TLS1 offered in an SSL2-compatible hello.
     */
    CipherSuite ANY_VERSION = new CipherSuite("ANY");

    /**
     * SSL3, offered in an SSL2-compatible hello.
     */
    CipherSuite SSL3_VERSION = new CipherSuite("SSL3");

    /**
     * SSL2.
     */
    CipherSuite SSL2_VERSION = new CipherSuite("SSL2");

    /**
     * TLS1 offered in an SSL2-compatible hello, same as <code>ANY_VERSION</code>.
     */
    CipherSuite TLS1_OR_SSL2_HELLO = new CipherSuite("TLS1/2HI");

    /**
     * SSL3 offered in an SSL2-compatible hello.
     */
    CipherSuite SSL3_OR_SSL2_HELLO = new CipherSuite("SSL3/2HI");

    /**
     * TLS1 only, without fallback.
     */
    CipherSuite TLS1_ONLY_VERSION = new CipherSuite("TLS1-ONLY");

    /**
     * SSL3 only, without fallback.
     */
    CipherSuite SSL3_ONLY_VERSION = new CipherSuite("SSL3-ONLY");
}
