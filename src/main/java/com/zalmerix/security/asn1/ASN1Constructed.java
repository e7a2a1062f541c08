package com.zalmerix.security.asn1;

import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateParsingException;

/** base of all constructed objects (e.g. content is sequence or set
* of ASN1Types)
*/

public abstract class ASN1Constructed extends ASN1Type {

  protected abstract void readContent(
    Visitor visitor) throws CertificateParsingException;

  protected abstract void writeContent(
    ASN1Visitor visitor) throws CertificateEncodingException;
}
