/*
 * Checks the provider's X.509 CertificateFactory, taken from Zalmerix_SSL, on openssl-made
 * resources under /x509/. open, factory and certificates are also used by PemReaderTest. The tests
 * check that DER, PEM and PKCS#7 inputs give equal certificates with the fields openssl reports,
 * that PKCS#7 certificates keep their encoding, that RSA, DSA and EC keys verify signatures, that
 * checkValidity refuses times one second outside the validity, and that streams without
 * certificates are refused.
 */
package com.zalmerix.security.cert.internal.x509;

import com.Zalmerix_SSL;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.TimeZone;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The provider's X.509 CertificateFactory on openssl-made certificates (resources /x509/, see gen.sh). */
class X509FactoryTest
{
    static CertificateFactory factory() throws Exception
    {
        // The provider instance is passed in, so this factory comes from Zalmerix_SSL and not from
        // the platform's default.
        return CertificateFactory.getInstance("X.509", new Zalmerix_SSL());
    }

    static InputStream open(String name)
    {
        // Resources are read from /x509/ on the class path; a missing name gives null.
        return X509FactoryTest.class.getResourceAsStream("/x509/" + name);
    }

    static X509Certificate[] certificates(String name) throws Exception
    {
        // All certificates of the stream go into an array; the tests take index 0 as the leaf and
        // index 1 as its CA.
        return factory().generateCertificates(open(name)).toArray(new X509Certificate[0]);
    }

    static Date utc(String time) throws Exception
    {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Expected dates are read as UTC, so the result does not depend on the machine's time
        // zone.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.parse(time);
    }

    @Test
    void derPemAndPkcs7GiveTheFieldsOpensslReads() throws Exception
    {
        X509Certificate der = (X509Certificate) factory().generateCertificate(open("leaf.der"));
        X509Certificate[] pem = certificates("chain.pem");
        X509Certificate[] p7 = certificates("chain.p7b");
        assertEquals(2, pem.length);
        assertEquals(2, p7.length);
        assertTrue(der instanceof X509CertImpl && pem[1] instanceof X509CertImpl && p7[1] instanceof X509CertImpl);
        // The same leaf read from DER, PEM and PKCS#7 must compare equal.
        assertEquals(der, pem[0]);
        assertEquals(der, p7[0]);
        assertEquals(pem[1], p7[1]);

        X509Certificate leaf = pem[0], ca = pem[1];
        assertEquals("C=DE, O=Zalmerix Test, CN=localhost", leaf.getSubjectDN().toString());
        assertEquals("C=DE, O=Zalmerix Test, CN=Test CA", leaf.getIssuerDN().toString());
        assertEquals(ca.getSubjectDN(), leaf.getIssuerDN());
        assertEquals(BigInteger.valueOf(0x1234), leaf.getSerialNumber());
        assertEquals(3, leaf.getVersion());
        assertEquals("SHA1withRSA", leaf.getSigAlgName());
        assertEquals(utc("2026-12-12 15:28:16"), leaf.getNotBefore());
        assertEquals(utc("2036-12-09 15:28:16"), leaf.getNotAfter());
        // digitalSignature, keyEncipherment; keyCertSign, cRLSign
        assertArrayEquals(new boolean[] {true, false, true, false, false, false, false, false, false}, leaf.getKeyUsage());
        assertArrayEquals(new boolean[] {false, false, false, false, false, true, true, false, false}, ca.getKeyUsage());
        // -1 means the leaf is no CA; the CA's value 1 is its path length constraint.
        assertEquals(-1, leaf.getBasicConstraints());
        assertEquals(1, ca.getBasicConstraints());
        // Basic constraints and key usage are critical; subject and authority key identifiers are
        // not.
        assertEquals(new HashSet<>(Arrays.asList("2.5.29.19", "2.5.29.15")), leaf.getCriticalExtensionOIDs());
        assertEquals(new HashSet<>(Arrays.asList("2.5.29.14", "2.5.29.35")), leaf.getNonCriticalExtensionOIDs());
        // the subject key identifier as an OCTET STRING around its extension value
        assertArrayEquals(new byte[] {4, 22, 4, 20, (byte) 0xF6, 0x5D}, Arrays.copyOf(leaf.getExtensionValue("2.5.29.14"), 6));
        // The certificate has no subject alternative name extension, so the value is null.
        assertNull(leaf.getExtensionValue("2.5.29.17"));
    }

    @Test
    void pkcs7CertificatesKeepTheBytesTheyWereReadFrom() throws Exception
    {
        // a DSA and an EC certificate, whose signature algorithms have no parameters
        X509Certificate[] p7 = certificates("dsa-ec.p7b");
        // The platform's own factory gives the reference encoding.
        CertificateFactory jdk = CertificateFactory.getInstance("X.509");
        assertArrayEquals(jdk.generateCertificate(open("dsa.pem")).getEncoded(), p7[0].getEncoded());
        assertArrayEquals(jdk.generateCertificate(open("ec.pem")).getEncoded(), p7[1].getEncoded());
        // Read from PKCS#7 or from PEM, the DSA certificate must compare equal.
        assertEquals(certificates("dsa.pem")[0], p7[0]);
        // absent parameters stay absent, also when the certificate is written again
        assertNull(p7[0].getSigAlgParams());
        assertNull(p7[1].getSigAlgParams());
        // Encoding the parsed certificate again must also give the original bytes, so missing
        // parameters are not written out.
        assertArrayEquals(p7[0].getEncoded(), ((X509CertImpl) p7[0]).getCertData().encode());
        assertArrayEquals(p7[1].getEncoded(), ((X509CertImpl) p7[1]).getCertData().encode());
    }

    @Test
    void keysOfEachKindVerifyTheirCertificates() throws Exception
    {
        X509Certificate[] chain = certificates("chain.pem");
        X509Certificate dsa = certificates("dsa.pem")[0];
        X509Certificate ec = certificates("ec.pem")[0];
        assertTrue(chain[0].getPublicKey() instanceof RSAPublicKey);
        assertTrue(dsa.getPublicKey() instanceof DSAPublicKey);
        assertEquals("EC", ec.getPublicKey().getAlgorithm());

        chain[0].verify(chain[1].getPublicKey());
        // The DSA and EC certificates are self-signed, so each verifies with its own key.
        dsa.verify(dsa.getPublicKey());
        ec.verify(ec.getPublicKey());
        // The leaf is signed by the CA, so its own key must not verify it.
        assertThrows(SignatureException.class, () -> chain[0].verify(chain[0].getPublicKey()));
    }

    @Test
    void checkValidityRejectsDatesOutsideTheValidity() throws Exception
    {
        X509Certificate leaf = certificates("chain.pem")[0];
        leaf.checkValidity(utc("2030-01-01 00:00:00"));
        // One second before notBefore (15:28:16) must be refused as not yet valid.
        assertThrows(CertificateNotYetValidException.class, () -> leaf.checkValidity(utc("2026-12-12 15:28:15")));
        // One second after notAfter must be refused as expired.
        assertThrows(CertificateExpiredException.class, () -> leaf.checkValidity(utc("2036-12-09 15:28:17")));
    }

    @Test
    void streamsWithoutCertificatesAreRefused() throws Exception
    {
        CertificateFactory cf = factory();
        assertThrows(CertificateException.class, () -> cf.generateCertificate(new ByteArrayInputStream(new byte[0])));
        // A private key file holds no certificate.
        assertThrows(CertificateException.class, () -> cf.generateCertificate(open("leaf.p8.key")));
        // DER SEQUENCE { INTEGER 0 }
        assertThrows(CertificateException.class, () -> cf.generateCertificates(new ByteArrayInputStream(new byte[] {0x30, 3, 2, 1, 0})));
        // A certificate is not a CRL, so generateCRL must refuse it.
        assertThrows(CRLException.class, () -> cf.generateCRL(open("leaf.der")));
    }
}
