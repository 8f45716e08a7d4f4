package com.dradaria.reyun.utils.crypto;

import java.math.BigInteger;

/**
 * RSA (1024 bit, public exponent 65537) for the session key of an encrypted payload.
 */
class AppLog {
    private static final BigInteger PUBLIC_EXPONENT = BigInteger.valueOf(65537);

    /**
     * @param modulus 十六进制的公钥模数
     */
    static BigInteger parseModulus(String modulus) {
        return new BigInteger(modulus, 16);
    }

    /**
     * @return data 用模数 n 加密的 128 字节密文
     */
    static byte[] encrypt(BigInteger n, byte[] data) {
        byte[] c = new BigInteger(1, data).modPow(PUBLIC_EXPONENT, n).toByteArray();
        byte[] out = new byte[128];
        int len = Math.min(c.length, 128);
        System.arraycopy(c, c.length - len, out, 128 - len, len);
        return out;
    }
}
