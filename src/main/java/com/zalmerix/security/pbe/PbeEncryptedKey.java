package com.zalmerix.security.pbe;

import com.zalmerix.locale.Resources;
import com.zalmerix.tls.provider.Cipher;
import com.zalmerix.tls.provider.MessageDigest;
import com.zalmerix.tls.provider.spec.KeySpec;

import java.security.NoSuchAlgorithmException;
import java.util.Random;

/**
 * This class is an implementation of PKCS#5
 * Password-Based Encryption (PBE). It encrypts or decrypts data
 * with a DES key derived from a password.
 */
public final class PbeEncryptedKey
{
    private byte[] plainData = null;
    private byte[] cipherData = null;
    private PbeParameters params = null;
    private String algorithm = null;

    /**
     * Public constructor.
     *
     * @param algorithm The name of the encryption algorithm.
     * @param data The data to decrypt.
     * @param password The password to use.
     * @param params The PBE parameters.
     */
    public PbeEncryptedKey(String algorithm, byte[] data, String password,
                           PbeParameters params)
    {
        // This constructor decrypts. The key comes from the stored salt and iteration count, so
        // the same password and parameters reproduce the key that encrypted the data.
        this.algorithm = algorithm;
        cipherData = data;
        this.params = params;

        byte[] key = deriveKey(algorithm, password, params.getSalt(),
                               params.getIterations());

        try
        {
            plainData = decrypt(algorithm, data, key);
        }
        catch(NoSuchAlgorithmException e)
        {
            // An unavailable cipher is turned into an unchecked exception, so neither constructor
            // declares NoSuchAlgorithmException.
            throw new IllegalStateException(e.getMessage());
        }
    }

    /**
     * Public constructor.
     *
     * @param algorithm The name of the encryption algorithm.
     * @param data The data to encrypt.
     * @param password The password to use.
     * @param random The random number generator used to generate the salt.
     * @param iterations The number of key derivation iterations.
     */
    public PbeEncryptedKey(String algorithm, byte[] data, String password,
                           Random random, int iterations)
    {
        this.algorithm = algorithm;
        plainData = data;

        // The salt is always 8 bytes, because PbeParameters refuses to encode or decode any other
        // length.
        byte[] salt = new byte[8];

        random.nextBytes(salt);

        params = new PbeParameters(salt, iterations);

        // The derived bytes must be at least 16 long: 8 for the DES key and 8 for the IV. MD5
        // gives exactly 16.
        byte[] key = deriveKey(algorithm, password, salt, iterations);

        try
        {
            cipherData = encrypt(algorithm, data, key);
        }
        catch(NoSuchAlgorithmException e)
        {
            throw new IllegalStateException(e.getMessage());
        }
    }

    // Sets the lowest bit of each byte so that every byte has odd parity.
    private static void setOddParity(byte tmp[])
    {
        for (int i = 0; i < tmp.length; i++)
        {
            byte b; int j;
            // This counts the set bits among bits 1 to 7 and ignores bit 0, which is then chosen
            // to make the total odd. For example, 0x02 has one such bit and stays 0x02, while 0x06
            // has two and becomes 0x07.
            for (j = 0, b = 0; j < 7; j++)
            {
                b += (byte)((tmp[i] >> (j + 1)) & 0x01);
            }

            if ((b & 0x01) == 0)
            {
                tmp[i] |= 0x01;
            }
            else
            {
                tmp[i] &= 0xfe;
            }
        }
    }

    private byte[] decrypt(String algorithm, byte[] src, byte[] key)
        throws NoSuchAlgorithmException
    {
        // The ciphertext must be a whole number of 8-byte DES blocks and at least one block, since
        // encrypt always adds 1 to 8 bytes of padding.
        if(src.length < 8)
        {
            throw new NullPointerException(Resources.getMessage("222"));
        }

        if(src.length % 8 != 0)
        {
            throw new NullPointerException(Resources.getMessage("223"));
        }

        byte[] initVector = new byte[8];
        byte[] realKey = new byte[8];
        // Bytes 0 to 7 of the derived key become the DES key and bytes 8 to 15 the IV. encrypt
        // splits the key the same way.
        System.arraycopy(key, 0, realKey, 0, 8);
        System.arraycopy(key, 8, initVector, 0, 8);

        setOddParity(realKey);
        KeySpec desKey = new KeySpec(realKey, "DES");
        Cipher cipher = Cipher.getInstance("DES");
        cipher.init(Cipher.DECRYPT_MODE, desKey, initVector);

        byte[] tmp = cipher.doFinal(src);

        byte pad = tmp[tmp.length-1];
        // the pad is 1 to 8 bytes; any other last byte means a wrong password or damaged data
        if((pad < 1) || (pad > 8))
        {
            throw new IllegalArgumentException("bad padding");
        }
        // Only the last byte is read to find the pad length. For example, a 16-byte result ending
        // in 0x03 gives 13 bytes of data.
        byte[] dest = new byte[tmp.length-pad];
        System.arraycopy(tmp, 0, dest, 0, dest.length);

        return dest;
    }

    private static byte[] encrypt(String algorithm, byte[] src, byte[] key)
        throws NoSuchAlgorithmException
    {
        // Padding is always added, 1 to 8 bytes that each hold the pad count. For example, 13
        // bytes of data get three bytes of 0x03 for 16 in total, and 16 bytes get a full block of
        // 0x08.
        byte pad = (byte)((src.length % 8 == 0) ? 8 : 8-(src.length % 8));
        byte[] realKey = new byte[8];
        byte[] initVector = new byte[8];
        byte[] block = new byte[8];
        byte[] tmp = new byte[src.length+pad];

        for(int i=0; i < 8; i++)
        {
            block[i] = pad;
        }

        System.arraycopy(key, 0, realKey, 0, 8);
        System.arraycopy(key, 8, initVector, 0, 8);

        setOddParity(realKey);
        KeySpec desKey = new KeySpec(realKey, "DES");
        Cipher cipher = Cipher.getInstance("DES");
        cipher.init(Cipher.ENCRYPT_MODE, desKey, initVector);

        System.arraycopy(src, 0, tmp, 0, src.length);
        System.arraycopy(block, 0, tmp, src.length, pad);

        return cipher.doFinal(tmp);
    }

    // The first 8 bytes of the result are the DES key, the next 8 the IV.
    private static byte[] deriveKey(String algorithm, String password,
                                    byte[] salt, int iterations)
    {
        // getBytes uses the platform default charset, so a non-ASCII password can give different
        // bytes, and so a different key, on another platform.
        byte[] src = password.getBytes();

        // With iterations of zero or less the loop never runs and null is returned. With 1 the
        // result is MD5(password followed by salt); with 2 it is MD5 of that digest, and so on.
        byte[] out = null;

        MessageDigest md = null;

        // Loop through iteration count.
        for(int i=0; i < iterations; i++)
        {
            // A new digest is created each round, so nothing carries between rounds except the
            // previous output.
            md = null;
            try
            {
                // Create an MD5 message digest.
                md = MessageDigest.getInstance("MD5");
            }
            catch(Exception e)
            {
            }

            // Check for first iteration.
            if(i == 0)
            {
                // Hash the password.
                md.update(src);

                // Hash the salt.
                md.update(salt);
            }
            else
            {
                // Hash the previous digest.
                md.update(out);
            }

            // Digest the message.
            out = md.digest();
        }

        // Return the key.
        return out;
    }

    /**
     * This method returns the encryption algorithm.
     *
     * @return The encryption algorithm.
     */
    public String getAlgorithm()
    {
        return algorithm;
    }

    /**
     * This method returns the encrypted text.
     *
     * @return The encrypted text.
     */
    public byte[] getCipherData()
    {
        return cipherData;
    }

    /**
     * This method returns the PBE parameters.
     *
     * @return The PBE parameters.
     */
    public PbeParameters getParams()
    {
        return params;
    }

    /**
     * This method returns the decrypted text.
     *
     * @return The decrypted text.
     */
    public byte[] getPlainData()
    {
        return plainData;
    }
}
