/*
 * Tagged collection with a null prototype; SignedData decodes its last field here.
 */
package com.zalmerix.security.d.pkcs7;

import com.zalmerix.security.asn1.ASN1Tagged;

public class
SignerInfoSet
  extends ASN1Tagged
{
  public
  SignerInfoSet()
  {
    super(null);
  }
}
