/*
 * Derives the record keys, MAC keys and IVs for an SSL 2.0, SSL 3.0 or TLS 1.0 connection from a
 * master secret and the handshake randoms, then builds ciphers and MACs keyed with them. The
 * six-argument constructor runs deriveKeys: partitionKeyBlock expands the master secret with
 * ssl3Prf or tlsPrf and cuts the result into six slices, deriveExportKeys may replace the write
 * keys and IVs, and loadKeys assigns each slice to a read or write field by role. The
 * seven-argument constructor accepts only SSL2_VERSION and fills the same fields through
 * deriveFromMaster. SessionParams supplies every algorithm name and length, and the create methods
 * read the key fields.
 */
package com.zalmerix.tls.keys;

import com.zalmerix.tls.provider.Cipher;
import com.zalmerix.tls.provider.Labels;
import com.zalmerix.tls.provider.MessageDigest;
import com.zalmerix.tls.provider.Mac;
import com.zalmerix.tls.provider.spec.KeySpec;
import com.zalmerix.tls.session.CipherSuite;
import com.zalmerix.tls.session.CipherSuites;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

/**
 * The constants used unqualified below, such as the protocol version markers and the PRF labels,
 * come through the implemented interfaces.
 */
public final class TlsKeyBlock implements Labels, CipherKeyGen, CipherSuites {
    /**
     * The read fields hold the material for traffic from the peer and the write fields the
     * material for traffic this side sends.
     */
    private byte[] readMacKey;
    private byte[] writeMacKey;
    private byte[] readKey;
    private byte[] writeKey;
    private byte[] readIv;
    private byte[] writeIv;
    /**
     * Only deriveFromMaster reads the stored randoms; the TLS and SSL 3.0 path gets them as
     * arguments instead.
     */
    private byte[] clientRandom;
    private byte[] serverRandom;
    /**
     * Set only by the SSL 2.0 constructor: how many trailing bytes of clientRandom enter the SSL
     * 2.0 key hash.
     */
    private int saltLength;
    private byte[] masterSecret;
    private SessionParams parameters;
    private CipherSuite suite;

    /**
     * The fields are assigned before the version check, but any version other than SSL2_VERSION
     * throws NoSuchAlgorithmException.
     */
    public TlsKeyBlock(SessionParams param, byte[] masterSecret, byte[] clientRandom, byte[] serverRandom, CipherSuite version, int saltLen, boolean isClient) throws NoSuchAlgorithmException {
        this.masterSecret = masterSecret;
        this.parameters   = param;
        this.suite        = version;
        this.clientRandom = clientRandom;
        this.serverRandom = serverRandom;
        this.saltLength   = saltLen;
        if (!version.equals(SSL2_VERSION)) {
            throw new NoSuchAlgorithmException();
        } else {
            this.deriveFromMaster(isClient);
            return;
        }
    }

    /**
     * clientRandom is passed as rand1 and serverRandom as rand2; later steps swap them where the
     * protocol wants the server random first.
     */
    public TlsKeyBlock(SessionParams param, byte[] masterSecret, byte[] clientRandom, byte[] serverRandom, CipherSuite version, boolean isClient) throws NoSuchAlgorithmException {
        this.masterSecret = masterSecret;
        this.parameters   = param;
        this.suite        = version;
        this.clientRandom = clientRandom;
        this.serverRandom = serverRandom;
        this.deriveKeys(clientRandom, serverRandom, isClient);
    }

    /**
     * Each round adds 16 bytes, so the loop runs ceil(len / 16) times and the excess is dropped.
     * For len 72, rounds 0 to 4 give 80 bytes and only the first 72 are copied out. The buffer is
     * sized len + 16 to hold that overshoot.
     */
    public static byte[] ssl3Prf(byte[] src, byte[] rand1, byte[] rand2, int len) throws NoSuchAlgorithmException {
        byte[] retval = new byte[len];
        ByteArrayOutputStream b = new ByteArrayOutputStream(len + 16);
        int produced = 0;
        int roundCtr = 0;

        try {
            while (produced < len) {
                byte[] e = ssl3Block(src, rand1, rand2, roundCtr);
                b.write(e);
                produced += 16;
                ++roundCtr;
            }

            System.arraycopy(b.toByteArray(), 0, retval, 0, len);
            return retval;
        } catch (IOException ex) {
            return retval;
        }
    }

    // One 16-byte SSL 3.0 round: MD5(secret + SHA('A'.. repeated + secret + randoms)).
    private static byte[] ssl3Block(byte[] src, byte[] rand1, byte[] rand2, int rc) throws NoSuchAlgorithmException {
        MessageDigest md5Hash = MessageDigest.getInstance("MD5");
        MessageDigest sha1Hash = MessageDigest.getInstance("SHA");
        // Round rc hashes rc + 1 copies of the letter 'A' + rc, so round 0 uses "A" and round 2
        // uses "CCC".
        char c = (char)(65 + rc);
        byte[] d = new byte[rc + 1];

        for (int i = 0; i <= rc; ++i) {
            d[i] = (byte)c;
        }

        sha1Hash.update(d);
        sha1Hash.update(src);
        sha1Hash.update(rand1);
        sha1Hash.update(rand2);
        md5Hash.update(src);
        // digest(input) takes in the SHA-1 result after the secret, so each round is MD5(secret
        // followed by the SHA-1 value).
        return md5Hash.digest(sha1Hash.digest());
    }

    /**
     * Splits the secret into two halves, one keying HMAC-MD5 and one keying HMAC-SHA1, expands
     * label plus seed under each to len bytes, and XORs the two outputs.
     */
    public static byte[] tlsPrf(byte[] src, byte[] label, byte[] rand, int len) throws NoSuchAlgorithmException {
        int s1;
        // For an odd length the halves share the middle byte: a 5-byte secret gives s1 = 3, with
        // bytes 0 to 2 in the first half and bytes 2 to 4 in the second.
        if (src.length % 2 == 0) {
            s1 = src.length / 2;
        } else {
            s1 = src.length / 2 + 1;
        }

        byte[] s1Bytes = new byte[s1];
        byte[] s2Bytes = new byte[s1];
        System.arraycopy(src, 0, s1Bytes, 0, s1);
        System.arraycopy(src, src.length - s1, s2Bytes, 0, s1);
        KeySpec s1Spec = new KeySpec(s1Bytes);
        KeySpec s2Spec = new KeySpec(s2Bytes);
        Mac md5Hash = Mac.getInstance("HmacMD5");
        Mac sha1Hash = Mac.getInstance("HmacSHA1");

        try {
            md5Hash.init(s1Spec);
            sha1Hash.init(s2Spec);
        } catch (InvalidKeyException ex) {
        }

        byte[] labelSeed = new byte[label.length + rand.length];
        System.arraycopy(label, 0, labelSeed, 0, label.length);
        System.arraycopy(rand, 0, labelSeed, label.length, rand.length);
        // Each expansion returns whole MAC outputs, so it can be longer than len. For len 104, MD5
        // gives 112 bytes and SHA-1 gives 120; the loop below XORs only the first 104.
        byte[] md5expand = hmacExpand(md5Hash, labelSeed, len);
        byte[] sha1expand = hmacExpand(sha1Hash, labelSeed, len);
        byte[] prf = new byte[len];

        for (int i = 0; i < prf.length; ++i) {
            prf[i] = (byte)(md5expand[i] ^ sha1expand[i]);
        }

        return prf;
    }

    /**
     * The seed is rand1 followed by rand2, so argument order decides the result; callers swap the
     * randoms on purpose.
     */
    public static byte[] tlsPrfConcat(byte[] src, byte[] label, byte[] rand1, byte[] rand2, int len) throws NoSuchAlgorithmException {
        byte[] combinedRand = new byte[rand1.length + rand2.length];
        System.arraycopy(rand1, 0, combinedRand, 0, rand1.length);
        System.arraycopy(rand2, 0, combinedRand, rand1.length, rand2.length);
        return tlsPrf(src, label, combinedRand, len);
    }

    /**
     * The slice order is client MAC, server MAC, client key, server key, client IV, server IV. A
     * client reads with the server slices at the odd indices and writes with its own at the even
     * ones, and a server does the reverse.
     */
    private void loadKeys(byte[][] keyblock, boolean isClient) {
        if (isClient) {
            this.readMacKey = keyblock[1];
            this.writeMacKey = keyblock[0];
            this.readKey = keyblock[3];
            this.writeKey = keyblock[2];
            this.readIv = keyblock[5];
            this.writeIv = keyblock[4];
        } else {
            this.readMacKey = keyblock[0];
            this.writeMacKey = keyblock[1];
            this.readKey = keyblock[2];
            this.writeKey = keyblock[3];
            this.readIv = keyblock[4];
            this.writeIv = keyblock[5];
        }

    }

    /**
     * Decrypts with readKey and readIv. Under the SSL 2.0 constructor the IV fields are left unset
     * when the cipher's block size is 0.
     */
    public Cipher createReadCipher() throws NoSuchAlgorithmException {
        String alg = this.parameters.getCipherAlgorithm();
        Cipher gen = Cipher.getInstance(alg);
        gen.init(Cipher.DECRYPT_MODE, new KeySpec(this.readKey, alg), this.readIv);
        return gen;
    }

    /**
     * The MAC is keyed with a clone of readMacKey, so the field's array is not the one handed to
     * KeySpec. A rejected key yields null rather than an exception.
     */
    public Mac createReadMac() throws NoSuchAlgorithmException {
        try {
            Mac gen = this.createMac();
            gen.init(new KeySpec(this.readMacKey.clone()));
            return gen;
        } catch (InvalidKeyException ex) {
            return null;
        }
    }

    public Cipher createWriteCipher() throws NoSuchAlgorithmException {
        String alg = this.parameters.getCipherAlgorithm();
        Cipher gen = Cipher.getInstance(alg);
        gen.init(Cipher.ENCRYPT_MODE, new KeySpec(this.writeKey, alg), this.writeIv);
        return gen;
    }

    public Mac createWriteMac() throws NoSuchAlgorithmException {
        try {
            Mac gen = this.createMac();
            gen.init(new KeySpec(this.writeMacKey.clone()));
            return gen;
        } catch (InvalidKeyException ex) {
            return null;
        }
    }

    /**
     * The export step must run before loadKeys, because it replaces entries of keyblock and
     * loadKeys keeps references to whatever arrays those entries hold.
     */
    private final void deriveKeys(byte[] rand1, byte[] rand2, boolean isClient) throws NoSuchAlgorithmException {
        byte[][] keyblock = this.partitionKeyBlock(rand1, rand2);
        if (this.parameters.isExportable()) {
            this.deriveExportKeys(keyblock, rand1, rand2);
        }

        this.loadKeys(keyblock, isClient);
    }

    public void reset() {
    }

    /**
     * Maps the session's MAC name to a provider name for the protocol: TLS turns SHA and MD5 into
     * HMAC names and passes other names through, and SSL 3.0 and SSL 2.0 use their own MAC names.
     * For any other combination gen stays null.
     */
    private Mac createMac() throws NoSuchAlgorithmException {
        String alg = this.parameters.getMacAlgorithm();
        Mac gen = null;
        if (this.suite.equals(TLS1_VERSION)) {
            if (alg.equals("SHA")) {
                alg = "HMACSHA1";
            } else if (alg.equals("MD5")) {
                alg = "HMACMD5";
            }

            gen = Mac.getInstance(alg);
        } else if (this.suite.equals(SSL3_VERSION)) {
            if (alg.equals("SHA")) {
                gen = Mac.getInstance("SSL3MAC_SHA");
            } else if (alg.equals("MD5")) {
                gen = Mac.getInstance("SSL3MAC_MD5");
            }
        } else if (this.suite.equals(SSL2_VERSION)) {
            if (alg.equals("SHA")) {
                gen = Mac.getInstance("SSL2MAC_SHA");
            } else if (alg.equals("MD5")) {
                gen = Mac.getInstance("SSL2MAC_MD5");
            }
        }

        return gen;
    }

    // Expands the master secret into the key block and splits it into MAC keys, write keys and IVs.
    private final byte[][] partitionKeyBlock(byte[] rand1, byte[] rand2) throws NoSuchAlgorithmException {
        // The Mac and Cipher instances are created only to learn the MAC length and block size
        // that size the slices.
        Mac macAlg = Mac.getInstance(this.parameters.getMacAlgorithm());
        int macLen = macAlg.getMacLength();
        int keyLen = this.parameters.getKeyLength();
        Cipher cipherAlg = Cipher.getInstance(this.parameters.getCipherAlgorithm());
        int ivLen = cipherAlg.getBlockSize();
        // With a 20-byte MAC, 16-byte keys and 8-byte blocks this is 40 + 32 + 16 = 88 bytes, with
        // slices starting at 0, 20, 40, 56, 72 and 80.
        int keyBlockLen = 2 * macLen + 2 * keyLen + 2 * ivLen;
        byte[] keyBlock = null;
        if (this.suite.equals(TLS1_VERSION)) {
            // Key expansion puts the server random (rand2) before the client random.
            keyBlock = tlsPrfConcat(this.masterSecret, KEY_EXPANSION, rand2, rand1, keyBlockLen);
        } else if (this.suite.equals(SSL3_VERSION)) {
            keyBlock = ssl3Prf(this.masterSecret, rand2, rand1, keyBlockLen);
        } else {
            throw new NoSuchAlgorithmException();
        }

        byte[] clientMacKey = new byte[macLen];
        byte[] serverMacKey = new byte[macLen];
        byte[] clientWriteKey = new byte[keyLen];
        byte[] serverWriteKey = new byte[keyLen];
        byte[] clientIv = new byte[ivLen];
        byte[] serverIv = new byte[ivLen];
        System.arraycopy(keyBlock, 0, clientMacKey, 0, macLen);
        System.arraycopy(keyBlock, macLen, serverMacKey, 0, macLen);
        System.arraycopy(keyBlock, 2 * macLen, clientWriteKey, 0, keyLen);
        System.arraycopy(keyBlock, 2 * macLen + keyLen, serverWriteKey, 0, keyLen);
        System.arraycopy(keyBlock, 2 * macLen + 2 * keyLen, clientIv, 0, ivLen);
        System.arraycopy(keyBlock, 2 * macLen + 2 * keyLen + ivLen, serverIv, 0, ivLen);
        return new byte[][]{clientMacKey, serverMacKey, clientWriteKey, serverWriteKey, clientIv, serverIv};
    }

    // Replaces the write keys and IVs of the key block with their export-grade forms.
    private final void deriveExportKeys(byte[][] keyBlock, byte[] rand1, byte[] rand2) throws NoSuchAlgorithmException {
        byte[] ek;
        Cipher cipherAlg = Cipher.getInstance(this.parameters.getCipherAlgorithm());
        int ivLen = cipherAlg.getBlockSize();
        int ekLen = this.parameters.getExportKeyLength();
        if (this.suite.equals(TLS1_VERSION)) {
            // Each write key is re-derived from its own slice, its label and client random then
            // server random, at the export key length; the client key keeps index 2 and the server
            // key index 3.
            ek = tlsPrfConcat(keyBlock[2], CLIENT_WRITE_KEY, rand1, rand2, ekLen);
            keyBlock[2] = ek;
            ek = tlsPrfConcat(keyBlock[3], SERVER_WRITE_KEY, rand1, rand2, ekLen);
            keyBlock[3] = ek;
            // One 2 * ivLen output from an empty secret and the IV label supplies both IVs, copied
            // into the slice arrays that partitionKeyBlock sized to ivLen.
            ek = tlsPrfConcat(new byte[0], IV_BLOCK, rand1, rand2, 2 * ivLen);
            System.arraycopy(ek, 0, keyBlock[4], 0, ivLen);
            System.arraycopy(ek, ivLen, keyBlock[5], 0, ivLen);
        } else {
            if (!this.suite.equals(SSL3_VERSION)) {
                throw new NoSuchAlgorithmException();
            }

            // The SSL 3.0 export keys are MD5 hashes of a write key slice and both randoms: client
            // random first for the client key, server random first for the server key.
            ek = new byte[this.parameters.getExportKeyLength()];
            MessageDigest hash = MessageDigest.getInstance("MD5");
            hash.update(keyBlock[2]);
            hash.update(rand1);
            hash.update(rand2);
            // For DES the 16-byte MD5 digest is cut to the export key length; for any other cipher
            // the whole digest becomes the key.
            if (this.parameters.getCipherAlgorithm().equals("DES")) {
                System.arraycopy(hash.digest(), 0, ek, 0, this.parameters.getExportKeyLength());
                keyBlock[2] = ek;
            } else {
                keyBlock[2] = hash.digest();
            }

            hash.update(keyBlock[3]);
            hash.update(rand2);
            hash.update(rand1);
            ek = new byte[this.parameters.getExportKeyLength()];
            if (this.parameters.getCipherAlgorithm().equals("DES")) {
                System.arraycopy(hash.digest(), 0, ek, 0, this.parameters.getExportKeyLength());
                keyBlock[3] = ek;
            } else {
                keyBlock[3] = hash.digest();
            }

            // The IVs hash only the randoms, client first for the client IV at index 4 and server
            // first for the server IV at index 5. For DES they are copied into the existing slices
            // at ivLen bytes.
            hash.update(rand1);
            hash.update(rand2);
            if (this.parameters.getCipherAlgorithm().equals("DES")) {
                System.arraycopy(hash.digest(), 0, keyBlock[4], 0, ivLen);
            } else {
                keyBlock[4] = hash.digest();
            }

            hash.update(rand2);
            hash.update(rand1);
            if (this.parameters.getCipherAlgorithm().equals("DES")) {
                System.arraycopy(hash.digest(), 0, keyBlock[5], 0, ivLen);
            } else {
                keyBlock[5] = hash.digest();
            }
        }

    }

    // SSL 2.0 key derivation: hash(master secret + '0' or '1' + challenge + connection id).
    private final void deriveFromMaster(boolean isClient) throws NoSuchAlgorithmException {
        int ekl = this.parameters.getExportKeyLength();
        int ivLen = Cipher.getInstance(this.parameters.getCipherAlgorithm()).getBlockSize();
        String macAlg = this.parameters.getMacAlgorithm();
        char A = '0';
        byte[] SRND = new byte[this.saltLength];
        // With a 32-byte client random and saltLength 16 this takes bytes 16 to 31.
        System.arraycopy(this.clientRandom, this.clientRandom.length - this.saltLength, SRND, 0, this.saltLength);
        MessageDigest hash = MessageDigest.getInstance(macAlg);
        hash.update(this.masterSecret);
        hash.update((byte)A);
        hash.update(SRND);
        hash.update(this.serverRandom);
        byte[] SC = hash.digest();
        // Incrementing '0' gives '1', so CS differs from SC only in that one input byte.
        ++A;
        hash = MessageDigest.getInstance(macAlg);
        hash.update(this.masterSecret);
        hash.update((byte)A);
        hash.update(SRND);
        hash.update(this.serverRandom);
        byte[] CS = hash.digest();
        this.readKey = new byte[ekl];
        this.writeKey = new byte[ekl];
        this.writeMacKey = new byte[ekl];
        this.readMacKey = new byte[ekl];
        // A client decrypts with the '0' digest and encrypts with the '1' digest, and a server
        // does the reverse, so the two ends agree on each direction.
        if (isClient) {
            System.arraycopy(SC, 0, this.readKey, 0, ekl);
            System.arraycopy(CS, 0, this.writeKey, 0, ekl);
        } else {
            System.arraycopy(CS, 0, this.readKey, 0, ekl);
            System.arraycopy(SC, 0, this.writeKey, 0, ekl);
        }

        // In SSL 2.0 each MAC key is a copy of the cipher key for the same direction.
        System.arraycopy(this.writeKey, 0, this.writeMacKey, 0, ekl);
        System.arraycopy(this.readKey, 0, this.readMacKey, 0, ekl);
        if (ivLen != 0) {
            this.readIv = new byte[ivLen];
            this.writeIv = new byte[ivLen];
            // Both IVs are read from the master secret starting at offset ekl, so they are equal,
            // and the secret must hold at least ekl + ivLen bytes.
            System.arraycopy(this.masterSecret, ekl, this.readIv, 0, ivLen);
            System.arraycopy(this.masterSecret, ekl, this.writeIv, 0, ivLen);
        }

    }

    // TLS P_hash: concatenates HMAC(A(i) + seed) with A(i) = HMAC(A(i-1)).
    private static byte[] hmacExpand(Mac mac, byte[] seed, int len) {
        int macLen = mac.getMacLength();
        int count = len / macLen;
        if (len % macLen != 0) {
            ++count;
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream(count * macLen);
        // A starts as the seed, and each round replaces it with the MAC of its previous value
        // before the output block is made.
        byte[] A = seed.clone();

        for (int i = 0; i < count; ++i) {
            try {
                A = mac.doFinal(A);
                // Feeding A first and then calling doFinal(seed) makes each output block the MAC
                // of A followed by the seed.
                mac.update(A);
                byte[] out1 = mac.doFinal(seed);
                out.write(out1);
            } catch (IOException ex) {
                System.out.println(ex);
            }
        }

        return out.toByteArray();
    }

    public String toString() {
        return null;
    }
}
