package com.zalmerix.security.asn1;

/** base of all primitive objects (e.g. content is not interpreted
* as a sequence or set of ASN1Types)
*/

public abstract class ASN1Primitive extends ASN1Type {

  /**
   * Receives the raw content octets that follow the tag and length.
   */
  abstract void setContent(
    byte[] content);

  /**
   * Returns the content octets only, with no tag or length.
   */
  public abstract byte[] getEncoded();
}
