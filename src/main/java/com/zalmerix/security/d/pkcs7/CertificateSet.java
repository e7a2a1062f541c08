/*
 * Tagged collection whose elements are built from a CertificateHolder prototype.
 */
package com.zalmerix.security.d.pkcs7;

import com.zalmerix.security.asn1.ASN1Tagged;

public class
CertificateSet
  extends ASN1Tagged
{
  public
  CertificateSet()
  {
    super(new CertificateHolder());
  }
}
