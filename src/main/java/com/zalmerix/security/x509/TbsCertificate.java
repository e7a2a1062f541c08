package com.zalmerix.security.x509;

import com.zalmerix.locale.Resources;
import com.zalmerix.security.asn1.ASN1Integer;
import com.zalmerix.security.asn1.ASN1Sequence;
import com.zalmerix.security.asn1.ASN1Visitor;
import com.zalmerix.security.asn1.Asn1Tags;
import com.zalmerix.security.asn1.BitString;
import com.zalmerix.security.asn1.Visitor;

import java.math.BigInteger;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateParsingException;

/**
 * Fields are read and written in a fixed order. The optional fields are recognised only by their
 * tags.
 */
public class TbsCertificate extends ASN1Sequence
{
    /**
     * Tag value used for the TLV for the version tag.
     */
    public static final byte VERSION_TAG = Asn1Tags.setHighBit((byte)0);
    /**
     * Tag value used for the TLV for the issuerUniqueID tag.
     */
    public static final byte ISSUER_UID_TAG = Asn1Tags.setTopBit((byte)1);
    /**
     * Tag value used for the TLV for the subjectUniqueID tag.
     */
    public static final byte SUBJECT_UID_TAG = Asn1Tags.setTopBit((byte)2);
    /**
     * Tag value used for the TLV for the extensions tag.
     */
    public static final byte EXTENSIONS_TAG = Asn1Tags.setHighBit((byte)3);

    private static final BigInteger ZERO = BigInteger.valueOf(0);
    private static final BigInteger ONE = BigInteger.valueOf(1);
    /**
     * An encoded version value of 2 means a version 3 certificate, the only version allowed to
     * carry extensions.
     */
    private static final BigInteger TWO = BigInteger.valueOf(2);

    private ASN1Integer version;
    private ASN1Integer serialNumber;
    private AlgorithmIdentifier signatureAlgorithm;
    private DistinguishedName issuer;
    private Validity validity;
    private DistinguishedName subject;
    private SubjectPublicKeyInfo subjectPublicKeyInfo;
    private BitString issuerUniqueId = null;
    private BitString subjectUniqueId = null;
    private Extensions extensions = null;

    /**
     * Public constructor.
     */
    public TbsCertificate() {
        //[version] 1. Zero is used as the default version.
        version = new ASN1Integer(ASN1Integer.ZERO_VALUE);
        // The version is wrapped in an explicit tag, so readContent can recognise it by
        // VERSION_TAG before the serial number.
        version.setExplicitTag(VERSION_TAG);

        //[serialNumber] 2. A new default value should be used here.
        serialNumber = new ASN1Integer();

        //[signature] 3. Default class should be used here.
        signatureAlgorithm = new AlgorithmIdentifier();

        //[issuer] 4. Default class should be used here.
        issuer = new DistinguishedName();

        //[validity] 5. Default class should be used here.
        validity = new Validity();

        //[subject] 6. Default class should be used here.
        subject = new DistinguishedName();

        //[subjectPublicKeyInfo] 7. Default class should be used here.
        subjectPublicKeyInfo = new SubjectPublicKeyInfo();
    }

    protected void readContent(Visitor d) throws CertificateParsingException {
        // The version is optional. When it is absent it is reset to 0 with its explicit tag, so an
        // object that is decoded again does not keep an earlier version.
        if(d.peekTag() == VERSION_TAG) {
            //[version] 1. Process versions if present.
            //             Default value is given otherwise.
            version.decode(d);
        }
        else {
            //             Assign a default value.
            version = new ASN1Integer(ASN1Integer.ZERO_VALUE);
            version.setExplicitTag(VERSION_TAG);
        }

        //[serialNumber] 2. Process serial number.
        serialNumber.decode(d);

        //[signature] 3. Process signature algorithm.
        signatureAlgorithm.decode(d);

        //[issuer] 4. Process issuer name.
        issuer.decode(d);

        //[validity] 5. Process validity.
        validity.decode(d);

        //[subject] 6. Process subject name.
        subject.decode(d);

        //[subjectPublicKeyInfo] 7. Process subject public key info.
        subjectPublicKeyInfo.decode(d);

        //[issuerUniqueID] 8. Process issuer unique ID if present.
        if(d.peekTag() == ISSUER_UID_TAG) {
            /* 1. Assign a default. */
            issuerUniqueId = new BitString();

            /* 2. Process the issuer unique ID. */
            issuerUniqueId.setTag(ISSUER_UID_TAG);
            // The tag is set before decode so the field is read under ISSUER_UID_TAG.
            issuerUniqueId.decode(d);
        }

        //[subjectUniqueID] 9. Process subject unique ID if present.
        if(d.peekTag() == SUBJECT_UID_TAG)
        {
            /* 1. Assign a default. */
            subjectUniqueId = new BitString();

            /* 2. Process the subject unique ID. */
            subjectUniqueId.setTag(SUBJECT_UID_TAG);
            // The tag is set before decode so the field is read under SUBJECT_UID_TAG.
            subjectUniqueId.decode(d);
        }

        //[extensions] 10. Process extensions if present.
        if(d.peekTag() == EXTENSIONS_TAG)
        {
            /*
             * 1. Extensions require a version 3 certificate, whose
             *    encoded version value is 2.
             */
            if(!version.getValue().equals(TWO))
            {
                // Extensions with any version other than 2 are rejected before they are read.
                throw new CertificateParsingException(
                    Resources.getMessage("233"));
            }

            /* 2. Assign a default. */
            extensions = new Extensions();

            /* 3. Process the extensions. */
            extensions.setExplicitTag(EXTENSIONS_TAG);
            extensions.decode(d);
        }
    }

    protected void writeContent(ASN1Visitor e) throws CertificateEncodingException
    {
        // Version 0 is the default and is left out, which matches readContent treating a missing
        // version as 0.
        if(!version.getValue().equals(ASN1Integer.ZERO_VALUE)) {
            version.encode(e);
        }

        serialNumber.encode(e);
        signatureAlgorithm.encode(e);
        issuer.encode(e);
        validity.encode(e);
        subject.encode(e);
        subjectPublicKeyInfo.encode(e);

        if(issuerUniqueId != null) {
            // The tag is applied again before every encode, so the output always carries the
            // context tag.
            issuerUniqueId.setTag(ISSUER_UID_TAG);
            issuerUniqueId.encode(e);
        }

        if(subjectUniqueId != null) {
            subjectUniqueId.setTag(SUBJECT_UID_TAG);
            subjectUniqueId.encode(e);
        }

        // An empty extensions list is left out entirely, and then the version need not be 2.
        if((extensions != null) && (extensions.size() > 0)) {
            /* 1. Extensions can only be encoded for cert v3. */
            if(!version.getValue().equals(TWO)) {
                 // Earlier fields have already been written to e when this exception is thrown.
                 throw new CertificateEncodingException(
                     Resources.getMessage("233"));
            }

            extensions.setExplicitTag(EXTENSIONS_TAG);
            extensions.encode(e);
        }
    }

    /**
     * This method returns any extensions that are present in this
     * certificate object.
     *
     * @return Certificate extensions, or null if no extensions are
     *         present.
     */
    public Extensions getExtensions()
    {
        return extensions;
    }

    /**
     * This method returns the issuer distinguished name.
     *
     * @return The issuer DistinguishedName.
     */
    public DistinguishedName getIssuer()
    {
        return issuer;
    }

    /**
     * This method returns the subject public key.
     *
     * @return The subject's public key.
     */
    public SubjectPublicKeyInfo getSubjectPublicKeyInfo()
    {
        return subjectPublicKeyInfo;
    }

    /**
     * This method returns the certificate serial number.
     *
     * @return The certificate serial number.
     */
    public BigInteger getSerialNumber()
    {
        return serialNumber.getValue();
    }

    /**
     * This method returns the certificate validity info.
     *
     * @return The certificate validity info.
     */
    public Validity getValidity()
    {
        return validity;
    }

    /**
     * This method returns the subject name.
     *
     * @return The subject name.
     */
    public DistinguishedName getSubject()
    {
        return subject;
    }

    /**
     * This method returns the signature algorithm.
     *
     * @return The signature algorithm.
     */
    public AlgorithmIdentifier getSignatureAlgorithm()
    {
        return signatureAlgorithm;
    }

    /**
     * This method returns the version of the certificate.
     *
     * @return The version of the certificate.
     */
    public int getVersion()
    {
        // This returns the encoded value, not the version number; for example, it returns 2 for a
        // version 3 certificate.
        return version.getValue().intValue();
    }
}
