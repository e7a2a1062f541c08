/*
 * Checks reading PEM identities, certificates followed by a private key, through PemReader. files
 * joins a certificate resource and a key resource into one stream as if they were one file.
 * assertIdentity requires the chain plus one key, the leaf first and the key last, and proves the
 * key belongs to the leaf by signing 20 zero bytes with it and verifying with the leaf's public
 * key. Other tests check that readCertificates leaves the key out and that a wrong password, a
 * missing key or an unterminated block gives KeyManagementException.
 */
package com.zalmerix.security.cert.internal.x509;

import com.zalmerix.tls.provider.Signature;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.security.KeyManagementException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Vector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** PEM identities: certificates followed by their private key in each PEM key form. */
class PemReaderTest
{
    private static InputStream files(String certs, String key)
    {
        return new SequenceInputStream(X509FactoryTest.open(certs), X509FactoryTest.open(key));
    }

    /** Reads an identity and checks that its key signs what the leaf's public key verifies. */
    private static void assertIdentity(String certs, String key, char[] password, int chainLength) throws Exception
    {
        Vector entries = PemReader.parsePemEntries(files(certs, key), password);
        // One entry per certificate of the chain plus one for the key.
        assertEquals(chainLength + 1, entries.size());
        PublicKey pub = ((X509CertImpl) entries.elementAt(0)).getPublicKey();
        PrivateKey priv = (PrivateKey) entries.lastElement();
        // The algorithm follows the leaf's key type: SHA-1 signatures for RSA and DSA, ECDSA for
        // any other key.
        String alg = pub instanceof RSAPublicKey ? "SHA1withRSA" : pub instanceof DSAPublicKey ? "SHA1withDSA" : "ECDSA";
        byte[] data = new byte[20]; // the ECDSA signature takes a 20-byte hash
        Signature signer = Signature.getInstance(alg);
        signer.initSign(priv, new SecureRandom());
        signer.update(data);
        byte[] sig = signer.sign();
        Signature verifier = Signature.getInstance(alg);
        verifier.initVerify(pub);
        verifier.update(data);
        // The key file name is the failure message, so a failing case shows which key form broke.
        assertTrue(verifier.verify(sig), key);
    }

    @Test
    void eachKeyFormGivesTheKeyOfItsCertificate() throws Exception
    {
        assertIdentity("chain.pem", "leaf.rsa.key", null, 2);
        assertIdentity("chain.pem", "leaf.p8.key", null, 2);
        // Only the encrypted form needs a password; the other key forms are read with null.
        assertIdentity("chain.pem", "leaf.enc.key", "secret".toCharArray(), 2);
        assertIdentity("dsa.pem", "dsa.key", null, 1);
        assertIdentity("ec.pem", "ec.key", null, 1);
    }

    @Test
    void readCertificatesSkipsTheKey() throws Exception
    {
        X509Certificate[] chain = PemReader.readCertificates(files("chain.pem", "leaf.rsa.key"));
        assertEquals(2, chain.length);
        assertEquals("C=DE, O=Zalmerix Test, CN=Test CA", chain[1].getSubjectDN().toString());
    }

    @Test
    void wrongPasswordMissingKeyAndBrokenFileFail()
    {
        // The wrong password must fail the whole read, not give back a wrong key.
        assertThrows(KeyManagementException.class,
            () -> PemReader.parsePemEntries(files("chain.pem", "leaf.enc.key"), "wrong".toCharArray()));
        // with this wrong password the last byte is no pad length: the decryption itself says so
        KeyManagementException bad = assertThrows(KeyManagementException.class,
            () -> PemReader.parsePemEntries(files("chain.pem", "leaf.enc.key"), "bad".toCharArray()));
        // Here the exception must carry the IllegalArgumentException that the decryption threw as
        // its cause.
        assertInstanceOf(IllegalArgumentException.class, bad.getCause());
        // A certificate file with no key after it cannot give an identity and must fail.
        assertThrows(KeyManagementException.class, () -> PemReader.parsePemEntries(X509FactoryTest.open("chain.pem"), null));
        // A BEGIN line whose block never ends must fail too.
        byte[] unterminated = "-----BEGIN CERTIFICATE-----\nMIIB\n".getBytes();
        assertThrows(KeyManagementException.class, () -> PemReader.readCertificates(new ByteArrayInputStream(unterminated)));
    }
}
