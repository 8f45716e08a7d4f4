package com.ta.utdid2.util;

/** Byte conversions for the device id. */
public class ByteUtil {

    /** The int's four bytes, most significant first. */
    public static byte[] intToBytes(int value) {
        return new byte[] {(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
    }
}
