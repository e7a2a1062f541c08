package com.zalmerix.tls.provider.keys;

import com.zalmerix.tls.record.RecordCodec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.PublicKey;

/**
 * <p><strong>DH Public Key Encoding</strong>
 * <p>The DH public key is encoded as its prime, base and public value,
 * each written as a TLS vector.
 */
public final class DHPublicKey implements PublicKey {

    //-------------------------------------------------------------------------
    // Class and Instance Variables
    //-------------------------------------------------------------------------

    /** The dh public value */
    private BigInteger publicValue;

    /** The dh prime value */
    private BigInteger prime;

    /** The dh base */
    private BigInteger base;


    //-------------------------------------------------------------------------
    // Constructors
    //-------------------------------------------------------------------------

    public DHPublicKey(BigInteger pub, BigInteger p, BigInteger g) {
        // References are stored as given; nothing checks them for null or range.
        publicValue = pub;
        prime = p;
        base = g;
    }


    //-------------------------------------------------------------------------
    // DHPublicKey Implementation
    //-------------------------------------------------------------------------

    /**
     * <p>Returns the key's algorithm.
     */
    public String getAlgorithm() {
        return "DH";
    }

    /**
     * <p>Returns the key's prime, base and public value in TLS encoding.
     */
    public byte[] getEncoded() {
        // Field order is prime, base, then public value; a reader of this encoding must parse the
        // three vectors in that order.
        try {
            // get the underlying stream
            ByteArrayOutputStream out = new ByteArrayOutputStream();

            // write out the prime
            RecordCodec.writeVector16(RecordCodec.toUnsignedBytes(prime), out);

            // write out the base
            RecordCodec.writeVector16(RecordCodec.toUnsignedBytes(base), out);

            // finally write out the public key
            byte[] key = RecordCodec.toUnsignedBytes(publicValue);
            RecordCodec.writeVector16(key, out);

            // return the byte[]
            return out.toByteArray();

        } catch (IOException e) {
            // On an IOException the caller gets null rather than a partial encoding.
            return null;
        }
    }

    /**
     * <p>Returns the key's format ("TLS").
     * @return the key's format/encoding type
     */
    public String getFormat() {
        // The format name matches the vector encoding returned by getEncoded, not an X.509
        // structure.
        return "TLS";
    }

    /**
     * <p>Returns this DH Public Key's base.
     */
    public BigInteger getBase() {
        return base;
    }

    /**
     * <p>Returns this DH Public Key's prime.
     */
    public BigInteger getPrime() {
        return prime;
    }

    /**
     * <p>Returns this DH Public Key's public value.
     */
    public BigInteger getPublicValue() {
        return publicValue;
    }
}
