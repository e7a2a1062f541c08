/*
 * Abstract cipher whose getInstance factory maps an algorithm name to a concrete subclass.
 * NullCipher, RC4, DES, AES and DESede are matched ignoring case. The two RSA transformations must
 * match exactly, and each tries one implementation before falling back to a second. Any name that
 * is not matched, and any failure while constructing, ends in NoSuchAlgorithmException.
 */
package com.zalmerix.tls.provider;

import com.zalmerix.locale.Resources;
import com.zalmerix.tls.keys.CipherKeyGen;
import com.zalmerix.tls.provider.cipher.JsafeRsaCipher;
import com.zalmerix.tls.provider.cipher.NullCipher;
import com.zalmerix.tls.provider.cipher.RC4Cipher;
import com.zalmerix.tls.provider.cipher.RsaCipher;
import com.zalmerix.tls.provider.cipher.DesCbcCipher;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public abstract class Cipher implements CipherKeyGen{
    public static final int ENCRYPT_MODE = 1;
    public static final int DECRYPT_MODE = 2;
    
    private static String algorithmName;
    
    protected Cipher() { }


    public abstract int getBlockSize();

    public static final Cipher getInstance(String ciph) throws NoSuchAlgorithmException {

        try {
            
            if (ciph.equalsIgnoreCase("NullCipher")) {
                return new NullCipher();
            }
            
            if (ciph.equalsIgnoreCase("RC4")) {
                return new RC4Cipher();
            }
            
            if (ciph.equalsIgnoreCase("DES")) {
                return new DesCbcCipher("DES");
            }
            
            if ( ciph.equalsIgnoreCase("AES") ) {
                
                return new com.zalmerix.tls.provider.cipher.AesCipher();
            }
            
            if (ciph.equalsIgnoreCase("DESede")) {
                return new DesCbcCipher("TDES");
            }
            
            // This match is exact and case-sensitive, unlike the other names, so
            // "rsa/ecb/pkcs1padding" or any other padding string is rejected.
            if (ciph.equals("RSA/ECB/PKCS1Padding") || ciph.equals("RSA/ECB/NoPadding")) { 
                try {
                    // If this constructor throws anything, Errors included, JsafeRsaCipher is
                    // tried with the same transformation string. If both fail, control falls
                    // through to the exception at the end.
                    return new RsaCipher(ciph);    
                } catch (Throwable t) {
                    try {
                        return new JsafeRsaCipher(ciph);    
                    } catch (Throwable t2) {
                        // Fall through to last code to throw exception
                    }
                }
            }   
        } catch (Throwable t) {
            // fall through and catch the exception at the end of this method
        }

        // A null name makes the first equalsIgnoreCase throw NullPointerException, which the outer
        // catch absorbs; String.valueOf then turns the name into "null" at the start of the
        // message.
        String msg = new StringBuffer(String.valueOf(ciph)).append(Resources.getMessage("84")).toString();
        throw new NoSuchAlgorithmException(msg);
    }

    public abstract void init(int mode, Key key, SecureRandom sr) throws InvalidKeyException;

    public abstract void init(int opmode, Key key, byte[] iv);

    /**
     * This always throws, so incremental input works only in a subclass that overrides it;
     * otherwise callers must pass the whole input to doFinal.
     */
    public byte[] update(byte[] input, int offset, int length) throws IllegalStateException{
        throw new IllegalStateException(Resources.getMessage("27"));
    }

    public abstract byte[] doFinal(byte[] input)throws IllegalStateException;

    public abstract byte[] doFinal(byte[] input, int inOffset, int length)throws IllegalStateException;
}
