package com.zalmerix.tls.keys;

/**
 * Marks the classes that take part in making and using the cipher keys; it has no members.
 */
public interface CipherKeyGen {
}
