package org.lasque.tusdk.core.utils;

/** Stand-in for TuSDK's string helper. */
public class StringHelper {
    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }
}
