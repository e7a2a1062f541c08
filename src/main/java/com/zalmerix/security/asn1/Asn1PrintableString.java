/*
 * Maps between Java strings and PrintableString bytes through a 128-entry lookup table built once
 * in a static block, where an entry of 1 marks an allowed ASCII code. Both encode and decodeString
 * walk the input one position at a time and map each character to one byte of the same value. Each
 * returns null as soon as a code outside the table, or unmarked in it, appears, so a result is
 * either complete or null.
 */
package com.zalmerix.security.asn1;

/**
 * An ASN.1 printable string.
 */
public final class Asn1PrintableString extends ASN1String
{
    /**
     * Indexed by character code 0 to 127, where 0 means not allowed. Every lookup first checks
     * that the code is within this range, so the index cannot overflow.
     */
    private static final int[] ALLOWED_CHARS;
    static
    {
        // declare print-able charaters
        ALLOWED_CHARS = new int[128];
        // Allowed are space, the punctuation ' ( ) + , - . / : = ?, the digits and both letter
        // cases. Characters such as '@', '*', '&' and '_' keep the default 0 and are rejected.
        ALLOWED_CHARS[' '] = 1;
        ALLOWED_CHARS['\''] = 1;
        ALLOWED_CHARS['('] = 1;
        ALLOWED_CHARS[')'] = 1;
        ALLOWED_CHARS['+'] = 1;
        ALLOWED_CHARS[','] = 1;
        ALLOWED_CHARS['-'] = 1;
        ALLOWED_CHARS['.'] = 1;
        ALLOWED_CHARS['/'] = 1;
        ALLOWED_CHARS['0'] = 1;
        ALLOWED_CHARS['1'] = 1;
        ALLOWED_CHARS['2'] = 1;
        ALLOWED_CHARS['3'] = 1;
        ALLOWED_CHARS['4'] = 1;
        ALLOWED_CHARS['5'] = 1;
        ALLOWED_CHARS['6'] = 1;
        ALLOWED_CHARS['7'] = 1;
        ALLOWED_CHARS['8'] = 1;
        ALLOWED_CHARS['9'] = 1;
        ALLOWED_CHARS[':'] = 1;
        ALLOWED_CHARS['='] = 1;
        ALLOWED_CHARS['?'] = 1;
        ALLOWED_CHARS['A'] = 1;
        ALLOWED_CHARS['B'] = 1;
        ALLOWED_CHARS['C'] = 1;
        ALLOWED_CHARS['D'] = 1;
        ALLOWED_CHARS['E'] = 1;
        ALLOWED_CHARS['F'] = 1;
        ALLOWED_CHARS['G'] = 1;
        ALLOWED_CHARS['H'] = 1;
        ALLOWED_CHARS['I'] = 1;
        ALLOWED_CHARS['J'] = 1;
        ALLOWED_CHARS['K'] = 1;
        ALLOWED_CHARS['L'] = 1;
        ALLOWED_CHARS['M'] = 1;
        ALLOWED_CHARS['N'] = 1;
        ALLOWED_CHARS['O'] = 1;
        ALLOWED_CHARS['P'] = 1;
        ALLOWED_CHARS['Q'] = 1;
        ALLOWED_CHARS['R'] = 1;
        ALLOWED_CHARS['S'] = 1;
        ALLOWED_CHARS['T'] = 1;
        ALLOWED_CHARS['U'] = 1;
        ALLOWED_CHARS['V'] = 1;
        ALLOWED_CHARS['W'] = 1;
        ALLOWED_CHARS['X'] = 1;
        ALLOWED_CHARS['Y'] = 1;
        ALLOWED_CHARS['Z'] = 1;
        ALLOWED_CHARS['a'] = 1;
        ALLOWED_CHARS['b'] = 1;
        ALLOWED_CHARS['c'] = 1;
        ALLOWED_CHARS['d'] = 1;
        ALLOWED_CHARS['e'] = 1;
        ALLOWED_CHARS['f'] = 1;
        ALLOWED_CHARS['g'] = 1;
        ALLOWED_CHARS['h'] = 1;
        ALLOWED_CHARS['i'] = 1;
        ALLOWED_CHARS['j'] = 1;
        ALLOWED_CHARS['k'] = 1;
        ALLOWED_CHARS['l'] = 1;
        ALLOWED_CHARS['m'] = 1;
        ALLOWED_CHARS['n'] = 1;
        ALLOWED_CHARS['o'] = 1;
        ALLOWED_CHARS['p'] = 1;
        ALLOWED_CHARS['q'] = 1;
        ALLOWED_CHARS['r'] = 1;
        ALLOWED_CHARS['s'] = 1;
        ALLOWED_CHARS['t'] = 1;
        ALLOWED_CHARS['u'] = 1;
        ALLOWED_CHARS['v'] = 1;
        ALLOWED_CHARS['w'] = 1;
        ALLOWED_CHARS['x'] = 1;
        ALLOWED_CHARS['y'] = 1;
        ALLOWED_CHARS['z'] = 1;
    }

    /**
     * Creates a new, uninitialized string.
     */
    public Asn1PrintableString()
    {
        super();
    }

    /**
     * Creates a new string with the specified content.
     */
    public Asn1PrintableString(byte[] content)
    {
        setBytes (content);
    }

    /**
     * Convert a Java string into a printable string.
     */
    protected byte[] encode(String chars)
    {
        int len = chars.length();
        byte[] encoding = new byte[len];
        for (int i = 0; i < len; ++i)
        {
            char c = chars.charAt(i);
            // The length check comes first, so a char of 128 or above is rejected before it is
            // used as an index. For example, "A@" returns null at i = 1 because ALLOWED_CHARS['@']
            // is 0.
            if (c >= ALLOWED_CHARS.length || ALLOWED_CHARS[c] == 0)
            {
                // not a printable character
                return null;
            }
            // Allowed codes are all below 128, so the narrowing cast keeps the value: "A b"
            // becomes 0x41, 0x20, 0x62.
            encoding[i] = (byte) c;
        }
        return encoding;
    }

    /**
     * Convert a byte array into a Java string.
     * Bytes are binary-converted into characters of the same value
     * (with high byte missing zeros).
     * @param content the bytes to convert.
     */
    protected String decodeString(byte[] content)
    {
        char[] chars = new char[content.length];
        for (int i = 0; i < content.length; ++i)
        {
            byte b = content[i];
            // Java bytes are signed, so 0x80 to 0xff arrive as negatives; testing b < 0 first both
            // rejects them and keeps the index within 0 to 127.
            if (b < 0 || ALLOWED_CHARS[b] == 0)
            {
                return null;
            }
            chars[i] = (char) b;
        }
        // An empty array passes the loop untouched and gives an empty string, not null.
        return new String(chars);
    }

    /**
     * Obtains the natural tag (without tag overriding).
     * @return <code>Asn1Tags.PRINTABLE_STRING_TAG</code>.
     */
    public byte getNaturalTag ()
    {
        return Asn1Tags.PRINTABLE_STRING_TAG;
    }
}
