package com.zalmerix.tls.provider.mac;

import com.zalmerix.tls.provider.Mac;

import java.security.Key;

/**
 * The MAC of the null cipher suite: it computes nothing and its value is empty.
 */
public final class NullMac
extends Mac {

  public final byte[] doFinal() {
    return new byte[0];
  }

  public final int getMacLength() {
    return 0;
  }

  public final void init(Key key) {
  }

  public final void reset() {
  }

  public final void update(byte data) {
  }

  public final void update(byte[] data) {
  }

  public final void update(byte[] data, int offset, int length) {
  }
}
