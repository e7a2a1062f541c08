package com.zalmerix.tls.provider.cipher;

import java.security.GeneralSecurityException;

/**
 * <p>Represents the RC4 stream cipher, on the JDK's ARCFOUR.
 */
public final class RC4Cipher extends JdkCipher {

    public RC4Cipher() throws GeneralSecurityException {
        super("ARCFOUR", "ARCFOUR", 0);
    }
}
