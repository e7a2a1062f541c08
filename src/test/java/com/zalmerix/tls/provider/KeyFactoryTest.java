/*
 * Loads RSA, DSA and EC key files through the provider's KeyFactory. Each private key is then
 * shown to pair with its public key by signing a SHA-1 digest and verifying it with
 * SignatureTest's helpers. The format argument names the private file's encoding, and a null
 * format must also work for the files passed with it. Further checks compare RSA public key
 * encodings with the JDK's and read keys back from their own getEncoded output.
 */
package com.zalmerix.tls.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalmerix.tls.provider.keyfactory.RsaKeyFactory;

import java.io.InputStream;
import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.PublicKey;

import org.junit.jupiter.api.Test;

/**
 * Keys written by openssl (src/test/resources/keys) load and sign; the public keys verify.
 */
class KeyFactoryTest {

    /**
     * Reads a whole resource under /keys on the test classpath; if the file is absent,
     * getResourceAsStream returns null and readAllBytes throws.
     */
    static byte[] read(String name) throws Exception {
        try (InputStream in = KeyFactoryTest.class.getResourceAsStream("/keys/" + name)) {
            return in.readAllBytes();
        }
    }

    static void checkPair(String keyAlg, String sigAlg, String privateFile, String format,
                          String publicFile) throws Exception {
        KeyFactory factory = KeyFactory.getInstance(keyAlg);
        PrivateKey privateKey = factory.generatePrivate(read(privateFile), format);
        // Public keys are always decoded with a null format.
        PublicKey publicKey = factory.generatePublic(read(publicFile), null);
        // The signed data is the SHA-1 digest of SignatureTest.DATA, not DATA itself.
        byte[] data = SignatureTest.sha1(SignatureTest.DATA);
        byte[] sig = SignatureTest.sign(sigAlg, privateKey, data);
        // The private file name becomes the failure message.
        assertTrue(SignatureTest.verify(sigAlg, publicKey, data, sig), privateFile);
    }

    @Test
    void rsaKeysLoad() throws Exception {
        checkPair("RSA", "SHA1withRSA", "rsa-pkcs8.der", "pkcs8", "rsa-pub.der");
        // The same PKCS#8 file with a null format must still yield a working key.
        checkPair("RSA", "SHA1withRSA", "rsa-pkcs8.der", null, "rsa-pub.der");
        checkPair("RSA", "SHA1withRSA", "rsa-pkcs1.der", "rsa_pkcs1", "rsa-pub.der");
    }

    @Test
    void rsaPublicKeysOfEverySizeEncode() throws Exception {
        // 832 and 1856 bits: the key sequence just too long for a one-byte outer length
        for (int bits : new int[] {832, 1856}) {
            // n = 2^bits - 1 is all one bits, so its encoding takes the full length for that size;
            // it need not be a real modulus, since only encodings are compared.
            BigInteger n = BigInteger.ONE.shiftLeft(bits).subtract(BigInteger.ONE);
            BigInteger e = BigInteger.valueOf(65537);
            PublicKey key = new RsaKeyFactory().generatePublic(n, e);
            // The JDK's X.509 encoding of the same n and e is the byte-for-byte reference.
            assertArrayEquals(java.security.KeyFactory.getInstance("RSA")
                .generatePublic(new java.security.spec.RSAPublicKeySpec(n, e)).getEncoded(), key.getEncoded());
        }
    }

    @Test
    void dsaKeysLoad() throws Exception {
        checkPair("DSA", "SHA1withDSA", "dsa-pkcs8.der", "dsa_pkcs8", "dsa-pub.der");
        checkPair("DSA", "SHA1withDSA", "dsa-openssl.der", "dsa_openssl_asn1", "dsa-pub.der");
        // the DSA private key's own encoding reads back
        KeyFactory factory = KeyFactory.getInstance("DSA");
        PrivateKey key = factory.generatePrivate(read("dsa-pkcs8.der"), "dsa_pkcs8");
        // Only the private value x is compared, after decoding key.getEncoded() with a null
        // format.
        assertEquals(((java.security.interfaces.DSAPrivateKey) key).getX(),
            ((java.security.interfaces.DSAPrivateKey) factory.generatePrivate(key.getEncoded(), null)).getX());
    }

    @Test
    void ecKeysLoad() throws Exception {
        // PKCS#8 around a SEC1 ECPrivateKey, as openssl writes it; and PKCS#8 around the bare scalar
        checkPair("EC", "ECDSA", "ec-pkcs8.der", "ecc_sec1", "ec-pub.der");
        // "ECDSA" is accepted as a key factory name alongside "EC".
        checkPair("ECDSA", "ECDSA", "ec-raw-pkcs8.der", "ecc_raw", "ec-pub.der");
        // a raw point, as the key exchange message carries it
        KeyFactory factory = KeyFactory.getInstance("ECDH");
        PublicKey key = factory.generatePublic(read("ec-pub.der"), null);
        // getEncoded gives the 22-byte raw point rather than the DER file read in, and decoding
        // that raw form with a null format must return the same bytes.
        assertEquals(22, key.getEncoded().length);
        assertArrayEquals(key.getEncoded(), factory.generatePublic(key.getEncoded(), null).getEncoded());
    }
}
