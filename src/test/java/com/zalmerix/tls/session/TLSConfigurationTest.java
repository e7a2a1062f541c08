/*
 * Checks how TLSConfiguration's suite settings shape what a new client connection offers. It also
 * checks that CertificateChainStore accepts a peer chain only when its issuing certificate is
 * marked as a CA. offered() builds a connection just to read its enabled suites, so each call
 * reflects the configuration at that moment.
 */
package com.zalmerix.tls.session;

import com.zalmerix.security.cert.internal.x509.PemReader;
import com.zalmerix.tls.keys.CipherSuiteRegistry;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class TLSConfigurationTest {

    /** The suites a new client connection of the configuration offers. */
    private static List<String> offered(TLSConfiguration conf) {
        // Empty input and an unused output: no bytes are exchanged, the connection is only
        // inspected.
        TlsConnection c = (TlsConnection) conf.createClientConnection(
                new ByteArrayInputStream(new byte[0]), new ByteArrayOutputStream(), "peer");
        return Arrays.asList(c.getEnabledCipherSuites());
    }

    @Test
    void suiteListChangesWhatANewConnectionOffers() {
        TLSConfiguration conf = new TLSConfiguration();
        // setCipherSuites returns the list it accepted, here both names in the given order.
        assertArrayEquals(new String[] {"RSA_WITH_RC4_128_MD5", "RSA_WITH_DES_CBC_SHA"},
                conf.setCipherSuites(new String[] {"RSA_WITH_RC4_128_MD5", "RSA_WITH_DES_CBC_SHA"}));
        // The lower-case name still disables the suite, so names match regardless of case.
        conf.disableCipherSuite("rsa_with_rc4_128_md5");
        conf.enableCipherSuite("RSA_WITH_AES_128_CBC_SHA");
        // The newly enabled AES suite comes first, ahead of the DES suite kept from the list.
        assertEquals(Arrays.asList("RSA_WITH_AES_128_CBC_SHA", "RSA_WITH_DES_CBC_SHA"), offered(conf));
        // An unknown name throws IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> conf.setCipherSuites(new String[] {"NO_SUCH_SUITE"}));
    }

    @Test
    void strongOnlyAndExportOnlySwitches() throws Exception {
        TLSConfiguration conf = new TLSConfiguration();
        // strong only (the default): no anonymous and no NULL suites
        List<String> strong = offered(conf);
        assertTrue(strong.contains("RSA_WITH_RC4_128_MD5"));
        assertFalse(strong.contains("DH_anon_WITH_RC4_128_MD5"));
        assertFalse(strong.contains("RSA_WITH_NULL_SHA"));

        // Lifting the strong-only limit adds anonymous DH and NULL-cipher suites to the offer.
        conf.setStrongCipherSuiteLimited(false);
        List<String> all = offered(conf);
        assertTrue(all.contains("DH_anon_WITH_RC4_128_MD5"));
        assertTrue(all.contains("RSA_WITH_NULL_SHA"));

        // Export restriction narrows the offer to exportable suites, and setting a non-exportable
        // suite then throws.
        conf.setExportRestricted(true);
        List<String> export = offered(conf);
        assertTrue(export.contains("RSA_EXPORT_WITH_RC4_40_MD5"));
        for (String name : export) {
            assertTrue(CipherSuiteRegistry.findByName(name).isExportable(), name);
        }
        assertThrows(IllegalArgumentException.class,
                () -> conf.setCipherSuites(new String[] {"RSA_WITH_RC4_128_MD5"}));
    }

    @Test
    void onlyCaCertificatesIssueInAPeerChain() throws Exception {
        CertificateChainStore store = new CertificateChainStore();
        store.loadCertificates(TLSConfigurationTest.class.getResourceAsStream("/tls/ca.pem"));
        X509Certificate rsa = PemReader.readCertificates(TLSConfigurationTest.class.getResourceAsStream("/tls/rsa.pem"))[0];
        // forged.pem is signed with the key of rsa.pem, whose certificate says CA:FALSE (not critical)
        X509Certificate forged = PemReader.readCertificates(TLSConfigurationTest.class.getResourceAsStream("/tls/forged.pem"))[0];
        // The one-certificate chain of rsa.pem must verify against the CA certificates loaded from
        // ca.pem.
        assertTrue(store.verifyPeerChain(new X509Certificate[] {rsa}, "RSA_WITH_RC4_128_MD5", CipherSuites.TLS1_VERSION, null));
        // With rsa.pem as issuer of forged.pem, the chain must fail because rsa.pem is not a CA,
        // even though its key made the signature.
        assertFalse(store.verifyPeerChain(new X509Certificate[] {forged, rsa}, "RSA_WITH_RC4_128_MD5", CipherSuites.TLS1_VERSION, null));
    }
}
