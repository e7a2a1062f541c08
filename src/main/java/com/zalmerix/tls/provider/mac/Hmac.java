/*
 * Implements HMAC over any MessageDigest with a block size given by the caller: H((K xor opad) ||
 * H((K xor ipad) || data)). init precomputes the two padded key blocks. The first update of each
 * message feeds the inner block, and needsInit tracks whether that has happened. doFinal closes
 * the inner hash, then hashes the outer block followed by the inner result.
 */
package com.zalmerix.tls.provider.mac;

import com.zalmerix.tls.provider.MessageDigest;
import com.zalmerix.tls.provider.Mac;

import java.security.Key;

public final class Hmac
extends Mac {

  /**
   * The HMAC pad bytes, XORed into every position of the inner and outer key blocks.
   */
  private static final byte IPAD = 0x36;
  private static final byte OPAD = 0x5C;

  private boolean needsInit = true;
  private MessageDigest digest;
  private byte[] innerPad;
  private byte[] outerPad;
  /**
   * The digest's input block length in bytes, e.g. 64 for MD5 or SHA-1. Keys up to this size are
   * used as they are.
   */
  private int blockSize;

  public Hmac(MessageDigest digest, int blockSize) {
    this.digest = digest;
    this.blockSize = blockSize;
  }

  public final byte[] doFinal() {
    if (needsInit) {
      // With no data, the inner hash covers the inner pad block alone.
      digest.update(innerPad);
    }
    needsInit = true;
    byte[] innerDigest = digest.digest();
    // The outer hash reuses the same digest object right after the inner result is taken.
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
    byte[] rawKey = key.getEncoded();
    // A new key discards any message in progress.
    needsInit = true;
    digest.reset();

    // The arrays start zero-filled, so a short key is padded with zeros before the XOR. Example: a
    // 20-byte key in a 64-byte block leaves bytes 20 to 63 as 0x36 in innerPad and 0x5C in
    // outerPad.
    innerPad = new byte[blockSize];
    outerPad = new byte[blockSize];

    // A key longer than the block is replaced by its digest. For example, a 100-byte key with
    // block 64 becomes a 20-byte SHA-1 value.
    if (rawKey.length > blockSize) {
      rawKey = digest.digest(rawKey);
    }

    System.arraycopy(rawKey, 0, innerPad, 0, rawKey.length);
    System.arraycopy(rawKey, 0, outerPad, 0, rawKey.length);

    for (int i = 0; i < blockSize; i++) {
      innerPad[i] ^= IPAD;
      outerPad[i] ^= OPAD;
    }
  }

  public final void reset() {
    needsInit = true;
    digest.reset();
  }

  public final void update(byte data) {
    // Each update overload feeds the inner pad block once before the first data of a message.
    if (needsInit) {
      digest.update(innerPad);
      needsInit = false;
    }
    digest.update(data);
  }

  public final void update(byte[] data) {
    if (needsInit) {
      digest.update(innerPad);
      needsInit = false;
    }
    digest.update(data);
  }

  public final void update(byte[] data, int offset, int length) {
    if (needsInit) {
      digest.update(innerPad);
      needsInit = false;
    }
    digest.update(data, offset, length);
  }
}
