/*
 * Recomputes TLS 1.0 and SSL 3.0 key derivation with the JDK's MAC, digest and cipher classes and
 * compares the results with TlsKeyBlock. The PRF output is compared directly; the key block is
 * compared through the ciphers TlsKeyBlock builds. The SSL 3.0 tests cut the reference block at
 * the offset of each key and IV, then encrypt the same plaintext both ways.
 */
package com.zalmerix.tls.keys;

import com.zalmerix.tls.session.CipherSuites;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class TlsKeyBlockTest {

    private static byte[] bytes(int len, int start) {
        byte[] b = new byte[len];
        for (int i = 0; i < len; i++) {
            // Fixed test bytes rather than random ones: element i is start + 7 * i truncated to a
            // byte, so start 3 gives 3, 10, 17 and so on.
            b[i] = (byte) (start + 7 * i);
        }
        return b;
    }

    private static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.writeBytes(p);
        }
        return out.toByteArray();
    }

    /** RFC 2246 section 5: P_hash(secret, seed) = HMAC(secret, A(1) + seed) + HMAC(secret, A(2) + seed) + ... */
    private static byte[] pHash(String alg, byte[] secret, byte[] seed, int len) throws Exception {
        Mac mac = Mac.getInstance(alg);
        mac.init(new SecretKeySpec(secret, alg));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A starts as the seed. Each round sets A to HMAC(A) and appends HMAC(A + seed), and any
        // surplus from the last round is cut off at len.
        byte[] a = seed;
        while (out.size() < len) {
            a = mac.doFinal(a);
            out.writeBytes(mac.doFinal(cat(a, seed)));
        }
        return Arrays.copyOf(out.toByteArray(), len);
    }

    /** SSL 3.0 section 6.2.2: MD5(secret + SHA('A' + secret + r1 + r2)) + MD5(secret + SHA('BB' + ...)) + ... */
    private static byte[] ssl3Block(byte[] secret, byte[] r1, byte[] r2, int len) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; out.size() < len; i++) {
            // Round i uses i + 1 copies of the letter 'A' + i, so the rounds use A, BB, CCC and so
            // on. Each round adds 16 MD5 bytes.
            byte[] letters = new byte[i + 1];
            Arrays.fill(letters, (byte) ('A' + i));
            byte[] sha = MessageDigest.getInstance("SHA-1").digest(cat(letters, secret, r1, r2));
            out.writeBytes(MessageDigest.getInstance("MD5").digest(cat(secret, sha)));
        }
        return Arrays.copyOf(out.toByteArray(), len);
    }

    @Test
    void tlsPrfIsMd5XorShaOverTheSecretHalves() throws Exception {
        byte[] secret = bytes(47, 1);  // odd length: the halves share the middle byte
        byte[] label = "key expansion".getBytes(StandardCharsets.US_ASCII);
        byte[] seed = bytes(64, 9);
        // Each half is 24 bytes, the ceiling of 47 / 2: bytes 0 to 23 go to MD5 and bytes 23 to 46
        // to SHA-1. MD5 needs 7 rounds and SHA-1 needs 5 to reach 100 bytes.
        byte[] md5 = pHash("HmacMD5", Arrays.copyOfRange(secret, 0, 24), cat(label, seed), 100);
        byte[] sha = pHash("HmacSHA1", Arrays.copyOfRange(secret, 23, 47), cat(label, seed), 100);
        byte[] expected = new byte[100];
        for (int i = 0; i < 100; i++) {
            expected[i] = (byte) (md5[i] ^ sha[i]);
        }
        assertArrayEquals(expected, TlsKeyBlock.tlsPrf(secret, label, seed, 100));
    }

    @Test
    void ssl3KeyBlockGivesTheWriteKeysAndIvs() throws Exception {
        byte[] master = bytes(48, 3), cr = bytes(32, 5), sr = bytes(32, 11);
        // RSA_WITH_DES_CBC_SHA: 2 x 20 MAC secret, 2 x 8 key, 2 x 8 IV, keyed with server + client random
        byte[] kb = ssl3Block(master, sr, cr, 72);
        TlsKeyBlock keys = new TlsKeyBlock(CipherSuiteConstants.RSA_WITH_DES_CBC_SHA, master, cr, sr,
                CipherSuites.SSL3_VERSION, true);
        byte[] plain = bytes(16, 0);
        Cipher des = Cipher.getInstance("DES/CBC/NoPadding");
        // With the last constructor argument true, the write cipher must match the client key at
        // 40-47 and the client IV at 56-63.
        des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOfRange(kb, 40, 48), "DES"),
                new IvParameterSpec(Arrays.copyOfRange(kb, 56, 64)));
        assertArrayEquals(des.doFinal(plain), keys.createWriteCipher().doFinal(plain));
        // The read cipher must match the server key at 48-55 and the server IV at 64-71.
        des.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOfRange(kb, 48, 56), "DES"),
                new IvParameterSpec(Arrays.copyOfRange(kb, 64, 72)));
        assertArrayEquals(des.doFinal(plain), keys.createReadCipher().doFinal(plain));
    }

    @Test
    void ssl3ExportKeyIsMd5OfKeyAndRandoms() throws Exception {
        byte[] master = bytes(48, 3), cr = bytes(32, 5), sr = bytes(32, 11);
        // RSA_EXPORT_WITH_RC4_40_MD5: 2 x 16 MAC secret, 2 x 5 key; final_client_write_key = MD5(key + cr + sr)
        byte[] kb = ssl3Block(master, sr, cr, 42);
        // The 5-byte client write key follows the two 16-byte MAC secrets at 32-36. Hashed with
        // both randoms, it becomes a 16-byte RC4 key.
        byte[] clientKey = MessageDigest.getInstance("MD5").digest(cat(Arrays.copyOfRange(kb, 32, 37), cr, sr));
        TlsKeyBlock keys = new TlsKeyBlock(CipherSuiteConstants.RSA_EXPORT_WITH_RC4_40_MD5, master, cr, sr,
                CipherSuites.SSL3_VERSION, true);
        Cipher rc4 = Cipher.getInstance("ARCFOUR");
        rc4.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(clientKey, "ARCFOUR"));
        byte[] plain = bytes(20, 0);
        assertArrayEquals(rc4.doFinal(plain), keys.createWriteCipher().doFinal(plain));
    }
}
