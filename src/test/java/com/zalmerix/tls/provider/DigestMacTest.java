/*
 * Checks the provider's MessageDigest and Mac classes in this package against fixed expected
 * outputs. Where no fixed value is written, the reference is the JDK's own implementation or a
 * hand-built SSL 3.0 MAC. The helpers checkDigest, hmac and ssl3Mac build or check each result,
 * and the tests pass them algorithm names. Beyond the values themselves, the checks cover three
 * behaviours: cloning mid-stream, reuse after digest() or doFinal(), and a MAC with no update at
 * all.
 */
package com.zalmerix.tls.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zalmerix.tls.provider.spec.KeySpec;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;

/**
 * The provider's digests and MACs on published vectors (RFC 1319, 1321, 3174, 2202).
 */
class DigestMacTest {

    /**
     * US-ASCII gives one byte per character, so a string's length equals its byte count, which
     * checkDigest relies on when it splits a message at length / 2.
     */
    static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * Lowercase hex with no separators, the form the expected strings are written in.
     */
    static String hex(byte[] b) {
        return HexFormat.of().formatHex(b);
    }

    /** Digests the message whole, and in two parts through a clone taken mid-stream. */
    static void checkDigest(String alg, String message, String expected) throws Exception {
        MessageDigest md = MessageDigest.getInstance(alg);
        // One-shot digest of the whole message on a freshly created object.
        assertEquals(expected, hex(md.digest(ascii(message))));

        // For "abc" half is 1, giving parts "a" and "bc"; for "message digest" (14 characters)
        // half is 7, giving "message" and " digest".
        int half = message.length() / 2;
        md.update(ascii(message.substring(0, half)));
        // The clone must carry the state after the first part and keep it apart from the original;
        // otherwise one of the two digests below differs from expected.
        MessageDigest copy = (MessageDigest) md.clone();
        md.update(ascii(message.substring(half)));
        copy.update(ascii(message.substring(half)));
        // Finishing the original and the clone separately must both give the whole-message value.
        assertEquals(expected, hex(md.digest()));
        assertEquals(expected, hex(copy.digest()));
        // the original is ready for a new message
        assertEquals(expected, hex(md.digest(ascii(message))));
    }

    @Test
    void digestsMatchPublishedVectors() throws Exception {
        checkDigest("MD2", "message digest", "ab4f496bfb2a530b219ff33031fe06b0");
        checkDigest("MD5", "message digest", "f96b697d7cb7938d525a2f31aaf161d0");
        checkDigest("SHA-1", "abc", "a9993e364706816aba3e25717850c26c9cd0d89d");
        // "SHA" is looked up as a name of its own; only its 20-byte output length is checked.
        assertEquals(20, MessageDigest.getInstance("SHA").getDigestLength());
    }

    /**
     * Hex MAC of data under key, from a new object with one update and one doFinal.
     */
    static String hmac(String alg, byte[] key, String data) throws Exception {
        Mac mac = Mac.getInstance(alg);
        mac.init(new KeySpec(key));
        mac.update(ascii(data));
        return hex(mac.doFinal());
    }

    @Test
    void hmacMatchesRfc2202() throws Exception {
        // An 80-byte key is longer than the 64-byte block of MD5 and SHA-1, so HMAC must hash the
        // key first; this pair of vectors covers that path.
        byte[] longKey = new byte[80];
        Arrays.fill(longKey, (byte) 0xaa);
        String longData = "Test Using Larger Than Block-Size Key - Hash Key First";
        assertEquals("750c783e6ab0b503eaa86e310a5db738",
            hmac("HmacMD5", ascii("Jefe"), "what do ya want for nothing?"));
        assertEquals("6b1ab7fe4bd7bf8f0b62e6ce61b9d0cd", hmac("HmacMD5", longKey, longData));
        assertEquals("effcdf6ae5eb2fa2d27416d5f184df9c259a7c79",
            hmac("HmacSHA1", ascii("Jefe"), "what do ya want for nothing?"));
        assertEquals("aa4ae5e15272d00e95705637ce8a3b55ed402112", hmac("HmacSHA1", longKey, longData));
    }

    @Test
    void macsOfTheEmptyMessageWithNoUpdate() throws Exception {
        byte[] key = ascii("Jefe");
        for (String alg : new String[] {"HmacMD5", "HmacSHA1"}) {
            Mac mac = Mac.getInstance(alg);
            mac.init(new KeySpec(key));
            // With no fixed value for zero bytes of data, the JDK's HMAC under the same key serves
            // as the reference.
            javax.crypto.Mac jdk = javax.crypto.Mac.getInstance(alg);
            jdk.init(new javax.crypto.spec.SecretKeySpec(key, alg));
            assertArrayEquals(jdk.doFinal(), mac.doFinal(), alg);
        }
        Mac ssl3 = Mac.getInstance("SSL3MAC_MD5");
        ssl3.init(new KeySpec(key));
        // ssl3Mac over an empty array gives the SSL 3.0 value for an empty message.
        assertArrayEquals(ssl3Mac("MD5", 48, key, new byte[0]), ssl3.doFinal());
        // SSL 2.0: hash(secret + data)
        Mac ssl2 = Mac.getInstance("SSL2MAC_MD5");
        ssl2.init(new KeySpec(key));
        // With no data, the SSL 2.0 form reduces to MD5 of the key alone.
        assertArrayEquals(java.security.MessageDigest.getInstance("MD5").digest(key), ssl2.doFinal());
    }

    /** SSL 3.0: hash(secret + pad_2 + hash(secret + pad_1 + data)), pads of 48 (MD5) or 40 (SHA) bytes. */
    static byte[] ssl3Mac(String alg, int padLength, byte[] secret, byte[] data) throws Exception {
        // pad_1 is filled with 0x36 and pad_2 with 0x5c; callers pass 48 for MD5 and 40 for SHA-1.
        byte[] pad1 = new byte[padLength];
        byte[] pad2 = new byte[padLength];
        Arrays.fill(pad1, (byte) 0x36);
        Arrays.fill(pad2, (byte) 0x5c);
        java.security.MessageDigest md = java.security.MessageDigest.getInstance(alg);
        md.update(secret);
        md.update(pad1);
        // digest(data) finishes the inner hash and resets md, so the same object can start the
        // outer hash.
        byte[] inner = md.digest(data);
        md.update(secret);
        md.update(pad2);
        return md.digest(inner);
    }

    @Test
    void ssl3MacFollowsItsDefinition() throws Exception {
        byte[] secret = ascii("0123456789abcdef0123");
        byte[] data = ascii("a record of application data");
        for (String[] alg : new String[][] {{"SSL3MAC_MD5", "MD5", "48"}, {"SSL3MAC_SHA", "SHA-1", "40"}}) {
            Mac mac = Mac.getInstance(alg[0]);
            mac.init(new KeySpec(secret));
            // Splitting the record into 10 bytes plus the rest checks that offset-based partial
            // updates add up to one message.
            mac.update(data, 0, 10);
            mac.update(data, 10, data.length - 10);
            byte[] expected = ssl3Mac(alg[1], Integer.parseInt(alg[2]), secret, data);
            assertArrayEquals(expected, mac.doFinal());
            // the next record starts afresh
            assertArrayEquals(expected, mac.doFinal(data));
        }
    }
}
