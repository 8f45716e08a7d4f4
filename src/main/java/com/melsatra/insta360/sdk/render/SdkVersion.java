/*
 * Supplies the fixed version string that statistic uploads send as sdk_version.
 */
package com.melsatra.insta360.sdk.render;

/**
 * SDK版本
 */
public class SdkVersion {

    /**
     * 获取SDK版本
     *
     * @return SDK版本
     */
    public static String getVersion() {
        return "2.3.1";
    }
}
