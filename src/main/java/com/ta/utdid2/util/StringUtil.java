package com.ta.utdid2.util;

public class StringUtil {

    public static boolean isEmpty(String str) {
        return str == null || str.length() <= 0;
    }
}
