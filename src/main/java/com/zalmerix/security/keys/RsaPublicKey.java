package com.zalmerix.security.keys;

import com.zalmerix.security.asn1.ASN1Integer;
import com.zalmerix.security.asn1.ASN1Sequence;
import com.zalmerix.security.asn1.ASN1Visitor;
import com.zalmerix.security.asn1.Visitor;

import java.math.BigInteger;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateParsingException;

/**
 * This class wraps up an RSA public key.
 */
public class RsaPublicKey extends ASN1Sequence {
    ASN1Integer modulus;
    ASN1Integer publicExponent;

    /**
     * Public constructor. Sets up the required state variables.
     */
    public RsaPublicKey() {
        // Starts with empty integers that readContent fills. The getters need a decode first.
        modulus = new ASN1Integer();
        publicExponent = new ASN1Integer();
    }

    /**
     * Public constructor. Sets up the required state variables.
     *
     * @param modulus The modulus math parameter of the public RSA key.
     * @param publicExponent The public exponent math parameter of the
     *        public key.
     */
    public RsaPublicKey(BigInteger modulus, BigInteger publicExponent) {
        this.modulus = new ASN1Integer(modulus);
        this.publicExponent = new ASN1Integer(publicExponent);
    }

    /**
     * This sequence holds only the modulus and then the public exponent, with no version field.
     * writeContent must keep the same order.
     */
    public void readContent(Visitor v) throws CertificateParsingException {
        modulus.decode(v);
        publicExponent.decode(v);


    }

    public void writeContent(ASN1Visitor v) throws CertificateEncodingException {
        modulus.encode(v);
        publicExponent.encode(v);
    }

    /**
     * This method returns the modulus used in the public RSA key.
     *
     * @return The public modulus.
     */
    public BigInteger getModulus() {
        return modulus.getValue();
    }

    /**
     * This method returns the public exponent used in the public RSA
     * key.
     *
     * @return The public exponent.
     */
    public BigInteger getPublicExponent() {
        return publicExponent.getValue();
    }
}
