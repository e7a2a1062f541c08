package com.zalmerix.security.x509;

import com.zalmerix.security.asn1.ASN1Boolean;
import com.zalmerix.security.asn1.ASN1OctetString;
import com.zalmerix.security.asn1.ASN1Sequence;
import com.zalmerix.security.asn1.ASN1Visitor;
import com.zalmerix.security.asn1.ObjectIdentifier;
import com.zalmerix.security.asn1.Visitor;

import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateParsingException;

/**
 * An X.509 extension holds an object id, an optional critical flag, and the value wrapped in an
 * octet string.
 */
public class Extension extends ASN1Sequence
{
    /** Default constant for a critical extension. */
    public static final boolean DEFAULT_CRITICAL = false;

    private ObjectIdentifier objectId;
    private ASN1Boolean critical;
    private ASN1OctetString value;

    /**
     * Public constructor.
     */
    public Extension()
    {
        //[objectId] 1. Use default class.
        objectId = new ObjectIdentifier();
        //[critical] 2. Default is a false value.
        critical = new ASN1Boolean(DEFAULT_CRITICAL);
        //[value]    3. Used default class.
        value = new ASN1OctetString();
    }

    protected void readContent(Visitor d) throws CertificateParsingException
    {
        //[objectId] 1. process it.
        objectId.decode(d);

        // The flag is optional and is recognised only by its tag. When it is absent the field is
        // reset to false, so an object that is decoded again does not keep an earlier value.
        if(d.peekTag() == critical.getTag())
        {
            //[critical] 2. it is present, process it.
            critical.decode(d);
        }
        else
        {
            //              not present, assign default.
            critical = new ASN1Boolean(DEFAULT_CRITICAL);
        }

        //[value]    3. process it.
        value.decode(d);
    }

    protected void writeContent(ASN1Visitor e) throws CertificateEncodingException
    {
        objectId.encode(e);

        // False is the default value and is left out of the encoding.
        if(isCritical())
        {
            /* 1. Not needed if it is false. */
            critical.encode(e);
        }

        value.encode(e);
    }

    /**
     * This method returns the object id for this extension.
     *
     * @return The object id.
     */
    public ObjectIdentifier getObjectId()
    {
        return objectId;
    }

    /**
     * The ASN.1 definition of the Extension class says that the value
     * item is actually an OCTET STRING. Therefore, this method returns
     * a byte array representing the data contained within the OCTET
     * STRING, to be treated as opaque data.
     *
     * @return The value (as an opaque byte array) of the extension.
     */
    public byte[] getValue()
    {
        return value.getEncoded();
    }

    /**
     * This method returns the critical attribute which states whether
     * it is vital to process this attribute.
     *
     * @return True if the extension is critical, false otherwise.
     */
    public boolean isCritical()
    {
        return critical.booleanValue();
    }
}
