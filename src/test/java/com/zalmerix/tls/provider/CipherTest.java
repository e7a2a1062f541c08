/*
 * Checks the library's own Cipher classes against the JDK. Each block or stream cipher is fed data
 * in uneven pieces across several doFinal calls and must match a single JDK pass. The DES family
 * must accept a name built at run time. RSA must round-trip both with PKCS#1 padding and raw.
 */
package com.zalmerix.tls.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zalmerix.tls.provider.cipher.DesCbcCipher;
import com.zalmerix.tls.provider.spec.KeyGenParameterSpec;
import com.zalmerix.tls.provider.spec.KeySpec;

import java.io.ByteArrayOutputStream;
import java.security.KeyPair;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

/**
 * The record ciphers stream: several doFinal calls give what one JDK pass gives.
 */
class CipherTest {

    static final SecureRandom RANDOM = new SecureRandom();

    static byte[] random(int length) {
        byte[] b = new byte[length];
        RANDOM.nextBytes(b);
        return b;
    }

    /** Runs the data through the cipher in the given pieces. */
    static byte[] inPieces(Cipher cipher, byte[] data, int... cuts) throws Exception {
        // Cuts are absolute offsets, so 5, 20, 21 on 48 bytes gives pieces of 5, 15, 1 and 27.
        // Uneven pieces only match a single pass if the cipher keeps its chaining state and any
        // partial block between calls.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int from = 0;
        for (int cut : cuts) {
            out.write(cipher.doFinal(data, from, cut - from));
            from = cut;
        }
        out.write(cipher.doFinal(Arrays.copyOfRange(data, from, data.length)));
        return out.toByteArray();
    }

    static void checkStreaming(String name, String jdkName, int keyLength, int blockSize)
        throws Exception {
        byte[] key = random(keyLength);
        // Sixteen IV bytes are enough for AES. The JDK side uses only the first blockSize bytes,
        // so for the 8-byte ciphers the results match only if the library does the same.
        byte[] iv = random(16);
        byte[] plain = random(48);

        Cipher enc = Cipher.getInstance(name);
        assertEquals(blockSize, enc.getBlockSize());
        enc.init(Cipher.ENCRYPT_MODE, new KeySpec(key, name), iv);
        byte[] encrypted = inPieces(enc, plain, 5, 20, 21);

        javax.crypto.Cipher jdk = javax.crypto.Cipher.getInstance(jdkName);
        // The JDK key algorithm is the text before the first slash, such as DES from
        // DES/CBC/NoPadding, or the whole name for ARCFOUR.
        String keyAlg = jdkName.split("/")[0];
        // A block size of 0 marks the stream cipher, which takes no IV.
        if (blockSize == 0) {
            jdk.init(javax.crypto.Cipher.ENCRYPT_MODE, new SecretKeySpec(key, keyAlg));
        } else {
            jdk.init(javax.crypto.Cipher.ENCRYPT_MODE, new SecretKeySpec(key, keyAlg),
                new IvParameterSpec(iv, 0, blockSize));
        }
        assertArrayEquals(jdk.doFinal(plain), encrypted);

        Cipher dec = Cipher.getInstance(name);
        dec.init(Cipher.DECRYPT_MODE, new KeySpec(key, name), iv);
        // Decryption is cut at 16, 17 and 40, offsets that differ from the encryption cuts.
        assertArrayEquals(plain, inPieces(dec, encrypted, 16, 17, 40));
    }

    @Test
    void symmetricCiphersStreamAcrossDoFinalCalls() throws Exception {
        checkStreaming("DES", "DES/CBC/NoPadding", 8, 8);
        checkStreaming("DESede", "DESede/CBC/NoPadding", 24, 8);
        checkStreaming("AES", "AES/CBC/NoPadding", 16, 16);
        checkStreaming("RC4", "ARCFOUR", 16, 0);

        Cipher nul = Cipher.getInstance("NullCipher");
        assertEquals(0, nul.getBlockSize());
        // The null cipher returns the 3 bytes from offset 1 unchanged.
        assertArrayEquals(new byte[] {1, 2, 3}, nul.doFinal(new byte[] {0, 1, 2, 3}, 1, 3));
    }

    @Test
    void desCipherTakesANameBuiltAtRunTime() throws Exception {
        byte[] key = random(24);
        byte[] iv = random(8);
        byte[] plain = random(16);
        for (String name : new String[] {"DES", "TDES"}) {
            Cipher literal = name.equals("DES") ? Cipher.getInstance("DES") : Cipher.getInstance("DESede");
            literal.init(Cipher.ENCRYPT_MODE, new KeySpec(key, name), iv);
            // StringBuilder yields a String equal to the name but not the same instance as a
            // literal, so the cipher must match names by content.
            Cipher built = new DesCbcCipher(new StringBuilder(name).toString());
            built.init(Cipher.ENCRYPT_MODE, new KeySpec(key, name), iv);
            assertArrayEquals(literal.doFinal(plain), built.doFinal(plain), name);
        }
    }

    @Test
    void rsaEncryptsWithPkcs1PaddingAndWithout() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        // A 512-bit modulus with public exponent 65537.
        gen.initialize(new KeyGenParameterSpec(512, 0x010001), RANDOM);
        KeyPair pair = gen.generateKeyPair();
        byte[] secret = random(48);

        // PKCS#1 type 2: public key encrypts, private key decrypts
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, pair.getPublic(), RANDOM);
        byte[] encrypted = rsa.update(secret, 0, secret.length);
        // A 512-bit modulus gives 64-byte blocks.
        assertEquals(64, encrypted.length);
        rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, pair.getPrivate(), RANDOM);
        assertArrayEquals(secret, rsa.update(encrypted, 0, encrypted.length));

        // raw: the private key operation, undone by the public key; the block keeps its 0x00
        byte[] block = new byte[64];
        // Bytes 0 and 2 to 15 stay zero, and the 48-byte secret fills bytes 16 to 63. The leading
        // zero byte keeps the value below the 512-bit modulus.
        block[1] = 1;
        System.arraycopy(secret, 0, block, 16, secret.length);
        rsa = Cipher.getInstance("RSA/ECB/NoPadding");
        // Here the private key encrypts and the public key decrypts, the reverse of the padded
        // case.
        rsa.init(Cipher.ENCRYPT_MODE, pair.getPrivate(), RANDOM);
        byte[] signed = rsa.update(block, 0, block.length);
        rsa = Cipher.getInstance("RSA/ECB/NoPadding");
        rsa.init(Cipher.DECRYPT_MODE, pair.getPublic(), RANDOM);
        assertArrayEquals(block, rsa.update(signed, 0, signed.length));
    }
}
