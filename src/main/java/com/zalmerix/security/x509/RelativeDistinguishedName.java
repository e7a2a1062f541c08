package com.zalmerix.security.x509;

import com.zalmerix.security.asn1.ASN1Tagged;

/**
 * Wrapper object for ASN1 type RelativeDistinguishedName.
 *
 *
 * @see ASN1Tagged
 * @see AttributeTypeAndValue
 * @see DistinguishedName
 */
public class RelativeDistinguishedName extends ASN1Tagged
{

    /**
     * Public constructor.
     */
    public RelativeDistinguishedName() {
        super(new AttributeTypeAndValue());
    }

    /**
     * Public constructor.
     */
    public RelativeDistinguishedName(String id, String val) {
        this();
        // This goes through addIfSameTag, the same path the parser uses for attributes joined with
        // '+'.
        addIfSameTag(new AttributeTypeAndValue(id, val));
    }

    /**
     * toString method creates a name X=Y [ + A=B]*
     */
    public String toString() {
        int tot = getElementCount();
        StringBuffer ret = new StringBuffer(20*tot);
        for (int i=0; i<tot; i++)
            ret.append(getElement(i).toString()).append(" + ");
        // This removes the final " + ", so an RDN with no elements gives "".
        if (ret.length()>0) ret.setLength(ret.length()-3);
        return ret.toString();
    }
}
