package com.zalmerix.tls.provider;

import com.zalmerix.locale.Resources;
import com.zalmerix.tls.provider.keygen.DHKeyPairGenerator;
import com.zalmerix.tls.provider.keygen.ECKeyPairGenerator;
import com.zalmerix.tls.provider.keygen.JSafeRSAKeyPairGenerator;
import com.zalmerix.tls.provider.keygen.RSAKeyPairGenerator;
import com.zalmerix.tls.provider.spec.DHParameterSpec;
import com.zalmerix.tls.provider.spec.KeyGenParameterSpec;

import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * Base for key pair generators. Each subclass overrides only the initialize form it supports.
 */
public abstract class KeyPairGenerator {
    
    public abstract KeyPair generateKeyPair();
    
    /**
     * Returns a KeyPairGenerator object that generates public/private key pairs for the specified algorithm.
     * @param algorithm The name of the algorithm to use to generate the keys.
     * @return a generator for the given algorithm
     * @throws NoSuchAlgorithmException if the algorithm is not supported
     */
    public static KeyPairGenerator getInstance(String algorithm) throws NoSuchAlgorithmException {
        // Only NoClassDefFoundError and ClassNotFoundException are caught. Other exceptions from
        // the constructors propagate to the caller. The message for an unsupported name does not
        // include the name.
        try {
            if (algorithm.equalsIgnoreCase("DH") || algorithm.equalsIgnoreCase("DiffieHellman")) {
                return new DHKeyPairGenerator();
            }
            else if (algorithm.equalsIgnoreCase("RSA") || algorithm.equalsIgnoreCase("RSA_EXPORT")) {
                try {
                    // Falls back to JSafeRSAKeyPairGenerator if RSAKeyPairGenerator cannot be
                    // created. If both fail, execution reaches the throw below.
                    return new RSAKeyPairGenerator();
                } catch (Throwable t) {
                    try {
                        return new JSafeRSAKeyPairGenerator();
                    } catch (Throwable t2) {
                        // fall through to the end of the if statement
                    }
                }
            }
            else if ( algorithm.equalsIgnoreCase("ECDSA") ) {
                // Only the name ECDSA is accepted here. Unlike KeyFactory, EC and ECDH are not.
                return new ECKeyPairGenerator();
            }
        } catch (NoClassDefFoundError ncdf) {
            // fall to throw new error
        } catch (ClassNotFoundException cnfe) {
            // fall to throw new error
        }

        // after all of that, we still don't have a class to return...
        throw new NoSuchAlgorithmException(Resources.getMessage("147"));
    }


    /**
     * Each default throws, so calling a form a subclass does not override fails at run time, not
     * at compile time.
     */
    public void initialize(int keysize, SecureRandom random) throws IllegalStateException {
        throw new IllegalStateException(Resources.getMessage("143"));
    }

    public void initialize(DHParameterSpec params, SecureRandom random) throws IllegalStateException {
        throw new IllegalStateException(Resources.getMessage("147"));
    }
    
    public void initialize(KeyGenParameterSpec params, SecureRandom random) throws IllegalStateException {
        throw new IllegalStateException(Resources.getMessage("146"));
    }

} // class KeyPairGenerator
