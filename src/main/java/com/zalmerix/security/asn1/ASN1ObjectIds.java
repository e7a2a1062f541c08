/*
 * Holds object identifiers as dotted-decimal strings, each built by appending arcs with '.' to a
 * shared root such as PKCS_ROOT or X509_EXTENSION. Every operand is a constant, so each value is a
 * compile-time constant that Java inlines into the classes that read it, and changing one means
 * recompiling those classes. Every value has at least three arcs, a first arc of 1 or 2 and a
 * second arc below 40, which ObjectIdentifier(String) requires before it keeps a string.
 */
package com.zalmerix.security.asn1;

public interface ASN1ObjectIds {

  /**
   * Derived values append one arc to this root, e.g. DSA_WITH_SHA1 resolves to
   * "1.2.840.10040.4.3".
   */
  public static final String OIW_DSA = "1.2.840.10040.4";
  public static final String DSA_ALGORITHM = OIW_DSA + '.' + "1";
  public static final String DSA_WITH_SHA1 = OIW_DSA + '.' + "3";

  public static final String ANSI_X962 = "1.2.840.10045";
  /**
   * Two arcs are appended here, so ECDSA_WITH_SHA1 is "1.2.840.10045.4.1" and EC_PUBLIC_KEY is
   * "1.2.840.10045.2.1".
   */
  public static final String ECDSA_WITH_SHA1 = ANSI_X962 + '.' + "4" + '.' + "1";
  public static final String EC_PUBLIC_KEY = ANSI_X962 + '.' + "2" + '.' + "1";


  public static final String SECG_SECP_CURVE = "1.3.132.2.0";
  public static final String SECG_SECT_CURVE = "1.3.132.0.1";

  // ISO/PKIX Ids

  public static final String ISO_RSA_SIGNATURE = "2.5.8.1.1";
  public static final String OIW_DES_CBC = "1.3.14.3.2.7";
  public static final String OIW_SHA_DSA = "1.3.14.3.2.13";

  public static final String X500_ATTRIBUTE_TYPE = "2.5.4";
  public static final String X500_COMMON_NAME = X500_ATTRIBUTE_TYPE + '.'
      + "3";
  public static final String X500_SURNAME = X500_ATTRIBUTE_TYPE + '.' + "4";
  public static final String X500_COUNTRY = X500_ATTRIBUTE_TYPE + '.' + "6";
  public static final String X500_LOCALITY = X500_ATTRIBUTE_TYPE + '.' + "7";
  public static final String X500_STATE = X500_ATTRIBUTE_TYPE + '.' + "8";
  public static final String X500_ORGANIZATION = X500_ATTRIBUTE_TYPE + '.'
      + "10";
  public static final String X500_ORG_UNIT = X500_ATTRIBUTE_TYPE + '.' + "11";

  // PKCS Ids

  /** RSA Data Security root - iso(1) member-body(2) us(840) rsadsi(113549) */
  public static final String PKCS_ROOT = "1.2.840.113549";

  /**
   * PKCS_1 adds arc 1 to the root and PKCS1_ALGORITHMS adds another, so RSA_ENCRYPTION resolves to
   * "1.2.840.113549.1.1.1".
   */
  public static final String PKCS_1 = PKCS_ROOT + '.' + "1";
  public static final String PKCS1_ALGORITHMS = PKCS_1 + '.' + "1";
  public static final String RSA_ENCRYPTION = PKCS1_ALGORITHMS + '.' + "1";
  public static final String MD2_WITH_RSA = PKCS1_ALGORITHMS + '.' + "2";
  public static final String MD5_WITH_RSA = PKCS1_ALGORITHMS + '.' + "4";
  public static final String SHA1_WITH_RSA = PKCS1_ALGORITHMS + '.' + "5";

  /**
   * PKCS5, PKCS7 and PKCS9 hang off PKCS_1, not PKCS1_ALGORITHMS, e.g. PKCS7_SIGNED_DATA is
   * "1.2.840.113549.1.7.2".
   */
  public static final String PKCS5 = PKCS_1 + '.' + "5";
  public static final String PKCS5_PBE_WITH_MD5_AND_DES = PKCS5 + '.' + "3";

  public static final String PKCS7 = PKCS_1 + '.' + "7";
  public static final String PKCS7_DATA = PKCS7 + '.' + "1";
  public static final String PKCS7_SIGNED_DATA = PKCS7 + '.' + "2";
  public static final String PKCS7_ENVELOPED_DATA = PKCS7 + '.' + "3";
  public static final String PKCS7_DIGESTED_DATA = PKCS7 + '.' + "5";
  public static final String PKCS7_ENCRYPTED_DATA = PKCS7 + '.' + "6";
  public static final String PKCS7_AUTHENTICATED_DATA = PKCS7 + '.' + "6";

  public static final String PKCS9 = PKCS_1 + '.' + "9";
  public static final String PKCS9_EMAIL_ADDRESS = PKCS9 + '.' + "1";

  /**
   * PKIX_PE, PKIX_QT and PKIX_KP each add one arc to this root, and the key purpose ids below add
   * one more, e.g. PKIX_KP_SERVER_AUTH is "1.3.6.1.5.5.7.3.1".
   */
  public static final String PKIX = "1.3.6.1.5.5.7";

  // private certificate extensions

  public static final String PKIX_PE = PKIX + '.' + "1";

  // Policy qualifier ids

  public static final String PKIX_QT = PKIX + '.' + "2";

  // Key purpose ids

  public static final String PKIX_KP = PKIX + '.' + "3";

  // X509 v3 Extensions

  public static final String X509_EXTENSION = "2.5.29";

  public static final String X509_SUBJECT_KEY_ID = X509_EXTENSION + '.' + "14";
  public static final String X509_KEY_USAGE = X509_EXTENSION + '.' + "15";
  public static final String X509_PRIVATE_KEY_USAGE = X509_EXTENSION + '.'
      + "16";
  public static final String X509_SUBJECT_ALT_NAME = X509_EXTENSION + '.'
      + "17";
  public static final String X509_ISSUER_ALT_NAME = X509_EXTENSION + '.' + "18";
  public static final String X509_BASIC_CONSTRAINTS = X509_EXTENSION + '.'
      + "19";
  public static final String X509_NAME_CONSTRAINTS = X509_EXTENSION + '.' + "30";
  public static final String X509_CERT_POLICIES = X509_EXTENSION + '.' + "32";
  public static final String X509_POLICY_MAPPINGS = X509_EXTENSION + '.'
      + "33";
  public static final String X509_AUTH_KEY_ID = X509_EXTENSION + '.' + "35";
  public static final String X509_POLICY_CONSTRAINTS = X509_EXTENSION + '.'
      + "36";
  public static final String X509_EXT_KEY_USAGE = X509_EXTENSION + '.' + "37";

  public static final String PKIX_KP_SERVER_AUTH = PKIX_KP + '.' + "1";
  public static final String PKIX_KP_CLIENT_AUTH = PKIX_KP + '.' + "2";
  public static final String PKIX_KP_CODE_SIGNING = PKIX_KP + '.' + "3";
  public static final String PKIX_KP_EMAIL_PROTECTION = PKIX_KP + '.' + "4";
  public static final String PKIX_KP_IPSEC_END = PKIX_KP + '.' + "5";
  public static final String PKIX_KP_IPSEC_TUNNEL = PKIX_KP + '.' + "6";
  public static final String PKIX_KP_IPSEC_USER = PKIX_KP + '.' + "7";
  public static final String PKIX_KP_TIME_STAMPING = PKIX_KP + '.' + "8";

  // Other Kp Oids

  public static final String MS_SERVER_GATED_CRYPTO = "1.3.6.1.4.1.311.10.3.3";
  /**
   * Unlike the groups above, this id and the one before it are complete literals with no shared
   * root.
   */
  public static final String NETSCAPE_SERVER_GATED_CRYPTO = "2.16.840.1.113730.4.1";

}
