package com.zalmerix.security.x509;

import com.zalmerix.security.asn1.ASN1SequenceOf;
import com.zalmerix.security.asn1.ObjectIdentifier;

import java.util.Vector;

/**
 * This class exists as a way to get a set of ObjectIdentifiers, which
 * really represent the text equivalent, into convenient Java types.
 */
public class StringList extends ASN1SequenceOf
{

    /**
     * Public constructor.
     */
    public StringList() {
        super(new ObjectIdentifier());
    }

    /**
     * This method returns a List of ObjectIdentifiers in Java
     * Strings.
     *
     * @return A List of ObjectIdentifiers.
     */
    public Vector getStrings() {
        // Returns a new Vector of each element's toString, which is the same string form that
        // getExtension compares against.
        Vector l = new Vector();
        for(int i=0; i < size(); i++) {
            l.addElement(get(i).toString());
        }

        return l;
    }
}
