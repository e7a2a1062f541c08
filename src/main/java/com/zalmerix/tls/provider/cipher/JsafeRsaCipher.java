package com.zalmerix.tls.provider.cipher;

import COM.rsa.jsafe.JSAFE_AsymmetricCipher;
import COM.rsa.jsafe.JSAFE_InvalidParameterException;
import COM.rsa.jsafe.JSAFE_UnimplementedException;

import java.security.GeneralSecurityException;

/**
 * <p>The RSA cipher used where the JSAFE toolkit is present; it works as
 * {@link RsaCipher} does.
 */
public final class JsafeRsaCipher extends RsaCipher {

    public JsafeRsaCipher(String transformation) throws GeneralSecurityException,
        JSAFE_UnimplementedException, JSAFE_InvalidParameterException {
        super(transformation);
        JSAFE_AsymmetricCipher.getInstance("RSA/PKCS1Block02Pad", "Java");
    }
}
