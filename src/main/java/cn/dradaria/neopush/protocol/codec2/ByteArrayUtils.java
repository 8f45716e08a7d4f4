package cn.dradaria.neopush.protocol.codec2;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

/**
 * 字节数据 工具类
 * Note: 此类用于字节数组的截取以及字节数组到字符串的转换
 *
 */

public class ByteArrayUtils {


    /**
     * 从 src 复制 一定范围的 字节到 新数组 (包含 end)
     *
     * @param start  int   不能大于 src.length || end
     * @param end    int   不能大于 src.length
     * @return       byte[] 参数不合法时返回 null
     */

    public static byte[] copyRange(byte[] src , int start , int end) {

        byte[] ret = null;

        // Both bounds are inclusive, so each must be a valid index below src.length; any bad range
        // gives null rather than an exception.
        if ((src == null) || (src.length <= start) || (src.length <= end) || (end < start)
                || (start < 0) || (end < 0))
            return null ;

        // Inclusive end adds one: start 2, end 5 copies indices 2..5, four bytes.
        ret = new byte[end - start + 1] ;

        for (int i = 0 ; i < ret.length ; ++i) {
            ret[ i ] = src[ i + start ] ;
        }

        return ret ;
    }

    /**
     * 从一个 byte 缓冲区中 复制 一定范围的 字节到 新数组 (包含 end)
     *
     * @param bb     源缓冲区
     * @param start  起始下标
     * @param end    结束下标
     * @return       byte[] bb 为 null 时返回 null
     */
    public static byte[] copyRangeFromBuffer(ByteBuffer bb , int start , int end) {

        byte[] ret = null;

        if (bb == null)
            return null ;

        // No range check here, so end < start - 1 throws NegativeArraySizeException and indices
        // past the limit throw from get.
        ret = new byte[end - start + 1];

        for (int i = 0 ; i < ret.length ; ++i) {
            // Absolute get reads by index and leaves the buffer position unchanged.
            ret[ i ] = bb.get(start + i);
        }

        return ret ;
    }

    /**
     * 通过 以 utf-8 方式解码 字节数组 得到 字符串值
     *
     * @param data   byte[]
     * @return String
     */
    public static String toUtf8String(byte[] data) {
        String ret = null;

        try {
            // A null data array throws here; only the encoding exception is caught, and then null
            // is returned.
            ret = new String(data , "UTF-8" );
        } catch ( UnsupportedEncodingException e ) {
            e.printStackTrace();
        }

        return ret ;
    }

}
