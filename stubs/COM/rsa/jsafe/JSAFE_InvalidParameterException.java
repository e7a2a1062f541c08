/*
 * Replacement written from the library's calls, standing in for the vendor's RSA toolkit:
 * one of its checked exceptions.
 */
package COM.rsa.jsafe;

/**
 * Thrown when a parameter is not accepted.
 */
public class JSAFE_InvalidParameterException extends Exception {

    public JSAFE_InvalidParameterException(String message) {
        super(message);
    }
}
