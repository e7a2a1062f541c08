/*
 * Replacement written from the library's calls, standing in for the vendor's RSA toolkit:
 * PKCS#1 v1.5 RSA signatures, handed on to java.security.Signature.
 */
package COM.rsa.jsafe;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;

/**
 * Signs or verifies. The data are collected and handed to a JDK Signature at the end, so a
 * clone carries on independently.
 */
public final class JSAFE_Signature extends JSAFE_Object {

    /** The JDK name, e.g. "SHA1withRSA" or "NONEwithRSA". */
    private final String algorithm;
    private PrivateKey privateKey;
    private PublicKey publicKey;
    private SecureRandom random;
    private ByteArrayOutputStream data = new ByteArrayOutputStream();

    private JSAFE_Signature(String algorithm) {
        this.algorithm = algorithm;
    }

    /**
     * Returns a signature object for "MD5/RSA/PKCS1Block01Pad", "SHA1/...", "MD2/..." or
     * "NoDigest/..." (raw data, padded) on device "Java".
     */
    public static JSAFE_Signature getInstance(String transformation, String device)
        throws JSAFE_UnimplementedException, JSAFE_InvalidParameterException {
        if (!"Java".equals(device)) {
            throw new JSAFE_InvalidParameterException(device);
        }
        int slash = transformation.indexOf('/');
        if ((slash < 0) || !transformation.substring(slash).equals("/RSA/PKCS1Block01Pad")) {
            throw new JSAFE_UnimplementedException(transformation);
        }
        String digest = transformation.substring(0, slash);
        String algorithm = (digest.equals("NoDigest") ? "NONE" : digest) + "withRSA";
        try {
            Signature.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            throw new JSAFE_UnimplementedException(transformation);
        }
        return new JSAFE_Signature(algorithm);
    }

    public Object clone() throws CloneNotSupportedException {
        JSAFE_Signature copy = (JSAFE_Signature) super.clone();
        copy.data = new ByteArrayOutputStream();
        copy.data.writeBytes(data.toByteArray());
        return copy;
    }

    public void signInit(JSAFE_PrivateKey key, SecureRandom random) {
        privateKey = key.getKey();
        this.random = random;
        data.reset();
    }

    public void signUpdate(byte[] b, int off, int len) {
        data.write(b, off, len);
    }

    /** Returns the signature and starts a new message. */
    public byte[] signFinal() throws JSAFE_InvalidUseException {
        try {
            Signature signature = Signature.getInstance(algorithm);
            if (random != null) {
                signature.initSign(privateKey, random);
            } else {
                signature.initSign(privateKey);
            }
            signature.update(data.toByteArray());
            return signature.sign();
        } catch (GeneralSecurityException e) {
            throw new JSAFE_InvalidUseException(e.getMessage());
        } finally {
            data.reset();
        }
    }

    public void verifyInit(JSAFE_PublicKey key, SecureRandom random) {
        publicKey = key.getKey();
        data.reset();
    }

    public void verifyUpdate(byte[] b, int off, int len) {
        data.write(b, off, len);
    }

    /** Checks the signature and starts a new message. */
    public boolean verifyFinal(byte[] sig, int off, int len) throws JSAFE_InvalidUseException {
        try {
            Signature signature = Signature.getInstance(algorithm);
            signature.initVerify(publicKey);
            signature.update(data.toByteArray());
            return signature.verify(sig, off, len);
        } catch (GeneralSecurityException e) {
            throw new JSAFE_InvalidUseException(e.getMessage());
        } finally {
            data.reset();
        }
    }
}
