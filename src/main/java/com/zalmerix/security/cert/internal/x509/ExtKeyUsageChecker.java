package com.zalmerix.security.cert.internal.x509;

import com.zalmerix.security.x509.StringList;
import com.zalmerix.security.x509.Extensions;
import com.zalmerix.tls.provider.MessageDigest;

import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Vector;

/**
 * Grants a server gated crypto purpose to a chain only when the leaf lists a matching extended key
 * usage and the root key matches a known fingerprint.
 */
public final
class
ExtKeyUsageChecker
{

  /**
   * No encoded extended key usage detected.
   */
  public static final int NONE = 0;

  /**
   * Indicates the Microsoft server gated crypto intended purpose.
   */
  public static final int MS_SERVER_GATED_CRYPTO = 1;

  /**
   * Indicates the Netscape server gated crypto intended purpose.
   */
  public static final int NETSCAPE_SERVER_GATED_CRYPTO = 2;



  private X509Certificate[] chain;

  private static final byte[] sha1FingerprintA =
  {
    0, -40, 90, 76, 37, -63, 34, -27, -117, 49, -17, 109, -70, -13, -52, 95,
    41, -15, 13, 97
  };

  private static final byte[] sha1FingerprintB =
  {
    122, -96, 78, -81, -4, 123, -11, -7, -63, -70, -10, 127, 102, 121, 52, -78,
    -92, 43, -70, -111
  };

  public
  ExtKeyUsageChecker(X509Certificate[] chain)
  {
    this.chain = chain;
  }

  public int
  checkServerGatedCrypto()
  {

    int intendedPurpose = NONE;
    // Assumes a non-empty chain whose elements are all X509CertImpl; an empty array fails here
    // before any check runs.
    int chainLength = chain.length;

    // Check the extended key usage
    Extensions ext = ((X509CertImpl)chain[0]).getExtensions();

    // No extensions, so no intended purpose
    if (ext == null)
      return NONE;

    StringList eku = null;

    try
    {
      eku = ext.getExtendedKeyUsage();
    }
    catch (CertificateParsingException ex)
    {
      // Ignore, eku will be null
    }

    if (eku == null)
      return NONE;

    Vector oids = eku.getStrings();
    // A Microsoft match ends the scan at once and outranks a Netscape match, whatever their order;
    // a Netscape match keeps scanning in case a Microsoft OID follows.
    for (int i = 0; i < oids.size(); i++)
    {
      String aoid = (String)oids.elementAt(i);
      if (aoid.equals("1.3.6.1.4.1.311.10.3.3")) // ms server crypto
      {
        intendedPurpose = MS_SERVER_GATED_CRYPTO;
        break;
      }
      else if (aoid.equals("2.16.840.1.113730.4.1")) // netscape server crypto
      {
        intendedPurpose = NETSCAPE_SERVER_GATED_CRYPTO;
      }
    }

    if (intendedPurpose == NONE)
      return NONE;

    // Check the fingerprint of the root certificate's public key
    try
    {
      // Only the last certificate's public key is fingerprinted, so the chain must be ordered leaf
      // first and root last.
      byte[] encRootPK =
        ((X509CertImpl)chain[chainLength - 1]).getCertData().
        getSubjectPublicKey().getKeyBytes();
      MessageDigest sha1 = MessageDigest.getInstance("SHA");
      sha1.update(encRootPK);
      byte[] sha1Fingerprint = sha1.digest();

      // The purpose is granted only when the root key's SHA-1 digest equals one of the two stored
      // 20-byte fingerprints.
      boolean matches = Arrays.equals(sha1Fingerprint, sha1FingerprintA)
        || Arrays.equals(sha1Fingerprint, sha1FingerprintB);
      if (matches)
        return intendedPurpose;
      else
        return NONE;
    }
    catch (NoSuchAlgorithmException ex)
    {
      // the fingerprint cannot be checked, so no purpose is granted
    }


    return NONE;
  }

}
