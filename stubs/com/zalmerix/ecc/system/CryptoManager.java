/*
 * Replacement written from the library's calls, standing in for the maker's separate crypto
 * engine: a table from scheme names to transform classes, created by name.
 */
package com.zalmerix.ecc.system;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands out a new transform object per call, by scheme name.
 */
public final class CryptoManager {

    /** Scheme name to implementation class name. */
    private static final Map<String, String> schemes = new ConcurrentHashMap<>();

    static {
        schemes.put("MD2", "com.zalmerix.ecc.hash.MD2Transform");
        schemes.put("MD5", "com.zalmerix.ecc.hash.MD5Transform");
        schemes.put("SHA-1", "com.zalmerix.ecc.hash.SHA1Transform");
        schemes.put("DES", "com.zalmerix.ecc.cipher.DesTransform");
        schemes.put("DH", "com.zalmerix.ecc.dh.DHTransform");
        schemes.put("DHKEYGEN", "com.zalmerix.ecc.dh.DHKeyGenTransform");
        schemes.put("DSA", "com.zalmerix.ecc.dsa.DSATransform");
        schemes.put("ECDSA", "com.zalmerix.ecc.ec.ECDSATransform");
        schemes.put("ECDH", "com.zalmerix.ecc.ec.ECDHTransform");
        schemes.put("KEYGEN", "com.zalmerix.ecc.ec.ECKeyGenTransform");
        schemes.put("KEYFAC", "com.zalmerix.ecc.ec.ECKeyFactoryTransform");
        schemes.put("RSA", "com.zalmerix.ecc.rsa.RSATransform");
        schemes.put("RSAKEYFAC", "com.zalmerix.ecc.rsa.RSAKeyFactoryTransform");
        schemes.put("NoHash", "com.zalmerix.ecc.rsa.NoHash");
    }

    private CryptoManager() {
    }

    /**
     * Returns a new instance of the scheme's class; there is one type, CryptoTransform.
     *
     * @throws IllegalArgumentException if the scheme is unknown or its class cannot be made
     */
    public static Object getInstance(String type, String scheme) {
        String className = schemes.get(scheme);
        if (className == null) {
            throw new IllegalArgumentException(scheme);
        }
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(scheme + ": " + e);
        }
    }

    /** Registers (or replaces) the class of a scheme. */
    public static void addScheme(String scheme, String typeClassName,
                                 String implClassName, Object extra) {
        schemes.put(scheme, implClassName);
    }
}
