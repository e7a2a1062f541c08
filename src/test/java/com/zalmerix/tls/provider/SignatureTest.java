/*
 * Exercises the provider's Signature, KeyPairGenerator, KeyAgreement and algorithm lookups, often
 * cross-checking against the JDK's java.security classes on the same keys. Small static helpers
 * create a new provider object per call and share one SecureRandom; KeyFactoryTest reuses them.
 * The tests cover RSA over several digests, DSA and RawDSA, ECDSA on 163-bit keys, and DH and ECDH
 * agreement. They also cover reuse of an object after sign or verify, the engine's global hash
 * type, DER encoding of short DSA values, and the exceptions for unknown names and mismatched
 * keys.
 */
package com.zalmerix.tls.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalmerix.ecc.system.SystemConfig;
import com.zalmerix.tls.provider.sig.JsafeRsaSignature;
import com.zalmerix.tls.provider.spec.DHParameterSpec;
import com.zalmerix.tls.provider.spec.KeyGenParameterSpec;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * Signatures, key agreement and the error paths the provider checks.
 */
class SignatureTest {

    /**
     * One generator shared by every helper; keys differ between runs, so each test checks
     * properties that hold for any key.
     */
    static final SecureRandom RANDOM = new SecureRandom();
    static final byte[] DATA = "the handshake messages".getBytes(StandardCharsets.US_ASCII);

    static byte[] sign(String alg, PrivateKey key, byte[] data) throws Exception {
        Signature s = Signature.getInstance(alg);
        // initSign also takes the random source, which DSA and ECDSA need for a fresh
        // per-signature value.
        s.initSign(key, RANDOM);
        s.update(data);
        return s.sign();
    }

    static boolean verify(String alg, PublicKey key, byte[] data, byte[] sig) throws Exception {
        Signature s = Signature.getInstance(alg);
        s.initVerify(key);
        s.update(data);
        return s.verify(sig);
    }

    static byte[] sha1(byte[] data) throws Exception {
        return MessageDigest.getInstance("SHA").digest(data);
    }

    static KeyPair rsaPair() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        // 512-bit modulus with public exponent 0x010001 (65537).
        gen.initialize(new KeyGenParameterSpec(512, 0x010001), RANDOM);
        return gen.generateKeyPair();
    }

    static KeyPair ecPair() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("ECDSA");
        // Asks for a 163-bit key; the ECDH secret checked later is 21 bytes, which is 163 bits
        // rounded up to whole bytes.
        gen.initialize(163, RANDOM);
        return gen.generateKeyPair();
    }

    /**
     * Keys come from the JDK's DSA generator, so the provider signs and verifies with keys it did
     * not make.
     */
    static KeyPair jdkDsaPair() throws Exception {
        java.security.KeyPairGenerator gen = java.security.KeyPairGenerator.getInstance("DSA");
        gen.initialize(1024, RANDOM);
        return gen.generateKeyPair();
    }

    @Test
    void rsaSignaturesMatchTheJdkAndRejectTampering() throws Exception {
        KeyPair pair = rsaPair();
        // The JDK verifier needs its own key object, rebuilt from the provider's X.509 encoding of
        // the public key.
        PublicKey jdkPublic = java.security.KeyFactory.getInstance("RSA")
            .generatePublic(new java.security.spec.X509EncodedKeySpec(pair.getPublic().getEncoded()));
        // Raw "RSA" signs a 36-byte block, the size of an MD5 and a SHA-1 digest together (16 +
        // 20); the first 20 bytes come from DATA and the rest stay zero.
        byte[] md5sha = new byte[36];
        System.arraycopy(DATA, 0, md5sha, 0, 20);
        String[][] algs = {{"MD5withRSA", "MD5withRSA"}, {"SHA1withRSA", "SHA1withRSA"},
                           {"MD2withRSA", "MD2withRSA"}, {"RSA", "NONEwithRSA"}};
        for (String[] alg : algs) {
            byte[] data = alg[0].equals("RSA") ? md5sha : DATA;
            // the second signature of one object signs only what came after the first
            Signature signer = Signature.getInstance(alg[0]);
            signer.initSign(pair.getPrivate(), RANDOM);
            signer.update(data);
            signer.sign();
            signer.update(data);
            byte[] sig = signer.sign();
            java.security.Signature jdk = java.security.Signature.getInstance(alg[1]);
            jdk.initVerify(jdkPublic);
            jdk.update(data);
            assertTrue(jdk.verify(sig), alg[0]);
            // one object checks one signature after another, the last one tampered
            Signature verifier = Signature.getInstance(alg[0]);
            for (int i = 0; i < 3; i++) {
                // i / 2 is 0 for i = 0 and 1, then 1 for i = 2, so the first two passes leave sig
                // intact and the third flips the low bit of byte 10; verify must return true,
                // true, false.
                sig[10] ^= i / 2;
                // Each pass calls initVerify again before its update.
                verifier.initVerify(pair.getPublic());
                verifier.update(data);
                assertEquals(i < 2, verifier.verify(sig), alg[0]);
            }
        }
    }

    @Test
    void rsaKeyPairGeneratorUsesTheGivenPublicExponent() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        // Exponent 3 is requested here and read back from the public key before a sign-and-verify
        // round trip.
        gen.initialize(new KeyGenParameterSpec(512, 3), RANDOM);
        KeyPair pair = gen.generateKeyPair();
        assertEquals(BigInteger.valueOf(3), ((RSAPublicKey) pair.getPublic()).getPublicExponent());
        assertTrue(verify("SHA1withRSA", pair.getPublic(), DATA, sign("SHA1withRSA", pair.getPrivate(), DATA)));
    }

    @Test
    void jsafeRsaSignatureSignsWithTheDigestItWasMadeFor() throws Exception {
        KeyPair pair = rsaPair();
        // Built directly rather than through getInstance; its name must select SHA-1, or the JDK's
        // SHA1withRSA check fails.
        Signature s = new JsafeRsaSignature("SHA1withRSA");
        s.initSign(pair.getPrivate(), RANDOM);
        s.update(DATA);
        java.security.Signature jdk = java.security.Signature.getInstance("SHA1withRSA");
        jdk.initVerify(java.security.KeyFactory.getInstance("RSA")
            .generatePublic(new java.security.spec.X509EncodedKeySpec(pair.getPublic().getEncoded())));
        jdk.update(DATA);
        assertTrue(jdk.verify(s.sign()));
    }

    @Test
    void dsaSignaturesMatchTheJdkAndFailWithAnotherKey() throws Exception {
        KeyPair pair = jdkDsaPair();
        // The provider's signature must pass both the JDK verifier and the provider's own.
        byte[] sig = sign("SHA1withDSA", pair.getPrivate(), DATA);
        java.security.Signature jdk = java.security.Signature.getInstance("SHA1withDSA");
        jdk.initVerify(pair.getPublic());
        jdk.update(DATA);
        assertTrue(jdk.verify(sig));
        assertTrue(verify("SHA1withDSA", pair.getPublic(), DATA, sig));

        // RawDSA signs a SHA-1 digest
        byte[] raw = sign("RawDSA", pair.getPrivate(), sha1(DATA));
        assertTrue(verify("RawDSA", pair.getPublic(), sha1(DATA), raw));
        // A RawDSA signature over the SHA-1 digest must also verify as SHA1withDSA over DATA, so
        // both forms sign the same hashed value.
        assertTrue(verify("SHA1withDSA", pair.getPublic(), DATA, raw));
        // A fresh JDK pair has a different key, so verification must fail.
        assertFalse(verify("RawDSA", jdkDsaPair().getPublic(), sha1(DATA), raw));
    }

    @Test
    void dsaLeavesTheEnginesHashTypeAsItFoundIt() throws Exception {
        // SystemConfig holds a hash type for the whole engine; it is read before and after the
        // calls below and must come back unchanged.
        int hashType = SystemConfig.getConfig().getHashType();
        // one object made and never used, another that signs
        Signature.getInstance("RawDSA");
        sign("SHA1withDSA", jdkDsaPair().getPrivate(), DATA);
        assertEquals(hashType, SystemConfig.getConfig().getHashType());
    }

    @Test
    void rawDsaVerifiesWithAQLongerThan160Bits() throws Exception {
        java.security.KeyPairGenerator gen = java.security.KeyPairGenerator.getInstance("DSA");
        // A 2048-bit JDK key has a q longer than 160 bits, while RawDSA is given a 160-bit SHA-1
        // digest.
        gen.initialize(2048, RANDOM);
        KeyPair pair = gen.generateKeyPair();
        byte[] sig = sign("RawDSA", pair.getPrivate(), sha1(DATA));
        assertTrue(verify("RawDSA", pair.getPublic(), sha1(DATA), sig));
    }

    @Test
    void dsaSignaturesWithShortRorSAreDer() throws Exception {
        KeyPair pair = jdkDsaPair();
        java.security.Signature jdk = java.security.Signature.getInstance("SHA1withDSA");
        jdk.initVerify(pair.getPublic());
        // about one signature in 256 has r or s below 2^151, which 20 bytes would give a needless leading zero
        for (int i = 0; i < 5000; i++) {
            byte[] sig = sign("SHA1withDSA", pair.getPrivate(), DATA);
            // Parses the DER SEQUENCE by hand, assuming one-byte lengths: after 0x30, its length,
            // and 0x02, sig[3] is r's length, and s's value starts two bytes past r at 6 +
            // rLength.
            int rLength = sig[3];
            BigInteger r = new BigInteger(Arrays.copyOfRange(sig, 4, 4 + rLength));
            BigInteger s = new BigInteger(Arrays.copyOfRange(sig, 6 + rLength, sig.length));
            // The first such signature must pass both verifiers and ends the test; 5000 tries make
            // a miss very unlikely at about one in 256.
            if (r.bitLength() < 152 || s.bitLength() < 152) {
                jdk.update(DATA);
                assertTrue(jdk.verify(sig));
                assertTrue(verify("SHA1withDSA", pair.getPublic(), DATA, sig));
                return;
            }
        }
        throw new AssertionError("no signature with a short r or s");
    }

    @Test
    void ecdsaOnSect163k1SignsAndFailsWithAnotherKey() throws Exception {
        KeyPair pair = ecPair();
        // ECDSA is given the SHA-1 digest as its data.
        byte[] sig = sign("ECDSA", pair.getPrivate(), sha1(DATA));
        assertTrue(verify("ECDSA", pair.getPublic(), sha1(DATA), sig));
        assertFalse(verify("ECDSA", ecPair().getPublic(), sha1(DATA), sig));
    }

    static byte[] agree(String alg, KeyPair own, KeyPair peer) throws Exception {
        KeyAgreement ka = KeyAgreement.getInstance(alg);
        // Own private key plus a random source at init; doPhase with true marks the peer's public
        // key as the last phase.
        ka.init(own.getPrivate(), RANDOM);
        ka.doPhase(peer.getPublic(), true);
        return ka.generateSecret();
    }

    @Test
    void bothPartiesAgreeOnOneSecret() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("DH");
        // Both pairs come from the same initialized generator; agreement relies on them sharing
        // its group.
        gen.initialize(new DHParameterSpec(512), RANDOM);
        KeyPair a = gen.generateKeyPair();
        KeyPair b = gen.generateKeyPair();
        // Each side combines its own private key with the other's public key, under the two names
        // "DH" and "DiffieHellman", and the secrets must match.
        assertArrayEquals(agree("DH", a, b), agree("DiffieHellman", b, a));

        KeyPair c = ecPair();
        KeyPair d = ecPair();
        byte[] secret = agree("ECDH", c, d);
        assertArrayEquals(secret, agree("ECDH", d, c));
        // RFC 4492: the premaster secret is the whole x coordinate
        assertEquals(21, secret.length);
    }

    @Test
    void unknownNamesAndWrongKeysAreRejected() throws Exception {
        // Each name is one the provider does not offer; note "EC" fails for KeyPairGenerator
        // although KeyFactory accepts it.
        assertThrows(NoSuchAlgorithmException.class, () -> MessageDigest.getInstance("SHA-256"));
        assertThrows(NoSuchAlgorithmException.class, () -> Mac.getInstance("HmacSHA256"));
        assertThrows(NoSuchAlgorithmException.class, () -> Cipher.getInstance("Blowfish"));
        assertThrows(NoSuchAlgorithmException.class, () -> Signature.getInstance("SHA256withECDSA"));
        assertThrows(NoSuchAlgorithmException.class, () -> KeyAgreement.getInstance("ECMQV"));
        assertThrows(NoSuchAlgorithmException.class, () -> KeyPairGenerator.getInstance("EC"));
        assertThrows(NoSuchAlgorithmException.class, () -> KeyFactory.getInstance("DH"));

        KeyPair rsa = rsaPair();
        KeyPair ec = ecPair();
        // Key type mismatches must throw at initSign, initVerify, init or doPhase, before any data
        // is processed.
        assertThrows(InvalidKeyException.class,
            () -> Signature.getInstance("SHA1withDSA").initSign(rsa.getPrivate(), RANDOM));
        assertThrows(InvalidKeyException.class,
            () -> Signature.getInstance("MD5withRSA").initSign(ec.getPrivate(), RANDOM));
        assertThrows(InvalidKeyException.class,
            () -> Signature.getInstance("ECDSA").initVerify(rsa.getPublic()));
        assertThrows(InvalidKeyException.class,
            () -> KeyAgreement.getInstance("DH").init(ec.getPrivate(), RANDOM));
        assertThrows(InvalidKeyException.class,
            () -> KeyAgreement.getInstance("ECDH").doPhase(rsa.getPublic(), true));
    }
}
