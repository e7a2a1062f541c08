package com.zalmerix.tls.session;

import com.zalmerix.locale.Resources;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

/**
 * <p>A protocol version, holding both the version used internally and the
 * version written on the wire in the hello.</p>
 */
public final class CipherSuite implements Serializable, CipherSuites {

    /**
     * True if a version downgrade is allowed.  Cleared by the "-ONLY" versions.
     */
    private boolean allowsFallback = true;

    /**
     * True if the version should match exactly.
     */
    private boolean strictVersion = true;

    /**
     * Major version in wire encoded format.
     */
    private int wireMajor;

    /**
     * The version name given at construction or derived from the major/minor bytes.
     */
    private String name = null;

    /**
     * Minor version in wire encoded format.
     */
    private int wireMinor;

    /**
     * Major version for internal use.
     */
    private int major;

    /**
     * Minor version for internal use.
     */
    private int minor;

    /**
     * Create the TLS1 version.
     */
    public CipherSuite() {
        this("TLS1");
    }

    /**
     * Create a version to control the client hello negotiation.
     * @param szVersion "TLS1", "SSL3", "SSL2", "ANY", "SSL3/2HI", "TLS1/2HI", "TLS1-ONLY" or "SSL3-ONLY".
     */
    public CipherSuite(String szVersion) {
        // The name is kept as given, so a lower-case spelling accepted below is returned unchanged
        // by getName and toString.
        name = szVersion;

        if (szVersion.equalsIgnoreCase("TLS1")) {
            major = 3;
            minor = 1;
            wireMajor = 3;
            wireMinor = 0;
        } else if (szVersion.equalsIgnoreCase("SSL3")) {
            major = 3;
            minor = 0;
            wireMajor = 0;
            wireMinor = 2;
            strictVersion = false;
        } else if (szVersion.equalsIgnoreCase("SSL2")) {
            major = 0;
            minor = 2;
            wireMajor = 0;
            wireMinor = 2;
            strictVersion = false;
        } else if (szVersion.equalsIgnoreCase("ANY") || szVersion.equalsIgnoreCase("TLS1/2HI")) {
            major = 3;
            minor = 1;
            wireMajor = 0;
            wireMinor = 2;
        } else if (szVersion.equalsIgnoreCase("SSL3/2HI")) {
            major = 3;
            minor = 0;
            strictVersion = false;
            wireMajor = 0;
            wireMinor = 2;
        } else if (szVersion.equalsIgnoreCase("TLS1-ONLY")) {
            major = 3;
            minor = 1;
            allowsFallback = false;
            strictVersion = false;
            wireMajor = 3;
            wireMinor = 1;
        } else if (szVersion.equalsIgnoreCase("SSL3-ONLY")) {
            major = 3;
            minor = 0;
            allowsFallback = false;
            strictVersion = false;
            wireMajor = 3;
            wireMinor = 0;
        } else {
            // Any other name, including an empty one, is rejected. A null name fails earlier with
            // a NullPointerException.
            throw new IllegalArgumentException(Resources.getMessage("133"));
        }
    }

    /**
     * Create a version from the major/minor bytes; the wire version is the same.
     */
    public CipherSuite(int major, int minor) {
        this.major = major;
        this.minor = minor;
        wireMajor = major;
        wireMinor = minor;
        // Only (0,2), (3,0) and (3,1) are accepted; any other pair throws
        // IllegalArgumentException.
        this.name = versionName(major, minor);
    }

    /**
     * Create a version from the major/minor bytes that were read off the wire.
     */
    public CipherSuite(InputStream cin) throws IOException {
        // A read at end of stream gives -1, which versionName rejects with
        // IllegalArgumentException rather than an IOException.
        major = cin.read();
        minor = cin.read();
        wireMajor = major;
        wireMinor = minor;
        this.name = versionName(major, minor);
    }

    /**
     * Create a version from the major/minor bytes read off the wire, taking the
     * wire version from the major/minor of maxVersion.
     */
    public CipherSuite(InputStream cin, CipherSuite maxVersion) throws IOException {
        this(cin);
        // The wire version takes maxVersion's internal numbers, not its wire numbers.
        wireMajor = maxVersion.getMajor();
        wireMinor = maxVersion.getMinor();
        updateFlags(major, minor, wireMajor, wireMinor);
    }

    /**
     * Update flags based on the wire version numbers.
     */
    private void updateFlags(int major, int minor, int wireMajor, int wireMinor) {
        // Only the minor difference counts. Reading 3,0 against a maximum of 3,1 gives -1, so
        // there is no fallback and no strict match. Against 3,2 it gives -2, so fallback stays
        // allowed. Any other difference keeps both defaults of true.
        if ((major == wireMajor && minor == wireMinor) || (minor - wireMinor) == -1) {
            allowsFallback = false;
            strictVersion = false;
        } else if ((minor - wireMinor) == -2) {
            allowsFallback = true;
            strictVersion = false;
        }
    }

    /**
     * True if this internal major/minor pair match o's.
     */
    public boolean equals(Object o) {
        if (o instanceof CipherSuite) {
            CipherSuite version = (CipherSuite) o;
            // Wire version, name and flags are ignored, so ANY, TLS1/2HI and TLS1-ONLY all equal
            // TLS1_VERSION.
            return version.major == major && version.minor == minor;
        } else if (o instanceof String) {
            try {
                return equals(new CipherSuite((String) o));
            } catch (IllegalArgumentException e) {
                // An unknown name compares as unequal instead of throwing.
                return false;
            }
        }
        return false;
    }

    /**
     * Hash of the internal major/minor pair, as compared by equals.
     */
    public int hashCode() {
        // Built from the same pair that equals compares; for 3,1 this gives 0x301, which is 769.
        return (major << 8) | minor;
    }

    /**
     * The name of this version.
     */
    public String getName() {
        return name;
    }

    /**
     * The first byte of the TLS version.
     */
    public int getMajor() {
        return major;
    }

    /**
     * The second byte of the TLS version.
     */
    public int getMinor() {
        return minor;
    }

    /**
     * Return the major that needs to be sent on the wire.
     */
    public int getWireMajor() {
        return wireMajor;
    }

    /**
     * Return the minor that needs to be sent on the wire.
     */
    public int getWireMinor() {
        return wireMinor;
    }

    /**
     * True if this version number allows a downgrade.
     */
    public boolean getAllowsFallback() {
        return allowsFallback;
    }

    /**
     * True if this version number should match exactly.
     */
    public boolean getStrictVersion() {
        return strictVersion;
    }

    /**
     * True if this version uses the SSL2-compatible ClientHello wire format (0,2).
     */
    public boolean isV2HelloWire() {
        return wireMajor == 0 && wireMinor == 2;
    }

    /**
     * Make the wire version equal to the internal version.
     */
    public void resetWireVersion() {
        // Flags are left as they are. Afterwards isV2HelloWire holds only for the internal version
        // 0,2.
        wireMajor = major;
        wireMinor = minor;
    }

    /**
     * The ASCII string representation of this major/minor version.
     */
    private String versionName(final int major, final int minor) {
        if (major == 0 && minor == 2) {
            return "SSL2";
        } else if (major == 3 && minor == 0) {
            return "SSL3";
        } else if (major == 3 && minor == 1) {
            return "TLS1";
        }
        throw new IllegalArgumentException(Resources.getMessage("133"));
    }

    /**
     * The major and minor version bytes.
     */
    public byte[] toWireBytes() {
        // Writes the internal version, not the wire version.
        return new byte[] { (byte) major, (byte) minor };
    }

    /**
     * String representation, the name of this version.
     */
    public String toString() {
        return getName();
    }

}
