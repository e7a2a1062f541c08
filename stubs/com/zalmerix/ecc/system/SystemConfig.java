/*
 * Replacement written from the library's calls, standing in for the maker's separate crypto
 * engine: its global settings (point encoding, DSA input type), held here.
 */
package com.zalmerix.ecc.system;

/**
 * The engine's one set of global settings.
 */
public final class SystemConfig {

    private static final SystemConfig config = new SystemConfig();

    /** 1 = uncompressed points (04 x y), 2 = compressed (02/03 x). */
    private int ptCompression = 1;

    /** 17 = the DSA input is the message (SHA-1 is applied), 18 = it is a 20-byte digest. */
    private int hashType = 17;

    private SystemConfig() {
    }

    /** Returns the settings. */
    public static SystemConfig getConfig() {
        return config;
    }

    public int getPtCompression() {
        return ptCompression;
    }

    public void setPtCompression(int ptCompression) {
        this.ptCompression = ptCompression;
    }

    public int getHashType() {
        return hashType;
    }

    public void setHashType(int hashType) {
        this.hashType = hashType;
    }
}
