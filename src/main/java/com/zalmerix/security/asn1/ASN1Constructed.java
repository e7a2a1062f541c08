package com.zalmerix.security.asn1;

import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateParsingException;

/** base of all constructed objects (e.g. content is sequence or set
* of ASN1Types)
* An ASN.1 constructed element that reads and writes its content
* directly, without passing itself to the visitor.
*/

public abstract class ASN1Constructed extends ASN1Type {

  /**
   * For a definite length the visitor passed here is bounded to this element's content, so reading
   * until isAtEnd() stops at the element's end.
   */
  protected abstract void readContent(
    Visitor visitor) throws CertificateParsingException;

  /**
   * Subclasses write each child through the same visitor, one after another, in the order they are
   * held.
   */
  protected abstract void writeContent(
    ASN1Visitor visitor) throws CertificateEncodingException;

    /**
     * Decode this element from the decoder.
     * @param input the decoder.
     * @throws CertificateParsingException if this element cannot be decoded.
     */
    public void decode (Visitor input) throws CertificateParsingException
    {
        // No tag or length is read for this element; its content is read straight from the
        // surrounding stream.
        readContent (input);
    }

    /**
     * Encode this element into the encoder.
     * @param output the encoder.
     */
    public void encode (ASN1Visitor output)
        throws CertificateEncodingException
    {
        // Likewise no header is written, so the children appear inline in the enclosing element.
        writeContent (output);
    }
}
