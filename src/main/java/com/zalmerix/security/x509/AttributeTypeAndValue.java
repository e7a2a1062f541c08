/*
 * Represents one name component: an attribute OID paired with a string value. The label-based
 * constructor picks both the OID and the string class from a label such as "CN". readContent
 * instead picks the string class from the next tag. getLabel maps the OID back to its short label,
 * which toString uses to render "label=value".
 */
package com.zalmerix.security.x509;

import com.zalmerix.locale.Resources;
import com.zalmerix.security.asn1.ASN1Sequence;
import com.zalmerix.security.asn1.ASN1String;
import com.zalmerix.security.asn1.ASN1Visitor;
import com.zalmerix.security.asn1.Asn1Tags;
import com.zalmerix.security.asn1.IA5String;
import com.zalmerix.security.asn1.ObjectIdentifier;
import com.zalmerix.security.asn1.Asn1PrintableString;
import com.zalmerix.security.asn1.Asn1T61String;
import com.zalmerix.security.asn1.UTF8String;
import com.zalmerix.security.asn1.Visitor;

import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateParsingException;

public class AttributeTypeAndValue extends ASN1Sequence {

    private ObjectIdentifier type;

    /**
     * Null after the default constructor until readContent fills it. getValueString, toString and
     * writeContent all dereference it, so they need a decoded or label-constructed instance.
     */
    private ASN1String value;

    public AttributeTypeAndValue() {
        this.type = new ObjectIdentifier();
        this.value = null;
    }

    public AttributeTypeAndValue(String attributeName, String attributeValue) {
        String oid;
        if ("C".equalsIgnoreCase(attributeName) || "COUNTRY".equalsIgnoreCase(attributeName)) {
            this.value = new Asn1PrintableString();
            oid = "2.5.4.6";
        } else if ("ST".equalsIgnoreCase(attributeName) || "STATE".equalsIgnoreCase(attributeName)) {
            oid = "2.5.4.8";
            this.value = new Asn1PrintableString();
        } else if ("L".equalsIgnoreCase(attributeName) || "LOCATION".equalsIgnoreCase(attributeName)) {
            oid = "2.5.4.7";
            this.value = new Asn1PrintableString();
        } else if ("O".equalsIgnoreCase(attributeName) || "ORGANIZATION".equalsIgnoreCase(attributeName)) {
            oid = "2.5.4.10";
            this.value = new Asn1T61String();
        } else if ("OU".equalsIgnoreCase(attributeName) || "ORGANIZATIONAL UNIT".equalsIgnoreCase(attributeName)) {
            oid = "2.5.4.11";
            this.value = new Asn1T61String();
        } else if ("CN".equalsIgnoreCase(attributeName) || "COMMON NAME".equalsIgnoreCase(attributeName)) {
            oid = "2.5.4.3";
            this.value = new Asn1T61String();
        } else if ("EMAIL".equalsIgnoreCase(attributeName)) {
            oid = "1.2.840.113549.1.9.1";
            this.value = new IA5String();
        } else {
            oid = null;
            this.value = new Asn1T61String();
        }
        // The value is set before the OID is built, and each branch above has already chosen the
        // string class.
        this.value.setString(attributeValue);
        this.type = new ObjectIdentifier(oid);
    }

    protected void readContent(Visitor input) throws CertificateParsingException {
        // The OID comes first in the encoded sequence, so it must be decoded before the value's
        // tag can be peeked.
        this.type.decode(input);
        // The string type is chosen from peekTag(): 19 gives PrintableString, 20 T61String, 22
        // IA5String, 12 UTF8String; anything else throws with the value appended.
        int tag = input.peekTag();
        if (tag == Asn1Tags.PRINTABLE_STRING_TAG) {
            this.value = new Asn1PrintableString();
        } else if (tag == Asn1Tags.T61_STRING_TAG) {
            this.value = new Asn1T61String();
        } else if (tag == Asn1Tags.IA5_STRING_TAG) {
            this.value = new IA5String();
        } else if (tag == Asn1Tags.UTF8_STRING_TAG) {
            this.value = new UTF8String();
        } else {
            throw new CertificateParsingException(new StringBuffer().append(Resources.getMessage("230")).append(tag).toString());
        }
        this.value.decode(input);
    }

    protected void writeContent(ASN1Visitor output) throws CertificateEncodingException {
        this.type.encode(output);
        this.value.encode(output);
    }

    public ObjectIdentifier getType() {
        return this.type;
    }

    /**
     * Reverses the constructor's mapping, but always in short form: a component built with
     * "COUNTRY" prints as "C=". Any other OID gives "?=".
     */
    public String getLabel() {
        String label;
        String oid = this.type.toString();
        if (oid.equals("2.5.4.6")) {
            label = "C=";
        } else if (oid.equals("2.5.4.8")) {
            label = "ST=";
        } else if (oid.equals("2.5.4.7")) {
            label = "L=";
        } else if (oid.equals("2.5.4.10")) {
            label = "O=";
        } else if (oid.equals("2.5.4.11")) {
            label = "OU=";
        } else if (oid.equals("2.5.4.3")) {
            label = "CN=";
        } else if (oid.equals("1.2.840.113549.1.9.1")) {
            label = "EMAIL=";
        } else {
            label = "?=";
        }
        return label;
    }

    public ASN1String getValue() {
        return this.value;
    }

    public String getValueString() {
        return this.value.getString();
    }

    public String toString() {
        return new StringBuffer().append(getLabel()).append(getValueString()).toString();
    }
}
