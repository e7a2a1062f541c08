package com.zalmerix.locale;

/**
 * The library's message texts. The numbered texts are not part of this
 * source; a message is returned as its key.
 */
public final class Resources {
  private Resources() {}

  /**
   * Every key is returned unchanged, so callers show the key itself.
   */
  public static String getMessage(String key) {
    return key;
  }
}
