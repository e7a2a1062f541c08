/*
 * Abstract key agreement whose factory returns a Diffie-Hellman implementation for "DiffieHellman"
 * or "DH" and an elliptic-curve one for "ECDH", ignoring case. The abstract init, doPhase and
 * generateSecret methods follow the sequence of the standard Java KeyAgreement.
 */
package com.zalmerix.tls.provider;

import com.zalmerix.locale.Resources;
import com.zalmerix.tls.provider.agreement.DHKeyAgreement;
import com.zalmerix.tls.provider.agreement.ECDHKeyAgreement;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public abstract class KeyAgreement {
    
    public abstract Key doPhase(Key key, boolean lastPhase)
        throws InvalidKeyException, IllegalStateException;

    public abstract byte[] generateSecret() throws IllegalStateException;

    public abstract String getAlgorithm(); 

    public static final KeyAgreement getInstance(String algorithm) 
    throws NoSuchAlgorithmException {
        // Both catch clauses swallow failures from the constructors and the NullPointerException
        // from a null name. An unmatched name falls out of the if chain as well, so each of these
        // outcomes becomes NoSuchAlgorithmException.
        try {
            if (algorithm.equalsIgnoreCase("DiffieHellman") || algorithm.equalsIgnoreCase("DH")) {
                return new DHKeyAgreement();
            }
            else if (algorithm.equalsIgnoreCase("ECDH")) {
                return new ECDHKeyAgreement();
            }
        } catch (Error t) {
            // fall to the last chunk of code to throw exceptions
        } catch (Exception t) {
        }

        throw new NoSuchAlgorithmException(new StringBuffer(String.valueOf(algorithm))
                                           .append(Resources.getMessage("66"))
                                           .toString());
    }


    public abstract void init(Key key, SecureRandom random) throws InvalidKeyException;
}
