/*
 * Parses and writes a certificate as a sequence of three parts: the to-be-signed part, the
 * signature algorithm and the signature bits. While decoding, the visitor's byte collection
 * captures the exact encoding of the to-be-signed part. getTbsBytes exposes these bytes, and
 * writeContent re-emits them instead of re-encoding the parsed TbsCertificate. The other accessors
 * delegate to the parsed parts.
 */
package com.zalmerix.security.x509;

import com.zalmerix.locale.Resources;
import com.zalmerix.security.asn1.ASN1Sequence;
import com.zalmerix.security.asn1.BitString;
import com.zalmerix.security.asn1.Visitor;
import com.zalmerix.security.asn1.ASN1Visitor;

import java.math.BigInteger;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateParsingException;

public class Certificate2 extends ASN1Sequence {

    /**
     * The three parts are created up front so that readContent decodes into them in their encoded
     * order.
     */
    private TbsCertificate tbsCertificate = new TbsCertificate();

    private AlgorithmIdentifier signatureAlgorithm = new AlgorithmIdentifier();

    private BitString signature = new BitString();

    /**
     * Stays null until readContent runs. While it is null, writeContent encodes tbsCertificate
     * instead.
     */
    private byte[] tbsBytes = null;

    protected void readContent(Visitor input) throws CertificateParsingException {
        // Stopping and then starting begins a fresh capture, so the bytes that getBytes returns
        // cover what is read from here through the to-be-signed part.
        input.stopCollecting();
        input.startCollecting();
        this.tbsCertificate.decode(input);
        // raw to-be-signed bytes, written back verbatim when encoding
        this.tbsBytes = input.getBytes();
        // Stops the capture so the later fields are not added to the saved bytes.
        input.stopCollecting();
        this.signatureAlgorithm.decode(input);
        this.signature.decode(input);
    }

    protected void writeContent(ASN1Visitor output) throws CertificateEncodingException {
        // After a parse, the original to-be-signed bytes are written unchanged, so re-encoding
        // reproduces them exactly instead of depending on TbsCertificate's encoder.
        if (this.tbsBytes != null) {
            output.writeRaw(this.tbsBytes, 0, this.tbsBytes.length);
        } else {
            this.tbsCertificate.encode(output);
        }
        this.signatureAlgorithm.encode(output);
        this.signature.encode(output);
    }

    public int getVersion() {
        return this.tbsCertificate.getVersion();
    }

    public DistinguishedName getIssuer() {
        return this.tbsCertificate.getIssuer();
    }

    public SubjectPublicKeyInfo getSubjectPublicKey() {
        return this.tbsCertificate.getSubjectPublicKeyInfo();
    }

    public BigInteger getSerialNumber() {
        return this.tbsCertificate.getSerialNumber();
    }

    public String getSignatureAlgorithmOid() {
        return this.signatureAlgorithm.getAlgorithmId().toString();
    }

    public String getSignatureAlgorithmName() {
        return this.signatureAlgorithm.getAlgorithmName();
    }

    public AlgorithmIdentifier getSignatureAlgorithm() {
        return this.signatureAlgorithm;
    }

    public byte[] getSignatureValue() {
        return this.signature.getEncoded();
    }

    public byte[] getTbsBytes() {
        return this.tbsBytes;
    }

    public DistinguishedName getSubject() {
        return this.tbsCertificate.getSubject();
    }

    public TbsCertificate getTbsCertificate() {
        return this.tbsCertificate;
    }

    public Validity getValidity() {
        return this.tbsCertificate.getValidity();
    }

    /**
     * The stored version field is zero-based, so a stored 2 is reported as 3.
     */
    public int getVersionNumber() {
        return this.tbsCertificate.getVersion() + 1;
    }

    /**
     * Builds one line per field, each a localized label followed by its value. It needs the
     * issuer, subject and validity to be decoded. An unrecognised signature OID gives a null name,
     * which StringBuffer appends as "null".
     */
    public String toString() {
        StringBuffer stringBuffer = new StringBuffer();
        String serialNumber = getSerialNumber().toString();
        String issuer = getIssuer().toString();
        String subject = getSubject().toString();
        String notBefore = getValidity().getNotBefore().getTime().toString();
        String notAfter = getValidity().getNotAfter().getTime().toString();
        String signatureAlgorithmName = getSignatureAlgorithmName();
        stringBuffer.append(new StringBuffer().append(Resources.getMessage("177")).append(" ").append(serialNumber).append("\n").toString());
        stringBuffer.append(new StringBuffer().append(Resources.getMessage("178")).append(issuer).append("\n").toString());
        stringBuffer.append(new StringBuffer().append(Resources.getMessage("179")).append(subject).append("\n").toString());
        stringBuffer.append(new StringBuffer().append(Resources.getMessage("180")).append(notBefore).append("\n").toString());
        stringBuffer.append(new StringBuffer().append(Resources.getMessage("181")).append(notAfter).append("\n").toString());
        stringBuffer.append(new StringBuffer().append(Resources.getMessage("182")).append(signatureAlgorithmName).append("\n").toString());
        return stringBuffer.toString();
    }
}
