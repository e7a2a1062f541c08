/*
 * Replacement written from the library's calls, standing in for the vendor's RSA toolkit:
 * one of its checked exceptions.
 */
package COM.rsa.jsafe;

/**
 * Thrown when the algorithm, format or device is not available.
 */
public class JSAFE_UnimplementedException extends Exception {

    public JSAFE_UnimplementedException(String message) {
        super(message);
    }
}
