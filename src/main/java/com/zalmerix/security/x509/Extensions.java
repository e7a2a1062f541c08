package com.zalmerix.security.x509;

import com.zalmerix.security.asn1.ASN1SequenceOf;
import com.zalmerix.security.asn1.ASN1Type;

import java.security.cert.CertificateParsingException;
import java.util.Vector;

/**
 * A convenience class added here to ease getting the extensions.
 */
public class Extensions extends ASN1SequenceOf
{
    /**
     * Public constructor.
     */
    public Extensions() {
        super(new Extension());
    }

    /**
     * This method returns the basic constraints extension.
     *
     * @return The basic constraints extension, or null if it is not
     *         present.
     */
    public BasicConstraints getBasicConstraints()
        throws CertificateParsingException
    {
        String oid = "2.5.29.19";
        /* 1. Try and find the basic constraints extension. */
        Extension e = getExtension(oid);

        if(e == null) {
            return null;
        }
        else {
            /* 2. Create the object and return it. */
            BasicConstraints constraints = new BasicConstraints();
            // The extension value holds a nested encoding, which is decoded here into a new
            // object. A bad encoding surfaces as CertificateParsingException.
            constraints.decode(e.getValue());

            return constraints;
        }
    }

    /**
     * This method returns a Vector of the ObjectIdentifiers that are
     * listed as critical.
     *
     * @return A list (as a Vector of ObjectIdentifiers) of the
     *         extensions that must be understood.
     */
    public Vector getCriticalExtensions() {
        // Every element is cast to Extension here, while getExtension skips elements of any other
        // type.
        Vector v = new Vector();

        for(int i=0; i < size(); i++) {
            /* 1. Get the extension. */
            Extension e = (Extension)get(i);

            /* 2. See if it is critical. */
            if(e.isCritical()) {
                /* 3. Add the ObjectIdentifier to the list. */
                v.addElement(e.getObjectId());
            }
        }
        return v;
    }

    /**
     * This method returns the extended key usage extension.
     *
     * @return The extended key usage extension.
     */
    public StringList getExtendedKeyUsage()
        throws CertificateParsingException
    {
        String oid = "2.5.29.37";

        /* 1. Try and find the extended key usage extension. */
        Extension e = getExtension(oid);

        if(e == null) {
            return null;
        }
        else {
            /* 2. Create the object and return it. */
            StringList strings = new StringList();
            // The value is decoded as a sequence of object identifiers. Use getStrings on the
            // result for their string forms.
            strings.decode(e.getValue());

            return strings;
        }
    }

    /**
     * This method returns an extension based on the type asked for.
     * The oid parameter represents the object identifier of the
     * extension that is to be found.
     *
     * @param oid The object identifier of the desired extension.
     * @return A reference to the Extension object found, or null if
     *         not found.
     */
    public Extension getExtension(String oid) {
        /* 1. Search the list of extensions for the one requested. */
        if(oid == null) {
            // A null oid returns null instead of throwing.
            return null;
        }
        // This is a linear search that compares the string form of each object id, so with
        // duplicate ids the first match wins.
        for(int i=0; i < size(); i++) {
            ASN1Type o = get(i);
            if((o != null) && (o instanceof Extension)) {
                Extension e = (Extension)o;
                /* 2. Test the id to see if this is the Extension. */
                if(oid.equals(e.getObjectId().toString())) {
                   /* 3. Found it so return it. */
                    return e;
                }
            }
        }
        /* 4. Looped and did not find it so just return null. */
        return null;
    }

    /**
     * This method returns the key usage extension.
     *
     * @return The key usage extension if it is present, or null if it
     *         is not present.
     */
    public KeyUsage getKeyUsage() throws CertificateParsingException {
        String oid = "2.5.29.15";

        /* 1. Try and find the key usage extension. */
        Extension e = getExtension(oid);

        if(e == null)
        {
            return null;
        }
        else
        {
            /* 2. Create the object and return it. */
            KeyUsage usage = new KeyUsage();
            // The value is decoded as a bit string. Read the flags with getBits.
            usage.decode(e.getValue());

            return usage;
        }
    }

    /**
     * This method returns a list of all non-critical extensions.
     *
     * @return A list of all non-critical (optional to process)
     *         extensions.
     */
    public Vector getNonCriticalExtensions() {
        // Together with getCriticalExtensions, this list covers every element exactly once.
        Vector v = new Vector();

        for(int i=0; i < size(); i++) {
            /* 1. Get the extension. */
            Extension e = (Extension)get(i);

            /* 2. See if it is critical. */
            if(e.isCritical() == false) {
                /* 3. Add the ObjectIdentifier to the list. */
                v.addElement(e.getObjectId());
            }
        }
        return v;
    }
}
