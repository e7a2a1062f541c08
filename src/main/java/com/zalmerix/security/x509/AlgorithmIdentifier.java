/*
 * Models an algorithm identifier as a sequence of an OID plus optional parameters. readContent
 * decodes the OID first and uses it to choose the parameter type to expect, then decodes that type
 * only if the next tag matches it. writeContent emits the OID and any parameters that are still
 * non-null, so parameters that were absent when decoding stay absent when re-encoding. The
 * constructors preset NULL parameters, and getAlgorithmName and getDsaParams read whatever state
 * decoding or construction left.
 */
package com.zalmerix.security.x509;

import com.zalmerix.locale.Resources;
import com.zalmerix.security.asn1.ASN1Null;
import com.zalmerix.security.asn1.ASN1Sequence;
import com.zalmerix.security.asn1.ASN1Type;
import com.zalmerix.security.asn1.ASN1Visitor;
import com.zalmerix.security.asn1.Asn1Tags;
import com.zalmerix.security.asn1.ObjectIdentifier;
import com.zalmerix.security.asn1.Visitor;
import com.zalmerix.security.keys.DsaParameters;
import com.zalmerix.security.pbe.PbeParameters;

import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateParsingException;
import java.security.interfaces.DSAParams;

public class AlgorithmIdentifier extends ASN1Sequence {

    /**
     * Decoded in place by readContent, so the empty OID set by the default constructor is
     * overwritten rather than replaced.
     */
    ObjectIdentifier algorithm;
    /**
     * Null means the parameters are absent, and writeContent then omits them. The constructors
     * never leave this null; only readContent does.
     */
    ASN1Type parameters;

    /**
     * Starts with an empty OID and NULL parameters, ready to be filled by decode().
     */
    public AlgorithmIdentifier() {
        this.algorithm = new ObjectIdentifier();
        this.parameters = new ASN1Null();
    }

    public AlgorithmIdentifier(ObjectIdentifier algorithm) {
        this.algorithm = algorithm;
        this.parameters = new ASN1Null();
    }

    /**
     * A null params argument becomes NULL parameters. Building the OID from the string can throw
     * CertificateParsingException.
     */
    public AlgorithmIdentifier(String oid, ASN1Type params) throws CertificateParsingException {
        this.algorithm = new ObjectIdentifier(oid);
        if (params == null) {
            this.parameters = new ASN1Null();
        } else {
            this.parameters = params;
        }
    }

    protected void readContent(Visitor input) throws CertificateParsingException {
        this.algorithm.decode(input);
        String oid = this.algorithm.toString();
        // If the OID is not recognised and the method throws below, parameters is left null rather
        // than keeping its previous value.
        this.parameters = null;
        // This OID, which getAlgorithmName maps to "DSA", is the only one whose parameters can be
        // either NULL or DSA domain parameters.
        if (oid.equals("1.2.840.10040.4.1")) {
            // For this OID, a peekTag() result of 5 selects NULL parameters; any other value
            // selects DsaParameters.
            if (input.peekTag() == Asn1Tags.NULL_TAG) {
                this.parameters = new ASN1Null();
            } else {
                this.parameters = new DsaParameters();
            }
        } else if (oid.equals("1.3.132.2.0")) {
            // This OID and the next one expect an OBJECT IDENTIFIER as their parameters.
            this.parameters = new ObjectIdentifier();
        } else if (oid.equals("1.2.840.10045.2.1")) {
            this.parameters = new ObjectIdentifier();
        } else if (oid.equals("1.2.840.113549.1.1.2") || oid.equals("1.2.840.113549.1.1.1") || oid.equals("1.2.840.113549.1.1.4") || oid.equals("1.2.840.113549.1.1.5") || oid.equals("1.2.840.10040.4.3") || oid.equals("1.2.840.10045.4.1")) {
            this.parameters = new ASN1Null();
        } else if (oid.equals("1.2.840.113549.1.5.3")) {
            this.parameters = new PbeParameters();
        } else {
            // Any OID not listed above is rejected with the OID appended to the message, so a
            // structure naming another algorithm fails to parse.
            throw new CertificateParsingException(new StringBuffer().append(Resources.getMessage("229")).append(oid).toString());
        }
        // Parameters are read only when peekTag() equals the chosen type's tag. Otherwise they
        // are absent and left null, so that they are not written back.
        if (input.peekTag() == this.parameters.getTag()) {
            this.parameters.decode(input);
        } else {
            this.parameters = null;
        }
    }

    /**
     * Writes the OID and then the parameters if present, matching the order readContent expects.
     */
    protected void writeContent(ASN1Visitor output) throws CertificateEncodingException {
        this.algorithm.encode(output);
        if (this.parameters != null) {
            this.parameters.encode(output);
        }
    }

    /**
     * Maps the OID to a JCA-style name and returns null for any OID not listed. Three different
     * OIDs all map to "ECDSA".
     */
    public String getAlgorithmName() {
        String name;
        String oid = this.algorithm.toString();
        if (oid.equals("1.2.840.113549.1.1.1")) {
            name = "RSA";
        } else if (oid.equals("1.2.840.113549.1.1.4")) {
            name = "MD5withRSA";
        } else if (oid.equals("1.2.840.113549.1.1.2")) {
            name = "MD2withRSA";
        } else if (oid.equals("1.2.840.113549.1.1.5")) {
            name = "SHA1withRSA";
        } else if (oid.equals("1.3.132.2.0")) {
            name = "ECDSA";
        } else if (oid.equals("1.2.840.10045.2.1")) {
            name = "ECDSA";
        } else if (oid.equals("1.2.840.10045.4.1")) {
            name = "ECDSA";
        } else if (oid.equals("1.2.840.10040.4.1")) {
            name = "DSA";
        } else if (oid.equals("1.2.840.10040.4.3")) {
            name = "SHA/DSA";
        } else if (oid.equals("1.2.840.113549.1.5.3")) {
            name = "MD5/DES-CBC";
        } else {
            name = null;
        }
        return name;
    }

    /**
     * Returns null when the parameters are absent, NULL, or any type other than DsaParameters.
     */
    public DSAParams getDsaParams() {
        if (this.parameters != null && (this.parameters instanceof DsaParameters)) {
            return ((DsaParameters) this.parameters).getParameterSpec();
        }
        return null;
    }

    public ObjectIdentifier getAlgorithmId() {
        return this.algorithm;
    }

    public ASN1Type getParameters() {
        return this.parameters;
    }
}
