package cn.dradaria.neopush.protocol.codec2;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class HmacSha1Utils {
    /**
     * 得到 16进制 格式的 字符串值 的方法
     *
     * @param bytes byte[] 原始的 字节数组
     * @return String 格式化为 16进制的 字符串值
     */
    public static String toHexString(byte[] bytes) {
        // Each byte becomes exactly two lowercase hex digits, so a 20-byte HMAC-SHA1 digest gives
        // 40 characters.
        String ret = "" ;
        String stmp ;

        for (int i = 0 ; i < bytes.length ; ++i) {
            // bytes[i] & 0xFF 将 byte值 转换为 无符号整型
            stmp = Integer.toHexString(bytes[ i ] & 0xFF) ;

            // 如果长度为 1 小于 2 则在其前 添加一个0
            if (stmp.length() == 1) {
                // Without the padding, 0x0A would print as "a" and shift every later byte.
                ret += "0" ;
            }

            // String concatenation in a loop is quadratic, which is fine for digest-sized input.
            ret += stmp ;
        }

        return ret ;
    }

    /**
     * 将 text 以 key 为密钥进行 hmac_sha1 计算得到结果
     *
     * @param text HMAC_SHA1 原字符串值
     * @param key  HMAC_SHA1 的密钥
     * @return HMAC-SHA1 后的格式化为 16进制的 字符串值
     * @throws NoSuchAlgorithmException
     * @throws UnsupportedEncodingException
     * @throws InvalidKeyException
     * @throws IllegalArgumentException
     */
    public static String hmacSha1(String text , String key)
            throws NoSuchAlgorithmException, UnsupportedEncodingException, InvalidKeyException,
            IllegalArgumentException {

        // 获取 HMAC_SHA1 实例

        Mac mac = Mac.getInstance("HmacSHA1" );

        // 根据密钥 构造 HMAC_SHA1 的密钥参数

        SecretKeySpec secret = new SecretKeySpec(key.getBytes("UTF-8" ) ,
                mac.getAlgorithm());

        // 使用指定的密钥 初始化 HMAC_SHA1

        mac.init(secret);

        // 计算后的 二进制 数据

        byte[] digest = mac.doFinal(text.getBytes()) ;

        // The key is encoded as UTF-8 but text.getBytes() uses the platform default charset, so
        // non-ASCII text depends on the device locale; a null key or text throws
        // NullPointerException.
        return toHexString(digest) ;
    }
}
