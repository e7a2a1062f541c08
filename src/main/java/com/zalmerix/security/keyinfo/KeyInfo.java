package com.zalmerix.security.keyinfo;

import com.zalmerix.security.asn1.ASN1Integer;
import com.zalmerix.security.asn1.ASN1OctetString;
import com.zalmerix.security.asn1.ASN1Sequence;
import com.zalmerix.security.asn1.ASN1Visitor;
import com.zalmerix.security.asn1.TlvReader;
import com.zalmerix.security.asn1.Visitor;

import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateParsingException;

/**
 * A SEC1 EC private key: a version, the private key octets and the
 * optional curve parameters [0] and public key [1], which are skipped.
 */
public class KeyInfo extends ASN1Sequence {
    ASN1Integer version = new ASN1Integer();
    ASN1OctetString privateKey = new ASN1OctetString();

    protected void readContent(Visitor d) throws CertificateParsingException {
        version.decode(d);
        privateKey.decode(d);
        // The optional [0] and [1] fields are consumed and discarded, so re-encoding writes only
        // the version and the key octets.
        while (!d.isAtEnd()) {
            new TlvReader(d).readTlv();
        }
    }

    protected void writeContent(ASN1Visitor e) throws CertificateEncodingException {
        version.encode(e);
        privateKey.encode(e);
    }

    /**
     * This method returns the private key octets.
     *
     * @return The private key value.
     */
    public byte[] getKeyData() {
        // These are the OCTET STRING contents, not an INTEGER encoding.
        return privateKey.getEncoded();
    }
}
