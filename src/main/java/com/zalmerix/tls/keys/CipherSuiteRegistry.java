package com.zalmerix.tls.keys;

import com.zalmerix.tls.provider.Cipher;
import com.zalmerix.tls.provider.KeyAgreement;
import com.zalmerix.tls.provider.Signature;
import com.zalmerix.tls.record.RecordCodec;
import com.zalmerix.tls.session.CipherSuite;
import com.zalmerix.tls.session.CipherSuites;

import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.Vector;

/**
 * Looks up the cipher suites of CipherSuiteConstants which the
 * crypto provider can run, by name or by id.
 */
public final class CipherSuiteRegistry implements CipherSuiteConstants {

    /** All suites, in the order of preference. */
    private static final SessionParams[] SUITES = {
        RSA_WITH_AES_128_CBC_SHA, RSA_WITH_AES_256_CBC_SHA, RSA_WITH_RC4_128_MD5, RSA_WITH_RC4_128_SHA,
        RSA_WITH_3DES_EDE_CBC_SHA, RSA_WITH_DES_CBC_SHA,
        DHE_RSA_WITH_AES_128_CBC_SHA, DHE_RSA_WITH_AES_256_CBC_SHA, DHE_RSA_WITH_3DES_EDE_CBC_SHA,
        DHE_RSA_WITH_DES_CBC_SHA,
        DHE_DSS_WITH_AES_128_CBC_SHA, DHE_DSS_WITH_AES_256_CBC_SHA, DHE_DSS_WITH_RC4_128_SHA,
        DHE_DSS_WITH_3DES_EDE_CBC_SHA, DHE_DSS_WITH_DES_CBC_SHA,
        ECDH_ECDSA_WITH_AES_128_CBC_SHA, ECDH_ECDSA_WITH_AES_256_CBC_SHA, ECDH_ECDSA_WITH_RC4_128_SHA,
        ECDH_ECDSA_WITH_3DES_EDE_CBC_SHA, ECDH_ECDSA_WITH_DES_CBC_SHA,
        ECDH_RSA_WITH_AES_128_CBC_SHA, ECDH_RSA_WITH_AES_256_CBC_SHA, ECDH_RSA_WITH_RC4_128_SHA,
        ECDH_RSA_WITH_3DES_EDE_CBC_SHA, ECDH_RSA_WITH_DES_CBC_SHA,
        RSA_EXPORT1024_WITH_RC4_56_SHA, RSA_EXPORT1024_WITH_RC4_56_MD5, RSA_EXPORT1024_WITH_DES_CBC_SHA,
        DHE_DSS_EXPORT1024_WITH_RC4_56_SHA, DHE_DSS_EXPORT1024_WITH_DES_CBC_SHA,
        RSA_EXPORT_WITH_RC4_40_MD5, RSA_EXPORT_WITH_DES40_CBC_SHA,
        DHE_RSA_EXPORT_WITH_DES40_CBC_SHA, DHE_DSS_EXPORT_WITH_DES40_CBC_SHA,
        DH_anon_WITH_AES_128_CBC_SHA, DH_anon_WITH_AES_256_CBC_SHA, DH_anon_WITH_RC4_128_MD5,
        DH_anon_WITH_3DES_EDE_CBC_SHA, DH_anon_WITH_DES_CBC_SHA,
        DH_anon_EXPORT_WITH_RC4_40_MD5, DH_anon_EXPORT_WITH_DES40_CBC_SHA,
        RSA_WITH_NULL_SHA, RSA_WITH_NULL_MD5, ECDH_ECDSA_WITH_NULL_SHA, ECDH_RSA_WITH_NULL_SHA
    };

    /** The suites the provider can run, in the order of preference. */
    private static SessionParams[] available;

    static {
        // The list is built once at class load; later calls to reset rebuild it.
        reset();
    }

    private CipherSuiteRegistry() { }

    /**
     * Rebuilds the list of available suites by asking the provider
     * for the cipher and the key exchange algorithms of each suite.
     */
    public static synchronized void reset() {
        // A suite is kept only if every algorithm lookup below succeeds; the first
        // NoSuchAlgorithmException drops it.
        Vector v = new Vector();
        for (int i = 0; i < SUITES.length; i++) {
            int type = SUITES[i].getKeyExchangeType();
            try {
                Cipher.getInstance(SUITES[i].getCipherAlgorithm());
                if (type >= 2 && type <= 4) {
                    Signature.getInstance("SHA1withDSA");
                }
                if (type == 5 || type == 12) {
                    Signature.getInstance("ECDSA");
                    KeyAgreement.getInstance("ECDH");
                }
                // Types 1 to 4 and 9 to 11 are the DH key exchanges that need a "DH" agreement.
                if ((type >= 1 && type <= 4) || (type >= 9 && type <= 11)) {
                    KeyAgreement.getInstance("DH");
                }
                if (type >= 6 && type <= 8) {
                    Cipher.getInstance("RSA/ECB/PKCS1Padding");
                }
                v.addElement(SUITES[i]);
            } catch (NoSuchAlgorithmException e) {
                // the provider cannot run this suite
            }
        }
        SessionParams[] list = new SessionParams[v.size()];
        v.copyInto(list);
        // The new array is built in full and only then assigned, so readers never see a partly
        // filled list.
        available = list;
    }

    /**
     * Returns all available suites in the order of preference.
     */
    public static SessionParams[] getAll() {
        // A copy, so callers cannot reorder or change the shared list.
        return available.clone();
    }

    /**
     * Returns the names of all available suites.
     */
    public static String[] getSupportedNames() {
        // The array is read once into a local, so a reset during the loop cannot mix two lists.
        SessionParams[] all = available;
        String[] names = new String[all.length];
        for (int i = 0; i < all.length; i++) {
            names[i] = all[i].getName();
        }
        return names;
    }

    /**
     * Returns the available suite of that name, in any case.
     */
    public static SessionParams findByName(String name) throws NoSuchAlgorithmException {
        SessionParams[] all = available;
        for (int i = 0; i < all.length; i++) {
            // all[i] must be the receiver: SessionParams matches a String name ignoring case, but
            // String.equals never matches a SessionParams.
            if (all[i].equals(name)) {
                return all[i];
            }
        }
        // NULL_WITH_NULL_NULL is not in SUITES, so neither lookup ever returns it.
        throw new NoSuchAlgorithmException(name);
    }

    /**
     * Returns the available suite of that 16 bit id.
     */
    public static SessionParams findById(int id) throws NoSuchAlgorithmException {
        SessionParams[] all = available;
        for (int i = 0; i < all.length; i++) {
            if (all[i].getId() == id) {
                return all[i];
            }
        }
        throw new NoSuchAlgorithmException(Integer.toHexString(id));
    }

    /**
     * Reads a suite code off the stream: 2 bytes, or for SSL2_VERSION the
     * 3 bytes of an SSL 2 cipher kind, where <code>00 hi lo</code> names
     * an SSL 3 suite. The code is always read whole, so the caller can
     * skip an unknown suite and go on reading.
     */
    public static SessionParams readCipherSuite(InputStream in, CipherSuite version)
            throws IOException, NoSuchAlgorithmException {
        if (version.equals(CipherSuites.SSL2_VERSION)) {
            int kind = RecordCodec.readUint24(in);
            // Any nonzero top byte is a pure SSL 2 kind, with no SSL 3 suite; the low 16 bits
            // otherwise are the suite id.
            if ((kind >> 16) != 0) {
                throw new NoSuchAlgorithmException(Integer.toHexString(kind));
            }
            return findById(kind);
        }
        return findById(RecordCodec.readUint16(in));
    }

    /**
     * Tells if the provider has the signature algorithm: "SHA1withDSA",
     * "ECDSA" or "RSA_SIGNATURE".
     */
    public static boolean isSupportedAlgorithm(String name) {
        try {
            Signature.getInstance(name);
            return true;
        } catch (NoSuchAlgorithmException e) {
            return false;
        }
    }

}
