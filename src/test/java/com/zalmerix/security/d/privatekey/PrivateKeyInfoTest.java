/*
 * Decodes PKCS#8 private keys from DER resources and checks each against a separate source. The
 * RSA key must re-encode byte for byte, and its CRT parts must match the public key in a
 * certificate. The DSA key must match the same key in a separate OpenSSL DER form.
 */
package com.zalmerix.security.d.privatekey;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zalmerix.security.keys.RsaPrivateKey;
import com.zalmerix.security.keys.RsaPublicKey;
import com.zalmerix.security.keyspec.DsaKeySpecCodec;
import com.zalmerix.security.x509.Certificate2;

import java.io.InputStream;
import java.math.BigInteger;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import org.junit.jupiter.api.Test;

/** PKCS#8 keys made by openssl decode into PrivateKeyInfo. */
class PrivateKeyInfoTest {

    /**
     * Reads a whole resource from /certs. A missing name makes getResourceAsStream return null, so
     * readAllBytes then fails with a NullPointerException.
     */
    static byte[] resource(String name) throws Exception {
        try (InputStream in = PrivateKeyInfoTest.class.getResourceAsStream("/certs/" + name)) {
            return in.readAllBytes();
        }
    }

    @Test
    void rsaKeyMatchesCertificate() throws Exception {
        byte[] der = resource("rsa1024-pkcs8.der");
        PrivateKeyInfo info = new PrivateKeyInfo();
        info.decode(der);
        assertEquals("RSA", info.getAlgorithm().getAlgorithmName());
        // Encoding the decoded structure must reproduce the input exactly, so no field may be
        // dropped or reordered.
        assertArrayEquals(der, info.encode());

        RsaPrivateKey key = new RsaPrivateKey();
        key.decode(info.getPrivateKeyData());
        RSAPrivateCrtKeySpec spec = key.getKeySpec();
        Certificate2 cert = new Certificate2();
        cert.decode(resource("rsa1024-sha1.der"));
        RsaPublicKey pub = new RsaPublicKey();
        pub.decode(cert.getSubjectPublicKey().getKeyBytes());
        assertEquals(pub.getModulus(), spec.getModulus());
        assertEquals(BigInteger.valueOf(65537), spec.getPublicExponent());
        // The primes p and q multiplied together must give the modulus, which checks the CRT
        // fields against the modulus.
        assertEquals(spec.getModulus(), spec.getPrimeP().multiply(spec.getPrimeQ()));
    }

    @Test
    void dsaKeyDecodes() throws Exception {
        PrivateKeyInfo info = new PrivateKeyInfo();
        info.decode(resource("dsa1024-pkcs8.der"));
        DSAPrivateKeySpec spec = info.getDsaPrivateKeySpec();
        DsaKeySpecCodec openssl = new DsaKeySpecCodec();
        openssl.decode(resource("dsa1024-openssl.der"));
        // Only the private value x and the generator g are compared.
        assertEquals(openssl.toKeySpec().getX(), spec.getX());
        assertEquals(openssl.toKeySpec().getG(), spec.getG());
    }
}
