/*
 * Replacement written from the library's calls, standing in for the vendor's RSA toolkit:
 * its RSA cipher, of which the library only checks that it is there (javax.crypto.Cipher).
 */
package COM.rsa.jsafe;

import java.security.GeneralSecurityException;
import javax.crypto.Cipher;

/**
 * The RSA cipher with PKCS#1 block type 2 padding.
 */
public final class JSAFE_AsymmetricCipher {

    private JSAFE_AsymmetricCipher() {
    }

    /** Returns the cipher "RSA/PKCS1Block02Pad" on device "Java" if the JDK has it. */
    public static JSAFE_AsymmetricCipher getInstance(String transformation, String device)
        throws JSAFE_UnimplementedException, JSAFE_InvalidParameterException {
        if (!"Java".equals(device)) {
            throw new JSAFE_InvalidParameterException(device);
        }
        if (!transformation.equals("RSA/PKCS1Block02Pad")) {
            throw new JSAFE_UnimplementedException(transformation);
        }
        try {
            Cipher.getInstance("RSA/ECB/PKCS1Padding");
        } catch (GeneralSecurityException e) {
            throw new JSAFE_UnimplementedException(transformation);
        }
        return new JSAFE_AsymmetricCipher();
    }
}
