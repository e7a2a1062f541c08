/*
 * Checks the ASN.1 DER layer: primitive types, a sequence and a distinguished name are encoded and
 * read back, an openssl-made certificate is decoded field by field and re-encoded byte for byte,
 * the decoder is fed one byte per read, the encoder's SET ordering is checked, DSA and EC keys are
 * decoded, and malformed input must fail with given resource messages. roundTrip encodes a value
 * and decodes the bytes into a fresh instance, so a pass shows encode and decode agree. der writes
 * bytes as int literals so values above 0x7f need no casts, and gmt builds GMT calendars from
 * one-based months.
 */
package com.zalmerix.security.asn1;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalmerix.locale.Resources;
import com.zalmerix.security.keyinfo.DsaPrivateKeyInfo;
import com.zalmerix.security.keyinfo.KeyInfo;
import com.zalmerix.security.keys.DsaParameters;
import com.zalmerix.security.keyspec.DsaKeySpecCodec;
import com.zalmerix.security.x509.Certificate2;
import com.zalmerix.security.x509.DistinguishedName;
import com.zalmerix.security.x509.TbsCertificate;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateParsingException;
import java.security.spec.DSAPrivateKeySpec;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HexFormat;
import java.util.TimeZone;
import org.junit.jupiter.api.Test;

/** DER decoding and encoding of the ASN.1 types, certificates and keys (data made by openssl). */
class DerDecodingTest {

    static byte[] resource(String name) throws Exception {
        try (InputStream in = DerDecodingTest.class.getResourceAsStream("/certs/" + name)) {
            return in.readAllBytes();
        }
    }

    /**
     * The copy is returned so the caller can read the decoded fields straight off it.
     */
    static <T extends ASN1Type> T roundTrip(ASN1Type value, T copy) throws Exception {
        copy.decode(value.encode());
        return copy;
    }

    static byte[] der(int... bytes) {
        byte[] b = new byte[bytes.length];
        for (int i = 0; i < b.length; i++) {
            // The cast keeps the low eight bits, so 0xff becomes the byte -1.
            b[i] = (byte) bytes[i];
        }
        return b;
    }

    static Calendar gmt(int y, int mon, int d, int h, int min, int s) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        // clear drops the current time's milliseconds and other fields, so the result equals a
        // time decoded from whole seconds; set takes zero-based months, hence mon - 1.
        c.clear();
        c.set(y, mon - 1, d, h, min, s);
        return c;
    }

    @Test
    void primitivesRoundTrip() throws Exception {
        BigInteger n = new BigInteger("-129");
        // In two's complement -129 needs two bytes: 65536 - 129 = 65407 = 0xff7f, so tag 2, length
        // 2, then ff 7f.
        assertArrayEquals(der(2, 2, 0xff, 0x7f), new ASN1Integer(n).encode());
        assertEquals(n, roundTrip(new ASN1Integer(n), new ASN1Integer()).getValue());

        BitString bits = new BitString(der(0xa5, 0xf0));
        // The low four bits of 0xf0 are marked unused; the round trip must keep both bytes and the
        // count of 4.
        bits.setUnusedBits(4);
        BitString bits2 = roundTrip(bits, new BitString());
        assertArrayEquals(der(0xa5, 0xf0), bits2.getEncoded());
        assertEquals(4, bits2.getUnusedBits());

        assertArrayEquals(der(1, 2, 3),
            roundTrip(new ASN1OctetString(der(1, 2, 3)), new ASN1OctetString()).getEncoded());
        // The first two arcs join as 40 * 1 + 2 = 0x2a; 840 = 6 * 128 + 72 gives 0x86 0x48; 113549
        // = 6 * 16384 + 119 * 128 + 13 gives 0x86 0xf7 0x0d; then 1, 1, 5, for 9 content bytes.
        assertArrayEquals(der(6, 9, 0x2a, 0x86, 0x48, 0x86, 0xf7, 0x0d, 1, 1, 5),
            new ObjectIdentifier("1.2.840.113549.1.1.5").encode());
        assertEquals("1.2.840.113549.1.1.5",
            roundTrip(new ObjectIdentifier("1.2.840.113549.1.1.5"), new ObjectIdentifier()).toString());
        // The copy starts as false, so reading true proves that decode set it.
        assertTrue(roundTrip(new ASN1Boolean(true), new ASN1Boolean(false)).booleanValue());
        // a NULL ends the input: its empty content must still read
        assertArrayEquals(der(5, 0), new ASN1Null().encode());
        new ASN1Null().decode(der(5, 0));

        ASN1String[] strings = { new Asn1PrintableString(), new Asn1T61String(), new IA5String(), new UTF8String() };
        String[] values = { "Test Org (1)", "caf\u00e9", "a@b.example", "\u00e9t\u00e9 \u4e2d" };
        // PrintableString, T61String, IA5String and UTF8String tags, checked against the first
        // byte of each encoding.
        int[] tags = { 0x13, 0x14, 0x16, 0x0c };
        for (int i = 0; i < strings.length; i++) {
            strings[i].setString(values[i]);
            byte[] enc = strings[i].encode();
            assertEquals(tags[i], enc[0]);
            // A fresh instance of the same class is needed to decode into, made with its
            // no-argument constructor.
            ASN1String copy = strings[i].getClass().getDeclaredConstructor().newInstance();
            copy.decode(enc);
            assertEquals(values[i], copy.getString());
        }
        // After the tag and one length byte, bytes 2 and 3 of the UTF8String must be the two UTF-8
        // bytes of the first character.
        assertArrayEquals("\u00e9".getBytes(StandardCharsets.UTF_8), Arrays.copyOfRange(strings[3].encode(), 2, 4));

        // times are decoded only (their encoding is not supported)
        Asn1UtcTime utc = new Asn1UtcTime();
        // UTCTime content is YYMMDDHHMMSSZ, 13 bytes; the two-digit year 99 must read as 1999.
        utc.decode(der(0x17, 13, '9', '9', '1', '2', '3', '1', '2', '3', '5', '9', '5', '8', 'Z'));
        assertEquals(gmt(1999, 12, 31, 23, 59, 58).getTime(), utc.getCalendar().getTime());
        Asn1GeneralizedTime gen = new Asn1GeneralizedTime();
        // GeneralizedTime carries a four-digit year, so its content is 15 bytes.
        gen.decode(der(0x18, 15, '2', '0', '5', '0', '0', '1', '0', '2', '0', '3', '0', '4', '0', '5', 'Z'));
        assertEquals(gmt(2050, 1, 2, 3, 4, 5).getTime(), gen.getCalendar().getTime());
    }

    @Test
    void sequenceAndNameRoundTrip() throws Exception {
        // Small values are enough to test the SEQUENCE of three INTEGERs; they must come back as
        // p, q and g in that order.
        DsaParameters params = roundTrip(new DsaParameters(BigInteger.valueOf(23),
            BigInteger.valueOf(11), BigInteger.valueOf(4)), new DsaParameters());
        assertEquals(BigInteger.valueOf(23), params.getP());
        assertEquals(BigInteger.valueOf(11), params.getQ());
        assertEquals(BigInteger.valueOf(4), params.getG());

        // "OU=Unit + CN=test.example.com" is a single multi-valued RDN; the text must come back
        // exactly both from parsing and after the DER round trip.
        String dn = "C=US, ST=California, O=Test Org, OU=Unit + CN=test.example.com, EMAIL=a@b.example";
        DistinguishedName name = new DistinguishedName(dn);
        assertEquals(dn, name.toString());
        assertEquals(dn, roundTrip(name, new DistinguishedName()).toString());
    }

    @Test
    void certificateDecodes() throws Exception {
        byte[] der = resource("rsa1024-sha1.der");
        Certificate2 cert = new Certificate2();
        cert.decode(der);
        // as `openssl x509 -text` shows them
        assertEquals(3, cert.getVersionNumber());
        assertEquals(BigInteger.valueOf(0x1234), cert.getSerialNumber());
        String name = "C=US, ST=California, L=Palo Alto, O=Test Org, OU=Unit, CN=test.example.com";
        assertEquals(name, cert.getIssuer().toString());
        assertEquals(name, cert.getSubject().toString());
        assertEquals(gmt(2026, 12, 12, 15, 27, 58).getTime(), cert.getValidity().getNotBefore().getTime());
        assertEquals(gmt(2036, 12, 9, 15, 27, 58).getTime(), cert.getValidity().getNotAfter().getTime());
        assertEquals("SHA1withRSA", cert.getSignatureAlgorithmName());
        assertEquals("1.2.840.113549.1.1.5", cert.getSignatureAlgorithmOid());
        assertEquals("RSA", cert.getSubjectPublicKey().getAlgorithm().getAlgorithmName());
        assertEquals(128, cert.getSignatureValue().length);
        assertTrue(cert.getTbsCertificate().getExtensions().getBasicConstraints().isCa());
        // the TBS bytes: the second element of the outer SEQUENCE (4 + 4 + 537 bytes)
        assertArrayEquals(Arrays.copyOfRange(der, 4, 545), cert.getTbsBytes());
        // Re-encoding the decoded certificate must give back exactly the bytes read.
        assertArrayEquals(der, cert.encode());
    }

    @Test
    void decoderTakesShortReadsAndCollectsEachByteOnce() throws Exception {
        byte[] der = resource("rsa1024-sha1.der");
        // a stream that hands over one byte per read, as a socket may
        InputStream slow = new FilterInputStream(new ByteArrayInputStream(der)) {
            public int read(byte[] b, int off, int len) throws IOException {
                // Capping each read at one byte forces the decoder to loop until it has the bytes
                // it needs.
                return super.read(b, off, Math.min(len, 1));
            }
        };
        Certificate2 cert = new Certificate2();
        cert.decode(new DERDecoder(slow));
        assertArrayEquals(der, cert.encode());

        // peeking at the next tag while collecting does not collect it
        DERDecoder peeked = new DERDecoder(der(2, 1, 5));
        // From here on the decoder collects the bytes it reads; if peekTag collected the tag byte,
        // getBytes would hold 2, 2, 1, 5.
        peeked.startCollecting();
        assertEquals(2, peeked.peekTag());
        new ASN1Integer().decode(peeked);
        assertArrayEquals(der(2, 1, 5), peeked.getBytes());
    }

    @Test
    void encoderWritesDer() throws Exception {
        // SET: universal tags before context-specific [0] (bytes compared unsigned); raw bytes give only their range
        ASN1Integer implicit = new ASN1Integer(BigInteger.valueOf(7));
        // 0x80 is the context-specific [0] tag, which replaces the INTEGER tag 2 of this value.
        implicit.setTag((byte) 0x80);
        ASN1Set set = new ASN1Set() {
            protected void readContent(Visitor v) {
            }

            protected void writeContent(ASN1Visitor v) throws CertificateEncodingException {
                implicit.encode(v);
                new ASN1Integer(BigInteger.valueOf(5)).encode(v);
                // Offset 1 and length 3 write only 4, 1, 1, a one-byte OCTET STRING; the 9 at each
                // end stays out.
                v.writeRaw(der(9, 4, 1, 1, 9), 1, 3);
            }
        };
        // The elements were written as 0x80, 2, 4 but come out sorted by their encodings, 02 01
        // 05, 04 01 01, 80 01 07, under the SET tag 0x31 with length 9.
        assertArrayEquals(der(0x31, 9, 2, 1, 5, 4, 1, 1, 0x80, 1, 7), set.encode());

        // SET OF: 0x7f sorts before 0x80
        ASN1Tagged setOf = new ASN1Tagged(new ASN1OctetString()) {
        };
        setOf.addIfSameTag(new ASN1OctetString(der(0x80)));
        setOf.addIfSameTag(new ASN1OctetString(der(0x7f)));
        // Compared unsigned, 04 01 7f comes before 04 01 80; a signed compare would put 0x80
        // (-128) first.
        assertArrayEquals(der(0x31, 6, 4, 1, 0x7f, 4, 1, 0x80), setOf.encode());

        // an OID that is not valid has no encoding
        assertNull(new ObjectIdentifier("1").getEncoded());

        // a version 1 TBSCertificate (no version field) is written back without one
        TbsCertificate tbs = new TbsCertificate();
        tbs.decode(HexFormat.of().parseHex("304a020105300d06092a864886f70d01010505003000301e170d3236303130313030303030305a"
            + "170d3336303130313030303030305a30003012300d06092a864886f70d0101010500030100"));
        // Right after the two-byte SEQUENCE header the encoding must start with the serial INTEGER
        // 5, not a [0] version field.
        assertArrayEquals(der(2, 1, 5), Arrays.copyOfRange(tbs.encode(), 2, 5));
    }

    @Test
    void dsaAndEcKeysDecode() throws Exception {
        DsaKeySpecCodec dsa = new DsaKeySpecCodec();
        // The key is read from the DSA private key file openssl writes in its own format.
        dsa.decode(resource("dsa1024-openssl.der"));
        DSAPrivateKeySpec spec = dsa.toKeySpec();
        assertEquals(1024, spec.getP().bitLength());
        assertEquals(160, spec.getQ().bitLength());
        // g to the power q mod p equal to 1 shows that p, q and g were read into the right fields.
        assertEquals(BigInteger.ONE, spec.getG().modPow(spec.getQ(), spec.getP()));
        // the same key as openssl writes it in PKCS#8
        byte[] pkcs8 = resource("dsa1024-pkcs8.der");
        // Encoding the decoded values as PKCS#8 must give openssl's file byte for byte.
        assertArrayEquals(pkcs8, new DsaPrivateKeyInfo(
            new DsaParameters(spec.getP(), spec.getQ(), spec.getG()), spec.getX()).encode());
        DsaPrivateKeyInfo info = new DsaPrivateKeyInfo();
        info.decode(pkcs8);
        assertEquals(spec.getX(), info.toKeySpec().getX());
        assertEquals(spec.getP(), info.toKeySpec().getP());

        KeyInfo ec = new KeyInfo();
        ec.decode(resource("ec-sect163k1-sec1.der"));
        assertEquals(new BigInteger("7226ED5CB727B473191DBD74DDA82670ECD18DD2", 16),
            new BigInteger(1, ec.getKeyData()));
    }

    @Test
    void decoderRejectsBadInput() throws Exception {
        byte[] der = resource("rsa1024-sha1.der");
        CertificateParsingException e = assertThrows(CertificateParsingException.class,
            () -> new Certificate2().decode(Arrays.copyOf(der, 300)));
        assertEquals(Resources.getMessage("211"), e.getMessage());
        // an OCTET STRING where an INTEGER is expected
        e = assertThrows(CertificateParsingException.class, () -> new ASN1Integer().decode(der(4, 1, 0)));
        assertEquals(Resources.getMessage("204"), e.getMessage());
        // five length bytes
        e = assertThrows(CertificateParsingException.class,
            () -> new ASN1Integer().decode(der(2, 0x85, 0, 0, 0, 0, 1, 0)));
        assertEquals(Resources.getMessage("206"), e.getMessage());
        // a SEQUENCE with bytes left over after its content
        e = assertThrows(CertificateParsingException.class,
            () -> new DsaParameters().decode(der(0x30, 11, 2, 1, 23, 2, 1, 11, 2, 1, 4, 5, 0)));
        assertEquals(Resources.getMessage("210"), e.getMessage());
    }
}
