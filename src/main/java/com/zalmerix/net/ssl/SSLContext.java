package com.zalmerix.net.ssl;

import com.zalmerix.net.ssl.wrapper.SessionDbAdapter;
import com.zalmerix.net.ssl.wrapper.TlsClientSocketFactory;
import com.zalmerix.net.ssl.wrapper.TlsServerSocketFactory;
import com.zalmerix.tls.session.TLSConfiguration;

import java.security.InvalidKeyException;
import java.security.KeyManagementException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * SSLContext operates as a factory for creating SSL client sockets and
 * SSL server sockets. The factories it creates share the configuration
 * held by this context.
 *
 */
public final class SSLContext
{
    /**
     * All settings live in this configuration object, which is passed to every socket factory this
     * context creates. The roll-back bug flag, BasicConstraints bug flag and RNG are static in
     * TLSConfiguration, so they are shared by all contexts.
     */
    TLSConfiguration system = new TLSConfiguration();

    /**
     * Constructor for a new instance of the SSLContext class.
     */
    public SSLContext () {
        // Each new context starts out trusting the built-in roots.
        // disableDefaultTrustedCertificates removes them.
        system.getCredentials().loadBuiltInRoots();
    }

    /**
     * Add an authentication chain and the associated private key.
     * The private key is given in encoded form and must be the private
     * key to the public key defined by the authentication chain to be added.
     *
     * @param chain authentication chain as an array of individual certificates
     * @param keyAsPkcs8 the encoded associated private key
     *
     */
    public void addAuthChain (X509Certificate chain[], byte[] keyAsPkcs8)  {
        system.getCredentials().addEncodedKeyEntry(chain, keyAsPkcs8);
        // The cipher suites are recomputed after every change to the stored keys, so the suite set
        // follows the keys now present.
        system.resetCipherSuites();
    }

    /**
     * Add an authentication chain and an associated private key for the
     * public key certificate.
     *
     * @param chain the authentication chain of X509Certificates, with the first
     *             element being the end entity
     * @param key  the associated private key to the public key in the end
     *             entity certificate
     *
     */
    public void addAuthChain (X509Certificate chain[], PrivateKey key) {
    	system.getCredentials().addKeyEntry(chain, key);
        system.resetCipherSuites();
    }

    /**
     * Add an RSA key pair for use when in export mode.
     *
     * @param keypair An RSA key pair to be used in export mode.
     */
    public void addRSAExportKey (KeyPair keypair) 
    throws InvalidKeyException, NoSuchAlgorithmException {
        system.getCredentials().storeKeyPair(keypair);
        system.resetCipherSuites();
    }
 
    /**
     * Add a trusted certificate to the system.
     * @param cert an X509 certificate
     * @throws CertificateException if the certificate is invalid
     */
    public void addTrustedCertificate (X509Certificate cert) 
			throws CertificateException 
	{
    	// Adding a trust anchor does not reset cipher suites, unlike the key operations.
    	system.getCredentials().addCertificate(cert);
    }

    /**
     * Disable the default trusted certificates.
     *
     */
    public void disableDefaultTrustedCertificates ()  {
        system.getCredentials().removeBuiltInCertificates();
    }

    /**
     * Generate an RSA key pair for use when in export mode.
     *
     * @param keySize The size of the key to be generated.
     * @param random The secure RNG used for key generation.
     */
    public KeyPair generateRSAExportKey (int keySize, SecureRandom random)
    throws NoSuchAlgorithmException {
        return system.getCredentials().generateKeyPair(keySize, random);
    }

    /**
     * Get an authentication chain associated with this context.
     * The end certificate is first in the resultant Certificate array.
     *
     * @param authType the key exchange algorithm name
     * @param trustBasis the trust basis to match
     *
     */
    public X509Certificate[] getAuthChain (String authType, int trustBasis) {
        return system.getCredentials().getChain(authType, trustBasis);
    }

    /**
     * Get the current state of the handshake roll-back bug flag.
     */
    public boolean getHandshakeRollBackBug() {
        // Reads a static flag, so the result is the same for every context.
        return TLSConfiguration.isHandshakeRollBackBug();
    }

    /**
     * Return the hello protocol string.
     * @return String
     */
    public String getHelloProtocol() {
        return system.getProtocolVersionName();
    }

    /**
     * Get an instance of SSLContext which implements the specified
     * protocol string.
     *
     * @param protocol protocol string
     *
     */
    public static SSLContext getInstance (String protocol) {
        // setHelloProtocol throws IllegalArgumentException for an unrecognised name, in which case
        // no context is returned.
        SSLContext sslc = new SSLContext();
        sslc.setHelloProtocol(protocol);
        return sslc;
    }

    /**
     * Returns a string describing the version of this SSL/TLS library.
     * @return String
     */
    public String getLibVersion() {
        return "V3.1.18";
    }
 
    /**
     * Return a socket factory of class SSLServerSocketFactory for this
     * SSLContext.
     * @return SSLServerSocketFactory
     */
    public final SSLServerSocketFactory getServerSocketFactory () {
        // Each call returns a new factory bound to this context's configuration.
        return new TlsServerSocketFactory(system);
    }

    /**
     * Return a socket factory of class SSLSocketFactory for this
     * SSLContext.
     * @return SSLSocketFactory
     * @see SSLSocketFactory
     */
    public final SSLSocketFactory getSocketFactory ()  {
        // Each call returns a new client factory bound to this context's configuration, unlike the
        // shared SSLSocketFactory.getDefault instance.
        return new TlsClientSocketFactory(system);
    }

    /**
     * Get the current state of the X509 BasicConstraints bug flag.
     */
    public boolean getX509BasicConstraintBug()  {
        return TLSConfiguration.isX509BasicConstraintBug();
    }

    /**
     * Load the local identity (certificates and private key).
     * @param istream an InputStream which supplies the local 
     *         identity.
     * @param password required when checking the integrity of the key store.
     * @throws KeyManagementException
     *
     */
    public final void loadLocalIdentity (
            java.io.InputStream istream, 
            char[] password) throws KeyManagementException {
        system.getCredentials().loadKeyEntry(istream, password);
        system.resetCipherSuites();
    }

    /**
     * Load the trusted certificates you'll use to verify the
     * identity of the peers.
     * @param istream an InputStream which supplies the trusted 
     *          certificate or certificate file containing the
     *          trusted certificates.
     * @throws KeyManagementException
     *
     */
    public final void loadTrustedCertificates (java.io.InputStream istream) 
    throws KeyManagementException {
        system.getCredentials().loadCertificates(istream);
    }

    /**
     * Remove an authentication chain associated with this context.
     *
     * @param  trustedCA
     *
     */
    public void removeAuthChain (X509Certificate trustedCA) {
        system.getCredentials().removeChain(trustedCA);
        system.resetCipherSuites();
    }

    /**
     * Reset the enabled cipher suites to the specified values.
     * @param suites String[]
     */
    public void resetEnabledCipherSuites (String[] suites) {
        // Replaces the enabled suites. Later key additions or removals call resetCipherSuites on
        // the same configuration.
        system.setCipherSuites(suites);
    }
 
    /**
     * Sets the debug flag.
     */
    public void setDebugFlag()  {
        system.setDebugFlag();
    }

    /**
     * Sets the handshake roll-back bug flag.
     */
    public void setHandshakeRollBackBug (boolean rollback) {
        // Static, so the flag applies to all contexts, not only this one.
        TLSConfiguration.setHandshakeRollBackBug(rollback);
    }

    /**
     * Sets the hello protocol, e.g. "SSL3/2HI".
     * @param name String
     * @exception IllegalArgumentException if the protocol is unrecognised
     */
    public void setHelloProtocol (String name) throws IllegalArgumentException  {
        system.setProtocolVersion(name);
    }

    /**
     * Sets whether the context is limited to export cipher suites.
     */
    public void setIsExportedLimited (boolean value)  {
        system.setExportRestricted(value);
    }

    /**
     * Sets whether the context is limited to strong cipher suites.
     */
    public void setIsStrongCipherSuiteLimited (boolean value)  {
        system.setStrongCipherSuiteLimited(value);
    }

    /**
     * Set the RNG to be used with SSLContext.
     * @param rng  the rng to be used whenever random values are needed,
     *          e.g. nonce generation
     */
    public void setRNG (SecureRandom rng)  {
        // Static, so the RNG is set for every context in the process.
        TLSConfiguration.setRandom(rng);
    }

    /**
     * Enables or disables server gated cryptography.
     * @param option boolean
     */
    public void setServerGatedCryptoEnabled (boolean option) {
        system.setServerGatedCryptoEnabled(option);
    }

    /**
     * Set a SessionDB object attached to this SSLContext which is used
     * to store session information.
     *
     */
    public void setSessionDB (SessionDB sessionDB) {
        // The caller's SessionDB is wrapped in an adapter before being handed to the
        // configuration.
        system.setSessionDatabase(new SessionDbAdapter(sessionDB));
    }

    /**
     * Set a trust manager associated with this SSL context.
     * @param tm trust manager to employ.
     *
     */
    public void setTrustManager (TrustManager tm) {
    	system.getCredentials().setTrustManager(tm);
    }

    /**
     * Set a trust manager associated with this SSL context, together
     * with an additional trust object, e.g. one carrying HTTPS
     * host name information.
     *
     * @param tm trust manager to employ.
     * @param ot additional trust object to employ.
     */
    public void setTrustManager (TrustManager tm, Object ot) {
    	system.getCredentials().setTrustManager(tm);
    	// The trust manager and its callback data are set together. HttpsClient passes a
    	// host-name-verifying object here.
    	system.getCredentials().setCallbackData(ot);
    }

    /**
     * Set the length which is used per application fragment when doing
     * SSL/TLS writes.
     * @param fraglen int
     */
    public void setWriteFragmentLength (int fraglen) {
        // The fragment length is stored as the configuration's buffer size.
        system.setBufferSize(fraglen);
    }

    /**
     * Sets the X509 BasicConstraints bug flag.
     * @param option boolean
     */
    public void setX509BasicConstraintBug (boolean option)  {
        // Static, so the flag applies to all contexts, not only this one.
        TLSConfiguration.setX509BasicConstraintBug(option);
    }

}
