/*
 * Reads and writes a DSA-style signature value as a SEQUENCE of the two INTEGERs r and s.
 */
package com.zalmerix.security.x509;

import com.zalmerix.security.asn1.ASN1Integer;
import com.zalmerix.security.asn1.ASN1Sequence;
import com.zalmerix.security.asn1.ASN1Visitor;
import com.zalmerix.security.asn1.Visitor;

import java.math.BigInteger;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateParsingException;

public class DsaSignatureValue extends ASN1Sequence {

    private ASN1Integer r = new ASN1Integer();

    private ASN1Integer s = new ASN1Integer();

    /**
     * r must be read before s, matching writeContent; swapping either order would swap the two
     * values.
     */
    protected void readContent(Visitor input) throws CertificateParsingException {
        this.r.decode(input);
        this.s.decode(input);
    }

    protected void writeContent(ASN1Visitor output) throws CertificateEncodingException {
        this.r.encode(output);
        this.s.encode(output);
    }

    /**
     * Holds meaningful values only after decode() has filled r.
     */
    public BigInteger getR() {
        return this.r.getValue();
    }

    /**
     * Like getR, this gives a meaningful value only after decode has filled s.
     */
    public BigInteger getS() {
        return this.s.getValue();
    }
}
