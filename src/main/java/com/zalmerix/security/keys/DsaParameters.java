package com.zalmerix.security.keys;

import com.zalmerix.security.asn1.ASN1Integer;
import com.zalmerix.security.asn1.ASN1Sequence;
import com.zalmerix.security.asn1.ASN1Visitor;
import com.zalmerix.security.asn1.Visitor;

import java.math.BigInteger;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateParsingException;
import java.security.interfaces.DSAParams;
import java.security.spec.DSAParameterSpec;

/**
 * This holds the DSA parameters that were used to generate a DSA key
 * pair.
 */
public class DsaParameters extends ASN1Sequence implements DSAParams {
    /**
     * The three values are encoded in the fixed order p, q, g; readContent and writeContent must
     * keep that order.
     */
    ASN1Integer p;
    ASN1Integer q;
    ASN1Integer g;

    /**
     * Public constructor.
     */
    public DsaParameters() {
        // Starts with empty integers that readContent fills, so the getters only return real
        // values after a decode.
        p = new ASN1Integer();
        q = new ASN1Integer();
        g = new ASN1Integer();
    }

    /**
     * Public constructor.
     *
     * @param p The DSA "p" parameter, which is public.
     * @param q The DSA "q" parameter, which is public.
     * @param g The DSA "g" parameter, which is public.
     */
    public DsaParameters(BigInteger p, BigInteger q, BigInteger g) {
        this.p = new ASN1Integer(p);
        this.q = new ASN1Integer(q);
        this.g = new ASN1Integer(g);
    }

    /**
     * Public constructor.
     *
     * @param params The DSA parameters.
     */
    public DsaParameters(DSAParams params) {
        this.p = new ASN1Integer(params.getP());
        this.q = new ASN1Integer(params.getQ());
        this.g = new ASN1Integer(params.getG());
    }

    /**
     * The decode order must match writeContent exactly, because the fields are read one after
     * another with no tags to tell them apart.
     */
    protected void readContent(Visitor d) throws CertificateParsingException {
        p.decode(d);
        q.decode(d);
        g.decode(d);
    }

    protected void writeContent(ASN1Visitor e) throws CertificateEncodingException {
        p.encode(e);
        q.encode(e);
        g.encode(e);
    }

    /**
     * This method returns the public "g" parameter.
     *
     * @return The public "g" parameter.
     */
    public BigInteger getG() {
        return g.getValue();
    }

    /**
     * This method returns the public "p" parameter.
     *
     * @return The public "p" parameter.
     */
    public BigInteger getP() {
        return p.getValue();
    }

    /**
     * This method returns the DSA parameter spec. This can be used to
     * generate a DSA key pair.
     *
     * @return The DSA parameter spec.
     */
    public DSAParams getParameterSpec() {
        // Builds a new DSAParameterSpec from the current p, q and g each time it is called.
        return new DSAParameterSpec(getP(), getQ(), getG());
    }

    /**
     * This method returns the public "q" parameter.
     *
     * @return The public "q" parameter.
     */
    public BigInteger getQ() {
        return q.getValue();
    }
}
