package com.zalmerix.security.keyinfo;

import com.zalmerix.security.asn1.ASN1Integer;
import com.zalmerix.security.asn1.ASN1OctetString;
import com.zalmerix.security.asn1.ASN1Sequence;
import com.zalmerix.security.asn1.ASN1Visitor;
import com.zalmerix.security.asn1.DERDecoder;
import com.zalmerix.security.asn1.Visitor;
import com.zalmerix.security.keys.DsaParameters;
import com.zalmerix.security.x509.AlgorithmIdentifier;

import java.math.BigInteger;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateParsingException;
import java.security.interfaces.DSAParams;
import java.security.spec.DSAPrivateKeySpec;

/**
 * A PKCS8 encoded DSA private key: a version, the DSA algorithm
 * identifier with its parameters and the octets of the INTEGER x.
 */
public class DsaPrivateKeyInfo extends ASN1Sequence {
    /**
     * Defaults to zero, so a key built from params and x encodes version 0.
     */
    ASN1Integer version = new ASN1Integer(ASN1Integer.ZERO_VALUE);
    AlgorithmIdentifier algorithm = new AlgorithmIdentifier();
    ASN1OctetString privateKey = new ASN1OctetString();

    /**
     * Public constructor.
     */
    public DsaPrivateKeyInfo() {
    }

    /**
     * Public constructor.
     *
     * @param params The DSA parameters.
     * @param x The DSA private value.
     */
    public DsaPrivateKeyInfo(DSAParams params, BigInteger x) {
        try {
            algorithm = new AlgorithmIdentifier("1.2.840.10040.4.1", new DsaParameters(params));
        } catch (CertificateParsingException e) {
            // not thrown for a constant OID
        }
        // x is DER-encoded as an INTEGER first and then wrapped in the OCTET STRING; toKeySpec()
        // decodes it back the same way.
        privateKey = new ASN1OctetString(new ASN1Integer(x).encode());
    }

    protected void readContent(Visitor d) throws CertificateParsingException {
        // The fields are read in encoding order; changing the order breaks decoding.
        version.decode(d);
        algorithm.decode(d);
        privateKey.decode(d);
    }

    protected void writeContent(ASN1Visitor e) throws CertificateEncodingException {
        version.encode(e);
        algorithm.encode(e);
        privateKey.encode(e);
    }

    /**
     * This method returns the DSA private key spec.
     *
     * @return The DSA private key spec.
     * @throws CertificateParsingException if the key or the parameters
     * cannot be read.
     */
    public DSAPrivateKeySpec toKeySpec() throws CertificateParsingException {
        DSAParams params = algorithm.getDsaParams();
        // Without DSA parameters no spec can be built, so the algorithm id is reported instead.
        if (params == null) {
            throw new CertificateParsingException(algorithm.getAlgorithmId().toString());
        }
        ASN1Integer x = new ASN1Integer();
        x.decode(new DERDecoder(privateKey.getEncoded()));
        return new DSAPrivateKeySpec(x.getValue(), params.getP(), params.getQ(), params.getG());
    }
}
