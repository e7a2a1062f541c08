package com.zalmerix.tls.provider.spec;

import java.math.BigInteger;

/**
 * The group of a Diffie-Hellman key exchange: the prime and the base.
 */
public final class DHParameterSpec {

    /** RFC 2409 group 2, the 1024-bit MODP group */
    private static final String PRIME_1024 =
        "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74"
        + "020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F1437"
        + "4FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7ED"
        + "EE386BFB5A899FA5AE9F24117C4B1FE649286651ECE65381FFFFFFFFFFFFFFFF";

    /** A 512-bit safe prime for the export suites */
    private static final String PRIME_512 =
        "FFFFFFFFFFFFFFFF8B479B3A6E8DE86C294188F0BF2CD86CDB950ADB36D0F61F"
        + "D51E46F69C99ED95ABE5A7BBB230A6ED1D0B4506B5317284FFFFFFFFFFFFFFFF";

    private BigInteger prime;
    private BigInteger base;

    /** The default group, 1024 bits. */
    public DHParameterSpec() {
        this(new BigInteger(PRIME_1024, 16), BigInteger.TWO);
    }

    /** The fixed group of the given size; 512 gives the export group, any other the default. */
    public DHParameterSpec(int primeBits) {
        this(new BigInteger(primeBits == 512 ? PRIME_512 : PRIME_1024, 16), BigInteger.TWO);
    }

    public DHParameterSpec(BigInteger prime, BigInteger base) {
        this.prime = prime;
        this.base = base;
    }

    public BigInteger getPrime() {
        return prime;
    }

    public BigInteger getBase() {
        return base;
    }
}
