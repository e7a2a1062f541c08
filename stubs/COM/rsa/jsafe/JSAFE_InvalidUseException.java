/*
 * Replacement written from the library's calls, standing in for the vendor's RSA toolkit:
 * one of its checked exceptions.
 */
package COM.rsa.jsafe;

/**
 * Thrown when an object is used out of order or fails.
 */
public class JSAFE_InvalidUseException extends Exception {

    public JSAFE_InvalidUseException(String message) {
        super(message);
    }
}
