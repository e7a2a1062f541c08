/*
 * Replacement written from the library's calls, standing in for the maker's separate crypto
 * engine: RSA signatures (PKCS#1 v1.5 and raw), worked out with java.math.BigInteger from the
 * CRT values of the private key; the digest comes from the engine's own hash transforms.
 */
package com.zalmerix.ecc.rsa;

import com.zalmerix.ecc.scheme.CryptoTransform;
import com.zalmerix.ecc.system.CryptoManager;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.encoders.Hex;

/**
 * Signs or verifies. Scheme "EMSA-PKCS1-v1_5-Encode": the message representative is
 * 00 01 FF..FF 00 DigestInfo; scheme "RawRSA": it is the input itself (through NoHash).
 */
public final class RSATransform extends CryptoTransform {

    private RSAPrivateKey privateKey;
    private RSAPublicKey publicKey;
    private BigInteger modulus;
    private byte[] digestInfo;
    private CryptoTransform hash;
    private BigInteger message;

    /**
     * Mode 1 sign with {RSAPrivateKey, scheme, hashInfo} or 2 verify with {RSAPublicKey, scheme,
     * hashInfo}; hashInfo is {"SHA-1", "MD5" or "MD2", "MGF1" (not read)} or
     * {"NoHash", {"NoHash", Integer}}.
     */
    public void init(int mode, Object[] params, SecureRandom random) {
        privateKey = (mode == 1) ? (RSAPrivateKey) params[0] : null;
        publicKey = (mode == 1) ? null : (RSAPublicKey) params[0];
        modulus = (mode == 1) ? privateKey.p().multiply(privateKey.q()) : publicKey.n();
        Object[] hashInfo = (Object[]) params[2];
        String hashName = (String) hashInfo[0];
        hash = (CryptoTransform) CryptoManager.getInstance(TYPE, hashName);
        hash.init(5, (hashInfo[1] instanceof Object[]) ? (Object[]) hashInfo[1] : null, null);
        digestInfo = null;
        if ("EMSA-PKCS1-v1_5-Encode".equals(params[1])) {
            // the DER DigestInfo up to the digest itself
            digestInfo = Hex.decode(hashName.equals("SHA-1")
                ? "3021300906052b0e03021a05000414"
                : hashName.equals("MD5") ? "3020300c06082a864886f70d020505000410"
                : "3020300c06082a864886f70d020205000410");
        }
    }

    /** Feeds the digest; with last set, ends it and, when signing, returns the signature. */
    public byte[] transform(byte[] in, int off, int len, boolean last) {
        byte[] digest = hash.transform(in, off, len, last);
        if (!last) {
            return null;
        }
        int k = BigIntegers.getUnsignedByteLength(modulus);
        if (digestInfo != null) {
            byte[] t = Arrays.concatenate(digestInfo, digest);
            byte[] block = new byte[k - 1];
            block[0] = 0x01;
            java.util.Arrays.fill(block, 1, block.length - t.length - 1, (byte) 0xFF);
            System.arraycopy(t, 0, block, block.length - t.length, t.length);
            digest = block;
        }
        message = new BigInteger(1, digest);
        if (privateKey == null) {
            return null;
        }
        // CRT: m1 = c^dP mod p, m2 = c^dQ mod q, h = qInv (m1 - m2) mod p, s = m2 + h q
        BigInteger m1 = message.modPow(privateKey.dP(), privateKey.p());
        BigInteger m2 = message.modPow(privateKey.dQ(), privateKey.q());
        BigInteger h = privateKey.qInv().multiply(m1.subtract(m2)).mod(privateKey.p());
        return BigIntegers.asUnsignedByteArray(k, m2.add(h.multiply(privateKey.q())));
    }

    /** Checks that sig^e mod n is the message representative. */
    public boolean verify(byte[] sig, int off, int len) {
        BigInteger s = new BigInteger(1, Arrays.copyOfRange(sig, off, off + len));
        return (s.compareTo(modulus) < 0)
            && s.modPow(publicKey.e(), modulus).equals(message);
    }
}
