/*
 * Replacement written from the library's calls, standing in for the vendor's RSA toolkit:
 * one of its checked exceptions.
 */
package COM.rsa.jsafe;

/**
 * Thrown when key data are not accepted.
 */
public class JSAFE_InvalidKeyException extends Exception {

    public JSAFE_InvalidKeyException(String message) {
        super(message);
    }
}
