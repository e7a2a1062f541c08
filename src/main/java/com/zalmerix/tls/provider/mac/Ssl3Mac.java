/*
 * Computes the SSL 3.0 record MAC: hash(key || pad2 || hash(key || pad1 || data)). It uses the
 * MD5_PAD and SHA_PAD constants reached through its supertypes. init stores the key and picks the
 * pad pair by the digest's algorithm name. The first update of each message feeds the key and then
 * the inner pad, tracked by needsInit. doFinal completes the inner hash and wraps it with the key
 * and the outer pad.
 */
package com.zalmerix.tls.provider.mac;

import com.zalmerix.locale.Resources;
import com.zalmerix.tls.provider.Labels;
import com.zalmerix.tls.provider.MessageDigest;
import com.zalmerix.tls.provider.Mac;

import java.security.Key;

public final class Ssl3Mac
extends Mac
implements Labels {

    private boolean needsInit = true;
    private MessageDigest digest;
    private byte[] innerPad;
    private byte[] outerPad;
    private byte[] key;

    public Ssl3Mac(MessageDigest digest) {
        this.digest = digest;
    }

    public final byte[] doFinal() {
        // Empty message: the key and inner pad still go in before the inner hash is taken.
        if (needsInit) {
            digest.update(key);
            digest.update(innerPad);
        }
        needsInit = true;
        byte[] innerDigest = digest.digest();
        // Outer hash: the key, then the outer pad, then the inner digest passed to digest().
        digest.update(key);
        digest.update(outerPad);
        return digest.digest(innerDigest);
    }

    public final byte[] doFinal(byte[] data) {
        update(data);
        return doFinal();
    }

    public final int getMacLength() {
        return digest.getDigestLength();
    }

    public final void init(Key key) {
        this.key = key.getEncoded();
        digest.reset();

        String algorithm = digest.getAlgorithm();
        // Names are compared ignoring case, and "SHA" and "SHA-1" share one pad pair.
        if (algorithm.equalsIgnoreCase("MD5")) {
            innerPad = MD5_PAD1;
            outerPad = MD5_PAD2;
        }
        else if (algorithm.equalsIgnoreCase("SHA") ||
                      algorithm.equalsIgnoreCase("SHA-1")) {
            innerPad = SHA_PAD1;
            outerPad = SHA_PAD2;
        }
        else {
            // Any other digest is refused, though by now the key is stored and the digest reset.
            throw new IllegalStateException(Resources.getMessage("111"));
        }
    }

    public final void reset() {
        needsInit = true;
        digest.reset();
    }

    public final void update(byte data) {
        // Both overloads route to the ranged update, keeping the prefix logic in one place.
        update(new byte[] { data });
    }

    public final void update(byte[] data) {
        update(data, 0, data.length);
    }

    public final void update(byte[] data, int offset, int length) {
        // The key and inner pad go in once per message, before the first data bytes.
        if (needsInit) {
            digest.update(key);
            digest.update(innerPad);
            needsInit = false;
        }
        digest.update(data, offset, length);
    }
}
