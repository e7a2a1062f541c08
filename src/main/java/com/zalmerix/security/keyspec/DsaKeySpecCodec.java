package com.zalmerix.security.keyspec;

import com.zalmerix.security.asn1.ASN1Integer;
import com.zalmerix.security.asn1.ASN1Sequence;
import com.zalmerix.security.asn1.ASN1Visitor;
import com.zalmerix.security.asn1.Visitor;

import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateParsingException;
import java.security.spec.DSAPrivateKeySpec;

/**
 * An OpenSSL DSA private key: the INTEGERs version, p, q, g, y and x.
 */
public class DsaKeySpecCodec extends ASN1Sequence {
    ASN1Integer version = new ASN1Integer();
    ASN1Integer p = new ASN1Integer();
    ASN1Integer q = new ASN1Integer();
    ASN1Integer g = new ASN1Integer();
    ASN1Integer y = new ASN1Integer();
    ASN1Integer x = new ASN1Integer();

    /**
     * The INTEGERs are read strictly in sequence; the order must match writeContent.
     */
    protected void readContent(Visitor d) throws CertificateParsingException {
        version.decode(d);
        p.decode(d);
        q.decode(d);
        g.decode(d);
        y.decode(d);
        x.decode(d);
    }

    protected void writeContent(ASN1Visitor e) throws CertificateEncodingException {
        version.encode(e);
        p.encode(e);
        q.encode(e);
        g.encode(e);
        y.encode(e);
        x.encode(e);
    }

    /**
     * This method returns the DSA private key spec.
     *
     * @return The DSA private key spec.
     */
    public DSAPrivateKeySpec toKeySpec() {
        // The version and y are decoded but not used in the spec, and y is not checked against x.
        return new DSAPrivateKeySpec(x.getValue(), p.getValue(), q.getValue(), g.getValue());
    }
}
