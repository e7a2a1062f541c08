package com.zalmerix.tls.keys;

/**
 * Describes a cipher suite: its id and name, the key exchange,
 * the bulk cipher with its key lengths and the MAC algorithm.
 *
 * Key exchange types: 1 DH_anon, 2 DHE_DSS, 3 DHE_DSS_EXPORT,
 * 4 DHE_DSS_EXPORT1024, 5 ECDH_ECDSA, 6 RSA, 7 RSA_EXPORT,
 * 8 RSA_EXPORT1024, 9 DH_anon_EXPORT, 10 DHE_RSA, 11 DHE_RSA_EXPORT,
 * 12 ECDH_RSA; 0 for the initial NULL_WITH_NULL_NULL.
 */
public final class SessionParams {

    private int id;
    private String name;
    private int keyExchangeType;
    private String cipherAlgorithm;
    private int keyLength;
    private int exportKeyLength;
    private String macAlgorithm;
    private boolean exportable;

    /**
     * @param keyLength       the key bytes taken from the key block
     * @param exportKeyLength the key length after the export expansion
     */
    public SessionParams(int id, String name, int keyExchangeType, String cipherAlgorithm,
            int keyLength, int exportKeyLength, String macAlgorithm, boolean exportable) {
        this.id = id;
        this.name = name;
        this.keyExchangeType = keyExchangeType;
        this.cipherAlgorithm = cipherAlgorithm;
        this.keyLength = keyLength;
        this.exportKeyLength = exportKeyLength;
        this.macAlgorithm = macAlgorithm;
        this.exportable = exportable;
    }

    /** The 16 bit cipher suite code. */
    public int getId() { return id; }

    /** The suite name, without a "TLS_" or "SSL_" prefix. */
    public String getName() { return name; }

    public int getKeyExchangeType() { return keyExchangeType; }

    /**
     * The key type of the local credential the key exchange needs:
     * "RSA", "DSA", "ECDSA", "HYBRID", or "Anonymous".
     */
    public String getKeyExchange() {
        // Maps to the local credential, so DHE_RSA (10, 11) and the initial type 0 fall through to
        // "RSA".
        switch (keyExchangeType) {
        case 1:
        case 9:
            return "Anonymous";
        case 2:
        case 3:
        case 4:
            return "DSA";
        case 5:
            return "ECDSA";
        case 12:
            return "HYBRID";
        default:
            return "RSA";
        }
    }

    public boolean isExportable() { return exportable; }

    /** "NullCipher", "RC4", "DES", "DESede" or "AES". */
    public String getCipherAlgorithm() { return cipherAlgorithm; }

    /** "MD5" or "SHA". */
    public String getMacAlgorithm() { return macAlgorithm; }

    public int getKeyLength() { return keyLength; }

    public int getExportKeyLength() { return exportKeyLength; }

    /**
     * Equal to a SessionParams with the same id, and to a String
     * holding its name in any case.
     */
    public boolean equals(Object o) {
        if (o instanceof SessionParams) {
            // Only the id is compared; two entries with one id but different names count as equal.
            return ((SessionParams) o).id == id;
        } else if (o instanceof String) {
            // Case is ignored. A String never equals a SessionParams in return, so the
            // SessionParams has to call equals.
            return name.equalsIgnoreCase((String) o);
        }
        return false;
    }

    public int hashCode() {
        // The hash is the id alone, in step with SessionParams equality.
        return id;
    }

}
