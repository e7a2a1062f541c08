/*
 * Declares each cipher suite the library knows as one shared SessionParams instance, so other
 * classes refer to the same objects and compare them by id through SessionParams.equals. Every
 * constant except NULL_WITH_NULL_NULL appears in CipherSuiteRegistry.SUITES, which orders them by
 * preference and drops those whose algorithms the provider lacks. The key exchange type number
 * chooses the provider checks in CipherSuiteRegistry.reset and the branch ServerHelloDoneHandler
 * takes. The two key lengths give the key bytes taken from the key block and the length after
 * export expansion.
 */
package com.zalmerix.tls.keys;

/**
 * The cipher suites known to this library, by their standard SSL 3.0 / TLS 1.0 codes.
 * Arguments: id, name, key exchange type, cipher, key length, export key length, MAC, exportable.
 */
public interface CipherSuiteConstants {

    /** The initial state of a connection, before keys are negotiated. */
    SessionParams NULL_WITH_NULL_NULL = new SessionParams(0x0000, "NULL_WITH_NULL_NULL", 0, "NullCipher", 0, 0, "NullMac", true);

    /**
     * RSA key exchange (type 6) with no bulk cipher: both key lengths are 0 and the suite is
     * flagged exportable.
     */
    SessionParams RSA_WITH_NULL_MD5 = new SessionParams(0x0001, "RSA_WITH_NULL_MD5", 6, "NullCipher", 0, 0, "MD5", true);
    SessionParams RSA_WITH_NULL_SHA = new SessionParams(0x0002, "RSA_WITH_NULL_SHA", 6, "NullCipher", 0, 0, "SHA", true);
    /**
     * Type 7, RSA_EXPORT: 5 key bytes expand to a 16-byte RC4 key; ClientKeyExchangeMessage tests
     * for id 3 to send 11 of its 16 master key bytes in the clear, leaving the 5 secret ones.
     */
    SessionParams RSA_EXPORT_WITH_RC4_40_MD5 = new SessionParams(0x0003, "RSA_EXPORT_WITH_RC4_40_MD5", 7, "RC4", 5, 16, "MD5", true);
    SessionParams RSA_WITH_RC4_128_MD5 = new SessionParams(0x0004, "RSA_WITH_RC4_128_MD5", 6, "RC4", 16, 16, "MD5", false);
    SessionParams RSA_WITH_RC4_128_SHA = new SessionParams(0x0005, "RSA_WITH_RC4_128_SHA", 6, "RC4", 16, 16, "SHA", false);
    /**
     * Export DES: 5 key bytes expand to the 8-byte DES key.
     */
    SessionParams RSA_EXPORT_WITH_DES40_CBC_SHA = new SessionParams(0x0008, "RSA_EXPORT_WITH_DES40_CBC_SHA", 7, "DES", 5, 8, "SHA", true);
    SessionParams RSA_WITH_DES_CBC_SHA = new SessionParams(0x0009, "RSA_WITH_DES_CBC_SHA", 6, "DES", 8, 8, "SHA", false);
    /**
     * DESede takes 24 key bytes with equal export length.
     */
    SessionParams RSA_WITH_3DES_EDE_CBC_SHA = new SessionParams(0x000A, "RSA_WITH_3DES_EDE_CBC_SHA", 6, "DESede", 24, 24, "SHA", false);
    /**
     * Type 3, DHE_DSS_EXPORT; the non-export DHE_DSS suites use type 2, and all of types 2-4 need
     * SHA1withDSA from the provider in CipherSuiteRegistry.reset.
     */
    SessionParams DHE_DSS_EXPORT_WITH_DES40_CBC_SHA = new SessionParams(0x0011, "DHE_DSS_EXPORT_WITH_DES40_CBC_SHA", 3, "DES", 5, 8, "SHA", true);
    SessionParams DHE_DSS_WITH_DES_CBC_SHA = new SessionParams(0x0012, "DHE_DSS_WITH_DES_CBC_SHA", 2, "DES", 8, 8, "SHA", false);
    SessionParams DHE_DSS_WITH_3DES_EDE_CBC_SHA = new SessionParams(0x0013, "DHE_DSS_WITH_3DES_EDE_CBC_SHA", 2, "DESede", 24, 24, "SHA", false);
    /**
     * Type 11, DHE_RSA_EXPORT, beside type 10 for DHE_RSA; both are DH exchanges with RSA
     * signatures, and getKeyExchange reports them as RSA.
     */
    SessionParams DHE_RSA_EXPORT_WITH_DES40_CBC_SHA = new SessionParams(0x0014, "DHE_RSA_EXPORT_WITH_DES40_CBC_SHA", 11, "DES", 5, 8, "SHA", true);
    SessionParams DHE_RSA_WITH_DES_CBC_SHA = new SessionParams(0x0015, "DHE_RSA_WITH_DES_CBC_SHA", 10, "DES", 8, 8, "SHA", false);
    SessionParams DHE_RSA_WITH_3DES_EDE_CBC_SHA = new SessionParams(0x0016, "DHE_RSA_WITH_3DES_EDE_CBC_SHA", 10, "DESede", 24, 24, "SHA", false);
    /**
     * Anonymous DH: type 9 for the export suites, 1 for the others; getKeyExchange maps both to
     * Anonymous.
     */
    SessionParams DH_anon_EXPORT_WITH_RC4_40_MD5 = new SessionParams(0x0017, "DH_anon_EXPORT_WITH_RC4_40_MD5", 9, "RC4", 5, 16, "MD5", true);
    SessionParams DH_anon_WITH_RC4_128_MD5 = new SessionParams(0x0018, "DH_anon_WITH_RC4_128_MD5", 1, "RC4", 16, 16, "MD5", false);
    SessionParams DH_anon_EXPORT_WITH_DES40_CBC_SHA = new SessionParams(0x0019, "DH_anon_EXPORT_WITH_DES40_CBC_SHA", 9, "DES", 5, 8, "SHA", true);
    SessionParams DH_anon_WITH_DES_CBC_SHA = new SessionParams(0x001A, "DH_anon_WITH_DES_CBC_SHA", 1, "DES", 8, 8, "SHA", false);
    SessionParams DH_anon_WITH_3DES_EDE_CBC_SHA = new SessionParams(0x001B, "DH_anon_WITH_3DES_EDE_CBC_SHA", 1, "DESede", 24, 24, "SHA", false);
    /**
     * The AES suites take 16 or 32 key bytes, the same before and after expansion, and none is
     * exportable.
     */
    SessionParams RSA_WITH_AES_128_CBC_SHA = new SessionParams(0x002F, "RSA_WITH_AES_128_CBC_SHA", 6, "AES", 16, 16, "SHA", false);
    SessionParams DHE_DSS_WITH_AES_128_CBC_SHA = new SessionParams(0x0032, "DHE_DSS_WITH_AES_128_CBC_SHA", 2, "AES", 16, 16, "SHA", false);
    SessionParams DHE_RSA_WITH_AES_128_CBC_SHA = new SessionParams(0x0033, "DHE_RSA_WITH_AES_128_CBC_SHA", 10, "AES", 16, 16, "SHA", false);
    SessionParams DH_anon_WITH_AES_128_CBC_SHA = new SessionParams(0x0034, "DH_anon_WITH_AES_128_CBC_SHA", 1, "AES", 16, 16, "SHA", false);
    SessionParams RSA_WITH_AES_256_CBC_SHA = new SessionParams(0x0035, "RSA_WITH_AES_256_CBC_SHA", 6, "AES", 32, 32, "SHA", false);
    SessionParams DHE_DSS_WITH_AES_256_CBC_SHA = new SessionParams(0x0038, "DHE_DSS_WITH_AES_256_CBC_SHA", 2, "AES", 32, 32, "SHA", false);
    SessionParams DHE_RSA_WITH_AES_256_CBC_SHA = new SessionParams(0x0039, "DHE_RSA_WITH_AES_256_CBC_SHA", 10, "AES", 32, 32, "SHA", false);
    SessionParams DH_anon_WITH_AES_256_CBC_SHA = new SessionParams(0x003A, "DH_anon_WITH_AES_256_CBC_SHA", 1, "AES", 32, 32, "SHA", false);
    /**
     * Type 5, ECDH_ECDSA; reset requires both ECDSA and ECDH from the provider.
     */
    SessionParams ECDH_ECDSA_WITH_NULL_SHA = new SessionParams(0x0047, "ECDH_ECDSA_WITH_NULL_SHA", 5, "NullCipher", 0, 0, "SHA", true);
    SessionParams ECDH_ECDSA_WITH_RC4_128_SHA = new SessionParams(0x0048, "ECDH_ECDSA_WITH_RC4_128_SHA", 5, "RC4", 16, 16, "SHA", false);
    SessionParams ECDH_ECDSA_WITH_DES_CBC_SHA = new SessionParams(0x0049, "ECDH_ECDSA_WITH_DES_CBC_SHA", 5, "DES", 8, 8, "SHA", false);
    SessionParams ECDH_ECDSA_WITH_3DES_EDE_CBC_SHA = new SessionParams(0x004A, "ECDH_ECDSA_WITH_3DES_EDE_CBC_SHA", 5, "DESede", 24, 24, "SHA", false);
    SessionParams ECDH_ECDSA_WITH_AES_128_CBC_SHA = new SessionParams(0x004B, "ECDH_ECDSA_WITH_AES_128_CBC_SHA", 5, "AES", 16, 16, "SHA", false);
    SessionParams ECDH_ECDSA_WITH_AES_256_CBC_SHA = new SessionParams(0x004C, "ECDH_ECDSA_WITH_AES_256_CBC_SHA", 5, "AES", 32, 32, "SHA", false);
    /**
     * Type 12, ECDH_RSA, which getKeyExchange reports as HYBRID.
     */
    SessionParams ECDH_RSA_WITH_NULL_SHA = new SessionParams(0x004D, "ECDH_RSA_WITH_NULL_SHA", 12, "NullCipher", 0, 0, "SHA", true);
    SessionParams ECDH_RSA_WITH_RC4_128_SHA = new SessionParams(0x004E, "ECDH_RSA_WITH_RC4_128_SHA", 12, "RC4", 16, 16, "SHA", false);
    SessionParams ECDH_RSA_WITH_DES_CBC_SHA = new SessionParams(0x004F, "ECDH_RSA_WITH_DES_CBC_SHA", 12, "DES", 8, 8, "SHA", false);
    SessionParams ECDH_RSA_WITH_3DES_EDE_CBC_SHA = new SessionParams(0x0050, "ECDH_RSA_WITH_3DES_EDE_CBC_SHA", 12, "DESede", 24, 24, "SHA", false);
    SessionParams ECDH_RSA_WITH_AES_128_CBC_SHA = new SessionParams(0x0051, "ECDH_RSA_WITH_AES_128_CBC_SHA", 12, "AES", 16, 16, "SHA", false);
    SessionParams ECDH_RSA_WITH_AES_256_CBC_SHA = new SessionParams(0x0052, "ECDH_RSA_WITH_AES_256_CBC_SHA", 12, "AES", 32, 32, "SHA", false);
    /**
     * Type 8, RSA_EXPORT1024: 7 key bytes expand to a 16-byte RC4 key.
     */
    SessionParams RSA_EXPORT1024_WITH_RC4_56_MD5 = new SessionParams(0x0060, "RSA_EXPORT1024_WITH_RC4_56_MD5", 8, "RC4", 7, 16, "MD5", true);
    /**
     * Flagged exportable although both lengths are 8.
     */
    SessionParams RSA_EXPORT1024_WITH_DES_CBC_SHA = new SessionParams(0x0062, "RSA_EXPORT1024_WITH_DES_CBC_SHA", 8, "DES", 8, 8, "SHA", true);
    /**
     * Type 4, DHE_DSS_EXPORT1024, checked with the other DSA-signed types 2-4.
     */
    SessionParams DHE_DSS_EXPORT1024_WITH_DES_CBC_SHA = new SessionParams(0x0063, "DHE_DSS_EXPORT1024_WITH_DES_CBC_SHA", 4, "DES", 8, 8, "SHA", true);
    SessionParams RSA_EXPORT1024_WITH_RC4_56_SHA = new SessionParams(0x0064, "RSA_EXPORT1024_WITH_RC4_56_SHA", 8, "RC4", 7, 16, "SHA", true);
    SessionParams DHE_DSS_EXPORT1024_WITH_RC4_56_SHA = new SessionParams(0x0065, "DHE_DSS_EXPORT1024_WITH_RC4_56_SHA", 4, "RC4", 7, 16, "SHA", true);
    /**
     * Same type 2 as the other non-export DHE_DSS suites, here with a 16-byte RC4 key.
     */
    SessionParams DHE_DSS_WITH_RC4_128_SHA = new SessionParams(0x0066, "DHE_DSS_WITH_RC4_128_SHA", 2, "RC4", 16, 16, "SHA", false);

}
