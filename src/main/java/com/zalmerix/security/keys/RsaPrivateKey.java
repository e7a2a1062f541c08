package com.zalmerix.security.keys;

import com.zalmerix.locale.Resources;
import com.zalmerix.security.asn1.ASN1Integer;
import com.zalmerix.security.asn1.ASN1Sequence;
import com.zalmerix.security.asn1.ASN1Visitor;
import com.zalmerix.security.asn1.Visitor;

import java.math.BigInteger;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateParsingException;
import java.security.spec.RSAPrivateCrtKeySpec;

/**
 * This class wraps up an RSA private CRT key.
 */
public class RsaPrivateKey extends ASN1Sequence {
    /**
     * The version starts at zero and is never set by the constructors. readContent rejects any
     * other value.
     */
    ASN1Integer version = new ASN1Integer(ASN1Integer.ZERO_VALUE);
    ASN1Integer modulus;
    ASN1Integer publicExponent;
    ASN1Integer privateExponent;
    ASN1Integer prime1;
    ASN1Integer prime2;
    ASN1Integer exponent1;
    ASN1Integer exponent2;
    ASN1Integer coefficient;

    /**
     * Public constructor.
     */
    public RsaPrivateKey() {
        // Starts with empty integers that readContent fills. The getters and getKeySpec need a
        // decode first.
        modulus = new ASN1Integer();
        publicExponent = new ASN1Integer();
        privateExponent = new ASN1Integer();
        prime1 = new ASN1Integer();
        prime2 = new ASN1Integer();
        exponent1 = new ASN1Integer();
        exponent2 = new ASN1Integer();
        coefficient = new ASN1Integer();
    }

    /**
     * Public constructor.
     *
     * @param modulus The RSA modulus.
     * @param publicExponent The RSA public exponent.
     * @param privateExponent The RSA private exponent.
     * @param prime1 The RSA prime number P.
     * @param prime2 The RSA prime number Q.
     * @param exponent1 The RSA prime exponent P.
     * @param exponent2 The RSA prime exponent Q.
     * @param coefficient The RSA coefficient.
     */
    public RsaPrivateKey(BigInteger modulus, BigInteger publicExponent,
                         BigInteger privateExponent, BigInteger prime1,
                         BigInteger prime2, BigInteger exponent1,
                         BigInteger exponent2, BigInteger coefficient)
    {
        this.modulus = new ASN1Integer(modulus);
        this.publicExponent = new ASN1Integer(publicExponent);
        this.privateExponent = new ASN1Integer(privateExponent);
        this.prime1 = new ASN1Integer(prime1);
        this.prime2 = new ASN1Integer(prime2);
        this.exponent1 = new ASN1Integer(exponent1);
        this.exponent2 = new ASN1Integer(exponent2);
        this.coefficient = new ASN1Integer(coefficient);
    }

    /**
     * The fields are read in the fixed order version, modulus, public exponent, private exponent,
     * prime1, prime2, exponent1, exponent2, coefficient. writeContent uses the same order.
     */
    public void readContent(Visitor v) throws CertificateParsingException {
        version.decode(v);
        modulus.decode(v);
        publicExponent.decode(v);
        privateExponent.decode(v);
        prime1.decode(v);
        prime2.decode(v);
        exponent1.decode(v);
        exponent2.decode(v);
        coefficient.decode(v);

        // The version is checked only after all nine fields are read, so a sequence that is broken
        // in structure fails during decoding before this check runs.
        if(!version.getValue().equals(ASN1Integer.ZERO_VALUE)) {
            throw new CertificateParsingException(Resources.getMessage("218"));
        }
    }

    public void writeContent(ASN1Visitor v) throws CertificateEncodingException {
        // The version is written first, as zero unless a decode has changed it.
        version.encode(v);
        modulus.encode(v);
        publicExponent.encode(v);
        privateExponent.encode(v);
        prime1.encode(v);
        prime2.encode(v);
        exponent1.encode(v);
        exponent2.encode(v);
        coefficient.encode(v);
    }

    /**
     * This method returns the RSA coefficient.
     *
     * @return The RSA coefficient.
     */
    public BigInteger getCoefficient() {
        return coefficient.getValue();
    }

    /**
     * This method returns an RSA Private CRT key spec.
     *
     * @return The RSA Private CRT key spec.
     */
    public RSAPrivateCrtKeySpec getKeySpec() {
        // The arguments must follow the RSAPrivateCrtKeySpec order: modulus, public exponent,
        // private exponent, primeP, primeQ, primeExponentP, primeExponentQ, crtCoefficient.
        return new RSAPrivateCrtKeySpec(getModulus(),
            getPublicExponent(), getPrivateExponent(), getPrime1(),
            getPrime2(), getExponent1(), getExponent2(), getCoefficient());
    }

    /**
     * This method returns the RSA modulus.
     *
     * @return The modulus.
     */
    public BigInteger getModulus() {
        return modulus.getValue();
    }

    /**
     * This method returns the RSA exponent1 value.
     *
     * @return The exponent1.
     */
    public BigInteger getExponent1() {
        return exponent1.getValue();
    }

    /**
     * This method returns the RSA exponent2 value.
     *
     * @return The exponent2.
     */
    public BigInteger getExponent2() {
        return exponent2.getValue();
    }

    /**
     * This method returns the RSA prime1 value.
     *
     * @return The prime1 value.
     */
    public BigInteger getPrime1() {
        return prime1.getValue();
    }

    /**
     * This method returns the RSA prime2 value.
     *
     * @return The prime2 value.
     */
    public BigInteger getPrime2() {
        return prime2.getValue();
    }

    /**
     * This method returns the RSA private exponent.
     *
     * @return The private exponent.
     */
    public BigInteger getPrivateExponent() {
        return privateExponent.getValue();
    }

    /**
     * This method returns the RSA public exponent.
     *
     * @return The public exponent.
     */
    public BigInteger getPublicExponent() {
        return publicExponent.getValue();
    }
}
