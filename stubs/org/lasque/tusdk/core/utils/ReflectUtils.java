package org.lasque.tusdk.core.utils;

/** Stand-in for TuSDK's reflection helper: a class's instance from its no-argument constructor. */
public class ReflectUtils {
    public static Object classInstance(Class<?> clazz) {
        try {
            return clazz.newInstance();
        } catch (Exception e) {
            TLog.e("classInstance %s: %s", clazz, e);
            return null;
        }
    }
}
