package com.zalmerix.security.pbe;

import com.zalmerix.locale.Resources;
import com.zalmerix.security.asn1.ASN1Integer;
import com.zalmerix.security.asn1.ASN1OctetString;
import com.zalmerix.security.asn1.ASN1Sequence;
import com.zalmerix.security.asn1.ASN1Visitor;
import com.zalmerix.security.asn1.Visitor;

import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateParsingException;

/**
 * The parameters used in the PKCS #5 Password-Based-Encryption (PBE)
 * encrypt/decrypt.
 */
public final class PbeParameters extends ASN1Sequence {
    private ASN1OctetString salt;
    private ASN1Integer iterations;

    /**
     * Public constructor.
     */
    public PbeParameters()
    {
        // An 8-byte salt is set up for decoding, but readContent still checks the length that was
        // actually decoded.
        salt = new ASN1OctetString(8);
        iterations = new ASN1Integer();
    }

    /**
     * Public constructor.
     *
     * @param salt The random salt used in the PBE key generation routine.
     * @param iterations The number of key derivation iterations.
     */
    public PbeParameters(byte[] salt, int iterations)
    {
        this.salt = new ASN1OctetString(salt);
        this.iterations = new ASN1Integer(iterations);
    }

    /**
     * The salt length is checked only after both fields are decoded, so a wrong length is reported
     * once the whole sequence has been read.
     */
    public void readContent(Visitor d) throws CertificateParsingException {
        salt.decode(d);
        iterations.decode(d);

        if(salt.getContentLength() != 8) {
            /* check that the salt is 8 bytes long */
            throw new CertificateParsingException(Resources.getMessage("221"));
        }
    }

    public void writeContent(ASN1Visitor e) throws CertificateEncodingException {
        // The salt length is checked before anything is written, so a bad salt produces no partial
        // output.
        if(salt.getContentLength() != 8) {
            /* the salt is required to be 8 bytes long */
            throw new CertificateEncodingException(Resources.getMessage("221"));
        }

        salt.encode(e);
        iterations.encode(e);
    }

    /**
     * This method returns the number of iterations used to derive the
     * key.
     *
     * @return The number of iterations used to derive the key.
     */
    public int getIterations()
    {
        // intValue keeps only the low 32 bits, so an encoded count beyond int range comes back
        // truncated.
        return iterations.getValue().intValue();
    }

    /**
     * This method returns the random salt used.
     *
     * @return The salt used in the encryption algorithm.
     */
    public byte[] getSalt()
    {
        return salt.getEncoded();
    }
}
