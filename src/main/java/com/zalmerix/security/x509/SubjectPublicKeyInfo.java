/*
 * Holds a SubjectPublicKeyInfo: an AlgorithmIdentifier followed by a BIT STRING of key bytes, read
 * and written in that order. getKeyBytes hands out the BIT STRING contents for algorithm-specific
 * decoding. getDsaPublicKeySpec instead decodes those contents as an INTEGER and pairs it with the
 * DSA parameters carried by the algorithm identifier.
 */
package com.zalmerix.security.x509;

import com.zalmerix.security.asn1.ASN1Integer;
import com.zalmerix.security.asn1.ASN1Sequence;
import com.zalmerix.security.asn1.ASN1Visitor;
import com.zalmerix.security.asn1.BitString;
import com.zalmerix.security.asn1.DERDecoder;
import com.zalmerix.security.asn1.Visitor;
import com.zalmerix.security.keys.DsaParameters;

import java.math.BigInteger;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateParsingException;
import java.security.spec.DSAPublicKeySpec;

public class SubjectPublicKeyInfo extends ASN1Sequence {

    AlgorithmIdentifier algorithm;

    BitString keyBits;

    /**
     * Empty parts for decode to fill.
     */
    public SubjectPublicKeyInfo() {
        this.algorithm = new AlgorithmIdentifier();
        this.keyBits = new BitString();
    }

    public SubjectPublicKeyInfo(AlgorithmIdentifier algorithm, byte[] keyBytes) {
        // The algorithm identifier is stored as given, so later changes to that object show up in
        // this key info.
        this.algorithm = algorithm;
        this.keyBits = new BitString(keyBytes);
    }

    public void readContent(Visitor input) throws CertificateParsingException {
        this.algorithm.decode(input);
        this.keyBits.decode(input);
    }

    public void writeContent(ASN1Visitor output) throws CertificateEncodingException {
        this.algorithm.encode(output);
        this.keyBits.encode(output);
    }

    public AlgorithmIdentifier getAlgorithm() {
        return this.algorithm;
    }

    /**
     * Returns null instead of throwing when the key bits cannot be parsed as an INTEGER.
     */
    public DSAPublicKeySpec getDsaPublicKeySpec() {
        DSAPublicKeySpec keySpec = null;
        try {
            DsaParameters params = (DsaParameters) this.algorithm.getParameters();
            DERDecoder decoder = new DERDecoder(this.keyBits.getEncoded());
            ASN1Integer publicValue = new ASN1Integer();
            publicValue.decode(decoder);
            // The DSA public value comes from the key bits, while p, q and g come from the
            // algorithm parameters.
            keySpec = new DSAPublicKeySpec(new BigInteger(publicValue.getEncoded()), params.getP(), params.getQ(), params.getG());
        } catch (CertificateParsingException e) {
            // malformed key data: no spec is returned
        }
        return keySpec;
    }

    public byte[] getKeyBytes() {
        return this.keyBits.getEncoded();
    }
}
