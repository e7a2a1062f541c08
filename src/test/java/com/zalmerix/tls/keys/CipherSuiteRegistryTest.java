/*
 * Checks the cipher suite registry's lookups by name and by numeric id. Also checks how it reads
 * suite codes from a stream: three bytes each in SSL2 form and two bytes otherwise.
 */
package com.zalmerix.tls.keys;

import com.zalmerix.tls.session.CipherSuites;

import java.io.ByteArrayInputStream;
import java.security.NoSuchAlgorithmException;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class CipherSuiteRegistryTest {

    @Test
    void findsSuitesByNameAndById() throws Exception {
        // A lower-case name still finds the suite, and the lookups by name and by id return the
        // same instance.
        SessionParams rc4 = CipherSuiteRegistry.findByName("rsa_with_rc4_128_md5");
        assertEquals(4, rc4.getId());
        assertSame(rc4, CipherSuiteRegistry.findById(4));
        assertEquals("RSA_EXPORT_WITH_RC4_40_MD5", CipherSuiteRegistry.findById(3).getName());
        assertThrows(NoSuchAlgorithmException.class, () -> CipherSuiteRegistry.findById(0));
        assertThrows(NoSuchAlgorithmException.class, () -> CipherSuiteRegistry.findByName("RSA_WITH_IDEA_CBC_SHA"));
    }

    @Test
    void readsTwoAndThreeByteCodesAndConsumesUnknownOnes() throws Exception {
        // SSL2 cipher kinds: 00 00 0A names an SSL3 suite, 01 00 80 an SSL2 kind, then 00 00 04
        ByteArrayInputStream v2 = new ByteArrayInputStream(new byte[] {0, 0, 0x0A, 1, 0, (byte) 0x80, 0, 0, 4});
        assertEquals(0x0A, CipherSuiteRegistry.readCipherSuite(v2, CipherSuites.SSL2_VERSION).getId());
        // The SSL2-only kind fails, but its three bytes are still consumed, because the next read
        // lands on 00 00 04.
        assertThrows(NoSuchAlgorithmException.class, () -> CipherSuiteRegistry.readCipherSuite(v2, CipherSuites.SSL2_VERSION));
        assertEquals(4, CipherSuiteRegistry.readCipherSuite(v2, CipherSuites.SSL2_VERSION).getId());

        // 2-byte codes: 0x0007 (IDEA) is not supported, then 0x0035
        ByteArrayInputStream v3 = new ByteArrayInputStream(new byte[] {0, 7, 0, 0x35});
        assertThrows(NoSuchAlgorithmException.class, () -> CipherSuiteRegistry.readCipherSuite(v3, CipherSuites.SSL3_VERSION));
        assertEquals("RSA_WITH_AES_256_CBC_SHA", CipherSuiteRegistry.readCipherSuite(v3, CipherSuites.SSL3_VERSION).getName());
        // Nothing is left after the two reads, so the unsupported two-byte code was consumed as
        // well.
        assertEquals(0, v3.available());
    }
}
