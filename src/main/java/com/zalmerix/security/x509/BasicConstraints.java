package com.zalmerix.security.x509;

import com.zalmerix.security.asn1.ASN1Boolean;
import com.zalmerix.security.asn1.ASN1Integer;
import com.zalmerix.security.asn1.ASN1Sequence;
import com.zalmerix.security.asn1.ASN1Visitor;
import com.zalmerix.security.asn1.Asn1Tags;
import com.zalmerix.security.asn1.Visitor;

import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateParsingException;

/**
 * Extension object for the BasicConstraints extension.
 *
 */
public class BasicConstraints extends ASN1Sequence
{
    /** Default constant for CA. */
    public static final boolean DEFAULT_CA = false;

    private ASN1Boolean caFlag;
    private ASN1Integer pathLength;

    /**
     * Public constructor.
     */
    public BasicConstraints()
    {
        // A new object is not a CA and has no path length, the same result as decoding an empty
        // sequence.
        caFlag = new ASN1Boolean(DEFAULT_CA);
        pathLength = null;
    }

    /**
     * Both fields are optional and are recognised only by their tag, so they must appear with the
     * boolean first and then the integer.
     */
    protected void readContent(Visitor d) throws CertificateParsingException
    {
        if(d.peekTag() == Asn1Tags.BOOLEAN_TAG)
        {
            /* 1. Ca flag is present, process it. */
            caFlag.decode(d);
        }
        else
        {
            /* 2. Not present, assign a default. */
            caFlag = new ASN1Boolean(DEFAULT_CA);
        }

        if(d.peekTag() == Asn1Tags.INTEGER_TAG)
        {
            /* 1. Path length present, process it. */
            pathLength = new ASN1Integer();
            pathLength.decode(d);
        }
    }

    protected void writeContent(ASN1Visitor e) throws CertificateEncodingException
    {
        // False is the default value, and DER leaves default values out of the encoding.
        if(caFlag.booleanValue() == true)
        {
            /* 1. Not needed if it is false. */
            caFlag.encode(e);
        }

        if(pathLength != null)
        {
            /* 1. Only needed it is not null. */
            pathLength.encode(e);
        }
    }

    /**
     * This method returns the path length constraint.
     *
     * @return The path length, or -1 if no path length is present.
     * @see #hasPathLength
     */
    public int getPathLength()
    {
        // The value -1 means no path length is present. An encoded 0 is a real constraint and is
        // different from absence.
        if(pathLength == null)
        {
            return -1;
        }
        else
        {
            return pathLength.getValue().intValue();
        }
    }

    /**
     * This method returns if the path length is used.  If so, the
     * path length can be retrieved.
     *
     * @return True if a path length is present, false otherwise.
     */
    public boolean hasPathLength()
    {
        return pathLength != null;
    }

    /**
     * This method returns true if this is a certificate for a CA.
     *
     * @return Returns true if this is a Certificate Authority, false
     *         otherwise.
     */
    public boolean isCa()
    {
        return caFlag.booleanValue();
    }
}
