/*
 * Wraps a DistinguishedName2 as a constructed element. It delegates decoding and encoding to the
 * wrapped name and caches the name's text form.
 */
package com.zalmerix.security.x509;

import com.zalmerix.security.asn1.ASN1Constructed;
import com.zalmerix.security.asn1.Visitor;
import com.zalmerix.security.asn1.ASN1Visitor;

import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateParsingException;

public class DistinguishedName extends ASN1Constructed {

    private DistinguishedName2 name;

    // cached result of toString()
    private String text;

    public DistinguishedName() {
        this.name = new DistinguishedName2();
        this.text = null;
    }

    public DistinguishedName(String value) {
        this.name = new DistinguishedName2(value);
        this.text = null;
    }

    protected void readContent(Visitor input) throws CertificateParsingException {
        this.name.decode(input);
        // Clears the cache so the next toString reflects the newly decoded name.
        this.text = null;
    }

    protected void writeContent(ASN1Visitor output) throws CertificateEncodingException {
        this.name.encode(output);
    }

    public DistinguishedName2 getName() {
        return this.name;
    }

    /**
     * Computed once. Later direct changes to the DistinguishedName2 from getName() are not reflected.
     */
    public String toString() {
        if (this.text == null) {
            this.text = this.name.toString();
        }
        return this.text;
    }

    /**
     * Returns the wrapped DistinguishedName2's tag as this element's natural tag.
     */
    public byte getNaturalTag() {
        return this.name.getTag();
    }
}
