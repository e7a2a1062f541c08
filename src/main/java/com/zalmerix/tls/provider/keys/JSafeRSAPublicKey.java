package com.zalmerix.tls.provider.keys;

import COM.rsa.jsafe.JSAFE_PublicKey;
import COM.rsa.jsafe.JSAFE_UnimplementedException;

import java.math.BigInteger;
import java.security.interfaces.RSAPublicKey;

/**
 * Pairs a JSAFE public key with its modulus and exponent held as BigIntegers. getEncoded reads
 * from the JSAFE key, while the getters read the fields.
 */
public final class JSafeRSAPublicKey implements RSAPublicKey {

    //-------------------------------------------------------------------------
    // Class and Instance Variables
    //-------------------------------------------------------------------------

    /** Holds the actual jsafe key we've grafted on */
    private JSAFE_PublicKey jsafeKey;

    /** The RSA Public Key modulus */
    private BigInteger modulus;

    /** The RSA Public Key's public exponent */
    private BigInteger publicExponent;

    //-------------------------------------------------------------------------
    // Constructors
    //-------------------------------------------------------------------------

    /**
     * <p>Constructs a JSAFE-based RSAPublicKey from a jsafe public key.
     */
    public JSafeRSAPublicKey(JSAFE_PublicKey pubKey) {

        // set the jsafe key
        this.jsafeKey = pubKey;

        // get the key parts
        byte[][] keyPart = pubKey.getKeyData();
        // Part 0 is the modulus and part 1 the exponent. The signum 1 constructor reads both as
        // unsigned magnitudes, so a set top bit in the first byte cannot make either negative.
        this.publicExponent = new BigInteger(1, keyPart[1]);
        this.modulus = new BigInteger(1, keyPart[0]);
    }


    /**
     * <p>Constructs a JSAFE-based RSAPublicKey.
     */
    public JSafeRSAPublicKey(BigInteger n, BigInteger e) {
        // encode the public key
        byte[] encoded = JSafeRSAPublicKey.encodePublicKeyInfo(n, e);

        // load the jsafe key
        loadJsafeKey(encoded);

        // The caller's values are kept as given rather than read back from the loaded key.
        this.modulus = n;
        this.publicExponent = e;
    }

    /**
     * <p>Constructs an RSAPublicKey from the specified encoded
     * (DER) bytes.
     */
    public JSafeRSAPublicKey(byte[] encodedKey) {
        // load the key
        loadJsafeKey(encodedKey);

        // get the modulus and public exponent
        try {
            // If the JSAFE key cannot produce "RSAPublicKey" data, modulus and publicExponent stay
            // null and the getters return null.
            byte[][] keyParts = jsafeKey.getKeyData("RSAPublicKey");
            publicExponent = new BigInteger(1, keyParts[1]);
            modulus = new BigInteger(1, keyParts[0]);
        } catch (JSAFE_UnimplementedException e) {
            // leave the modulus and exponent unset
        }
    }

    //-------------------------------------------------------------------------
    // Helper Methods
    //-------------------------------------------------------------------------

    protected static byte[] encodeInteger(BigInteger value) {
        // store the integer as bytes
        byte[]valueBytes = value.toByteArray();

        // is the high bit of the first byte clear?
        boolean isPositive = (valueBytes[0] & 0x80) == 0;

        // we pad an extra zero byte if the high bit is set
        int pad = isPositive ? 0 : 1;

        // how big will the payload be?
        byte[]tlv = null;
        // Builds a DER INTEGER: tag 0x02, length, value. A length under 128 takes one byte, under
        // 256 the 0x81 prefix plus one byte, otherwise 0x82 plus two bytes. Example: 65537 gives
        // 01 00 01 and encodes as 02 03 01 00 01.
        if (valueBytes.length < 128) {
            tlv = new byte[valueBytes.length + 2 + pad];

            // set the tag field
            tlv[0] = 0x02;

            // set the length field
            tlv[1] = (byte)(valueBytes.length + pad);

            // set the value field - if we have to pad
            // with an extra byte set the third
            // byte to 0
            if (pad != 0) {
                // toByteArray is two's complement with a sign bit, so only a negative value has
                // the top bit set and takes this extra zero byte.
                tlv[2] = 0x00;
                System.arraycopy(valueBytes, 0, tlv, 3, valueBytes.length);

            } else {
                System.arraycopy(valueBytes, 0, tlv, 2, valueBytes.length);
            }

        } else if (valueBytes.length < 256) {
            // allocate the encoding
            tlv = new byte[valueBytes.length + 3 + pad];

            // set the tag field
            tlv[0] = 0x02;

            // set the length field
            tlv[1] = (byte)0x81;
            tlv[2] = (byte)(valueBytes.length + pad);

            // set the value field
            if (pad != 0) {
                tlv[3] = 0x00;
                System.arraycopy(valueBytes, 0, tlv, 4, valueBytes.length);

            } else {
                System.arraycopy(valueBytes, 0, tlv, 3, valueBytes.length);
            }
        } else {
            // allocate the encoding
            tlv = new byte[valueBytes.length + 4 + pad];

            // set the tag field
            tlv[0] = 0x02;

            // set the length field
            tlv[1] = (byte)0x82;
            // Big-endian two-byte length; only the low 16 bits of the length are kept.
            tlv[2] = (byte)((valueBytes.length + pad) >> 8);
            tlv[3] = (byte)(valueBytes.length+pad);

            // set the value field
            if (pad != 0) {
                tlv[4] = 0x00;
                System.arraycopy(valueBytes, 0, tlv, 5, valueBytes.length);

            } else {
                System.arraycopy(valueBytes, 0, tlv, 4, valueBytes.length);
            }
        }

        return tlv;
    }

    /**
     * Wraps the values as SEQUENCE { INTEGER n, INTEGER e }, then as a SubjectPublicKeyInfo
     * holding the rsaEncryption algorithm identifier and a BIT STRING containing that sequence.
     */
    public static byte[] encodePublicKeyInfo(BigInteger mod, BigInteger exp) {
        // encode the modulus & exponent
        byte[]nEnc = encodeInteger(mod);
        byte[]eEnc = encodeInteger(exp);

        // setup the key
        byte[] key = null;
        // The SEQUENCE length form is chosen as in encodeInteger: short form, 0x81 or 0x82.
        if (nEnc.length + eEnc.length < 128) {
            key = new byte[2 + nEnc.length + eEnc.length];

            // set the tlv
            key[0] = (byte)0x30;
            key[1] = (byte)(nEnc.length + eEnc.length);

            // set the value
            System.arraycopy(nEnc, 0, key, 2, nEnc.length);
            System.arraycopy(eEnc, 0, key, 2+nEnc.length, eEnc.length);

        } else if (nEnc.length + eEnc.length < 256) {
            key = new byte[3 + nEnc.length + eEnc.length];

            // set the tlv
            key[0] = (byte)0x30;
            key[1] = (byte)0x81;
            key[2] = (byte)(nEnc.length + eEnc.length);

            // set the value
            System.arraycopy(nEnc, 0, key, 3, nEnc.length);
            System.arraycopy(eEnc, 0, key, 3+nEnc.length, eEnc.length);

        } else {
            // Example for a 2048-bit modulus: nEnc is 261 bytes (02 82 01 01, then 257 value bytes
            // including one leading zero) and eEnc for 65537 is 5 bytes. The content is 266 bytes,
            // so key is 30 82 01 0A plus 266, 270 bytes in all.
            key = new byte[4 + nEnc.length + eEnc.length];

            // set the tlv
            key[0] = (byte)0x30;
            key[1] = (byte)0x82;
            key[2] = (byte)((nEnc.length + eEnc.length) >> 8);
            key[3] = (byte)(nEnc.length + eEnc.length);

            // set the value
            System.arraycopy(nEnc, 0, key, 4, nEnc.length);
            System.arraycopy(eEnc, 0, key, 4+nEnc.length, eEnc.length);
        }

        // now setup the public key info
        byte[] encoded = null;
        // Besides key, the outer content holds 18 bytes: the 15-byte algorithm identifier, the
        // 2-byte bit string header and its unused-bits byte.
        if (key.length + 18 < 128) {
            // create the byte[]
            encoded = new byte[key.length + 20];

            // setup the tlv
            encoded[0] = (byte)0x30;
            encoded[1] = (byte)(key.length + 18);

            // "setup" the algid: SEQUENCE { rsaEncryption OID, NULL }
            //
            // followed by the bitstring tag
            encoded[2] = 0x30;
            encoded[3] = 0x0d;
            encoded[4] = 0x06;
            encoded[5] = 0x09;
            encoded[6] = 0x2a;
            encoded[7] = (byte)0x86;
            encoded[8] = 0x48;
            encoded[9] = (byte)0x86;
            encoded[10] = (byte)0xf7;
            encoded[11] = 0x0d;
            encoded[12] = 0x01;
            encoded[13] = 0x01;
            encoded[14] = 0x01;
            encoded[15] = 0x05;
            // Bytes 16 (the NULL length) and 19 (the bit string's unused-bits count) stay zero
            // from allocation.
            encoded[17] = 0x03;

            // set the bitstring length
            encoded[18] = (byte)(key.length + 1);

            // copy our public key into the encoded bytes
            System.arraycopy(key, 0, encoded, 20, key.length);

        } else if (key.length + 19 < 256) {
            // create the byte[]
            encoded = new byte[key.length + 22];

            // setup the tlv
            encoded[0] = (byte)0x30;
            encoded[1] = (byte)0x81;
            // 19 is 15 for the algorithm identifier, 3 for the bit string header with its 0x81
            // length, and 1 for the unused-bits byte. encoded[17] and encoded[21] stay zero.
            encoded[2] = (byte)(key.length + 19);

            // "setup" the algid: SEQUENCE { rsaEncryption OID, NULL }
            encoded[3] = 0x30;
            encoded[4] = 0x0d;
            encoded[5] = 0x06;
            encoded[6] = 0x09;
            encoded[7] = 0x2a;
            encoded[8] = (byte)0x86;
            encoded[9] = 0x48;
            encoded[10] = (byte)0x86;
            encoded[11] = (byte)0xf7;
            encoded[12] = 0x0d;
            encoded[13] = 0x01;
            encoded[14] = 0x01;
            encoded[15] = 0x01;
            encoded[16] = 0x05;

            // "setup" the bitstring
            encoded[18] = 0x03;
            encoded[19] = (byte)0x81;
            encoded[20] = (byte)(key.length + 1);

            // copy our public key into the encoded bytes
            System.arraycopy(key, 0, encoded, 22, key.length);

        } else {
            // create the byte[]
            encoded = new byte[key.length + 24];

            // setup the tlv
            encoded[0] = (byte)0x30;
            encoded[1] = (byte)0x82;
            // Continuing the 2048-bit example: key is 270 bytes, so the outer length is 290 (01
            // 22), the bit string length 271 (01 0F) and the result 294 bytes. encoded[18] and
            // encoded[23] stay zero.
            encoded[2] = (byte)((key.length + 20) >> 8);
            encoded[3] = (byte)(key.length + 20);

            // "setup" the algid: SEQUENCE { rsaEncryption OID, NULL }
            encoded[4] = 0x30;
            encoded[5] = 0x0d;
            encoded[6] = 0x06;
            encoded[7] = 0x09;
            encoded[8] = 0x2a;
            encoded[9] = (byte)0x86;
            encoded[10] = 0x48;
            encoded[11] = (byte)0x86;
            encoded[12] = (byte)0xf7;
            encoded[13] = 0x0d;
            encoded[14] = 0x01;
            encoded[15] = 0x01;
            encoded[16] = 0x01;
            encoded[17] = 0x05;

            // "setup" the bitstring
            encoded[19] = 0x03;
            encoded[20] = (byte)0x82;
            encoded[21] = (byte)((key.length + 1) >> 8);
            encoded[22] = (byte)(key.length + 1);

            // copy our public key into the encoded bytes
            System.arraycopy(key, 0, encoded, 24, key.length);
        }

        // return the encoded public key info
        return encoded;
    }

    //-------------------------------------------------------------------------
    // Interface java.security.Key
    //-------------------------------------------------------------------------

    /**
     * <p>Returns the key's algorithm.
     */
    public String getAlgorithm() {
        return "RSA";
    }

    /**
     * <p>Returns the BER-encoded public key.
     */
    public byte[] getEncoded() {
        try {
            // Returns the first element of the "RSAPublicKeyBER" key data from the JSAFE key, not
            // an encoding built from the fields.
            return jsafeKey.getKeyData("RSAPublicKeyBER")[0];
        } catch (JSAFE_UnimplementedException e) {
            throw new IllegalStateException();
        }
    }

    /**
     * <p>Returns the key's format ("X.509").
     * @return the key's format/encoding type
     */
    public String getFormat() {
        return "X.509";
    }

    //-------------------------------------------------------------------------
    // Public Methods
    //-------------------------------------------------------------------------

    /**
     * Returns this java.security public key's underlying
     * jsafe key.
     */
    public JSAFE_PublicKey getJsafeKey() {
        return jsafeKey;
    }

    /**
     * <p>Returns the modulus.
     */
    public BigInteger getModulus() {
        return modulus;
    }

    /**
     * <p>Returns the public exponent.
     */
    public BigInteger getPublicExponent() {
        return publicExponent;
    }


    private void loadJsafeKey(byte[] encodedKey) {
        try {
            // Any failure to load is reported as an IllegalStateException with no message; the
            // JSAFE exception is dropped.
            jsafeKey = JSAFE_PublicKey.getInstance(encodedKey, 0, "Java");

        } catch (JSAFE_UnimplementedException e) {
            throw new IllegalStateException();
        }
    }
}
