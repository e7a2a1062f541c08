/*
 * Holds the byte constants used to build and take apart single-octet tags: the top two bits give
 * the class, bit 0x20 marks a constructed encoding, and the low five bits give the tag number.
 */
package com.zalmerix.security.asn1;

/**
 * Bit masks and constant values for parsing and interpreting
 * tag byte values.
 */
public final class Asn1Tags
{
    // tag class
    public static final byte CLASS_MASK = (byte)0xc0;
    public static final byte UNIVERSAL_CLASS = (byte)0x00;
    public static final byte APPLICATION_CLASS = (byte)0x40;
    public static final byte CONTEXT_CLASS = (byte)0x80;
    public static final byte PRIVATE_CLASS = (byte)0xc0;

    // encoding
    public static final byte CONSTRUCTED_FLAG = (byte)0x20;
    /**
     * The primitive flag is zero, so a tag is primitive exactly when tag & CONSTRUCTED_MASK is 0;
     * for example, 0x30 & 0x20 is nonzero, so 0x30 is constructed.
     */
    public static final byte PRIMITIVE_FLAG = (byte)0x00;
    public static final byte CONSTRUCTED_MASK = (byte)0x20;

    // tag number
    public static final byte TAG_NUMBER_MASK = (byte)0x1f;

    // tag types
    public static final byte BOOLEAN_TAG = (byte)0x01;
    public static final byte INTEGER_TAG = (byte)0x02;
    public static final byte BIT_STRING_TAG = (byte)0x03;
    public static final byte OCTET_STRING_TAG = (byte)0x04;
    public static final byte NULL_TAG = (byte)0x05;
    public static final byte OID_TAG = (byte)0x06;
    public static final byte UTF8_STRING_TAG = (byte)0x0c;

    // constructed tag types
    public static final byte SEQUENCE_TAG = (byte)0x10;
    /**
     * SEQUENCE and SEQUENCE OF share one value, as do SET and SET OF, so a tag byte alone cannot
     * tell them apart.
     */
    public static final byte SEQUENCE_OF_TAG = (byte)0x10;
    public static final byte SET_TAG = (byte)0x11;
    public static final byte SET_OF_TAG = (byte)0x11;

    // string tag types
    public static final byte PRINTABLE_STRING_TAG = (byte)0x13;
    public static final byte T61_STRING_TAG = (byte)0x14;
    public static final byte IA5_STRING_TAG = (byte)0x16;

    // time tag types
    public static final byte UTC_TIME_TAG = (byte)0x17;
    public static final byte GENERALIZED_TIME_TAG = (byte)0x18;

    public static final byte LONG_FORM_TAG = (byte)0x1f;

    /**
     * setHighBit and setTopBit compute the same value; OR-ing 0x80 into 0x02 gives 0x82, which
     * carries the CONTEXT_CLASS bit and tag number 2.
     */
    public static byte setHighBit (byte value)
    {
        return (byte) (value | 0x80);
    }

    public static byte setTopBit (byte value)
    {
        return (byte) (value | 0x80);
    }
}
