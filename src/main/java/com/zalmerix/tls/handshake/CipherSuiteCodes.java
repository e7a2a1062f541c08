/*
 * Maps the two suite ids 3 and 4 to and from their three-byte SSL v2 wire codes, and reports which
 * ids are mappable; any other input yields 0.
 */
package com.zalmerix.tls.handshake;

public final class CipherSuiteCodes
{
    /**
     * Returns 1 for the mappable ids 3 and 4 and 0 otherwise; callers test the result against 1.
     */
    public static int isValidSuite(int id) {
        int result = 0;
        
        switch (id) {
        case 3:
            result = 1;
            break;
        case 4:
            result = 1;
            break;
        default:
            break;
        }

        return result;
    }

    public static int toWireCode(int num)
    {
        int result = 0;
        switch(num)
        {
            // RSA_EXPORT_WITH_RC4_40_MD5
            case 3:
                // 131200 is the big-endian triple 2, 0, 128 and 65664 below is 1, 0, 128, the same
                // bytes encodeBody writes for these ids.
                result = 131200;
            break;
      
            // RSA_WITH_RC4_128_MD5
            case 4:
                result = 65664;
            break;
        }
        return result;
    }

    public static int fromWireCode(int src)
    {
        int result = 0;
        switch(src)
        {
            // RSA_WITH_RC4_128_MD5
            case 65664:
                result = 4;
            break;

            // RSA_EXPORT_WITH_RC4_40_MD5
            case 131200:
                result = 3;
            break;
        }
        return result;
    }
}
