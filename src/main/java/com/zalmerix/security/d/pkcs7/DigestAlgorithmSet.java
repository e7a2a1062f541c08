/*
 * Tagged collection of AlgorithmIdentifier elements; SignedData reads its digest algorithms into
 * it.
 */
package com.zalmerix.security.d.pkcs7;

import com.zalmerix.security.asn1.ASN1Tagged;
import com.zalmerix.security.x509.AlgorithmIdentifier;

public class
DigestAlgorithmSet
  extends ASN1Tagged
{
  public
  DigestAlgorithmSet()
  {
    super(new AlgorithmIdentifier());
  }
}
