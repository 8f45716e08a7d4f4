package com.ta.utdid2.util;

import android.util.Base64;

/** Base64 text of the device id's bytes; the flags are android.util.Base64's. */
public class ByteEncoder {

    public static String encodeToString(byte[] input, int flags) {
        return Base64.encodeToString(input, flags);
    }
}
