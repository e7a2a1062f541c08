package com.zalmerix.tls.provider.cipher;

import java.security.GeneralSecurityException;

/**
 * <p>Represents an AES cipher in CBC mode, on the JDK's AES.
 */
public final class AesCipher extends JdkCipher {

    public AesCipher() throws GeneralSecurityException {
        super("AES/CBC/NoPadding", "AES", 16);
    }
}
