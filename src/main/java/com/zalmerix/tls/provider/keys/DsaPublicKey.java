/*
 * A DSA public key exposed through the JCA DSAPublicKey interface. It keeps the domain parameters
 * in params, inherited from DsaKeyBase, and the public value y. getEncoded wraps them as a
 * SubjectPublicKeyInfo: an AlgorithmIdentifier with the DSA OID and the parameters, plus y encoded
 * as an INTEGER.
 */
package com.zalmerix.tls.provider.keys;

import com.zalmerix.security.asn1.ASN1Integer;
import com.zalmerix.security.keys.DsaParameters;
import com.zalmerix.security.x509.AlgorithmIdentifier;
import com.zalmerix.security.x509.SubjectPublicKeyInfo;

import java.math.BigInteger;
import java.security.cert.CertificateParsingException;
import java.security.interfaces.DSAPublicKey;

public final class DsaPublicKey
    extends DsaKeyBase
    implements DSAPublicKey {

    /** holds public value */
    private BigInteger publicValue;

    /**
     * Builds the key from the DSA parameters p, q, g and the public value y.
     */
    public DsaPublicKey(BigInteger p, BigInteger q, BigInteger g,
                         BigInteger y) {

        // The parameters are stored in the inherited field, which getEncoded reads.
        this.params = new DsaParameters(p, q, g);
        this.publicValue = y;
    }

    public String getAlgorithm() {
        return "DSA";
    }

    /**
     * Returns the key as a SubjectPublicKeyInfo.
     */
    public byte[] getEncoded() {
        try {
            // Because params is non-null, the constructor keeps it as the parameters rather than
            // substituting NULL.
            AlgorithmIdentifier algId =
                new AlgorithmIdentifier("1.2.840.10040.4.1", params);
            // The key data is the already-encoded INTEGER holding y.
            return new SubjectPublicKeyInfo(algId,
                new ASN1Integer(publicValue).encode()).encode();
        } catch (CertificateParsingException e) {
            // Returns null when building the AlgorithmIdentifier or SubjectPublicKeyInfo throws
            // CertificateParsingException, so callers must handle a null encoding.
            return null;
        }
    }

    /**
     * Names the SubjectPublicKeyInfo form that getEncoded produces.
     */
    public String getFormat() {
        return "X.509";
    }

    public BigInteger getY() {
        return publicValue;
    }
}
