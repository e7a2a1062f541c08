/*
 * Replacement written from the library's calls, standing in for the vendor's RSA toolkit:
 * the base of its objects, which can be copied.
 */
package COM.rsa.jsafe;

/**
 * A toolkit object; clone gives an independent copy with the same state.
 */
public abstract class JSAFE_Object implements Cloneable {

    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
