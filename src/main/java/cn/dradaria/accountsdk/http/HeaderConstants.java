/*
 * Defines request header name constants and builds a ROM version string that is cached in a static
 * field. getRomVersion returns the cached value when it is non-empty; otherwise the private
 * builder reads a system property through reflection, appends the platform release and caches the
 * result. A public setter can replace the cached value, and setting null or an empty string makes
 * the next get rebuild it. A second reflective helper looks up an optional class by name, gets its
 * singleton and calls its getDeviceId, returning an empty string when any step fails.
 */
package cn.dradaria.accountsdk.http;

import android.os.Build;
import android.text.TextUtils;

import cn.dradaria.accountsdk.common.SDKLogUtils;

import java.lang.reflect.Method;

public class HeaderConstants {
    public static final String HEADER_MODEL = "X-Nubia-Model";

    public static final String HEADER_SDKVER = "X-Nubia-SdkVer";

    public static final String HEADER_SYSVER = "X-Nubia-SysVer";

    public static final String HEADER_ROMVER = "X-Nubia-RomVer";

    public static final String HEADER_DEVICE_ID = "X-Nubia-DeviceId";

    public static final String HEADER_APKVER = "X-Nubia-ApkVer";

    public static final String HEADER_OAUTH_SDKVER = "X-Nubia-oAuthSdkVer";

    /**
     * Shared by all callers and null until the first get or set.
     */
    private static String romVersion;

    public static String getRomVersion() {

        // Only a non-empty cached value is returned; null or "" falls through to a rebuild, so an
        // empty override never sticks.
        if (!TextUtils.isEmpty(romVersion)) {
            return romVersion;
        }

        return setRomVersion();

    }

    public static void setRomVersion(final String romVer) {
        romVersion = romVer;
    }

    private static String setRomVersion() {
        // Example: a property of "unknown" and a release of "13" produce "unknown_13".
        String rebootVer = getUiVersion();
        try {
            rebootVer = rebootVer + "_" + Build.VERSION.RELEASE;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Stored through the public setter so later calls return the cached string without
        // reflection.
        setRomVersion(rebootVer);
        return rebootVer;
    }

    // Reads the ROM id from the hidden android.os.SystemProperties class via reflection
    private static String getUiVersion() {
        String version = "unknown";
        try {
            Class j = Class.forName("android.os.SystemProperties");
            if (j != null) {
                Method m = j.getDeclaredMethod("get", String.class, String.class);
                // The get method is static, so the receiver argument is ignored; the second
                // argument is the default returned when the property is unset, and any reflection
                // failure keeps the "unknown" fallback.
                version = (String) m.invoke(j, "ro.build.rom.internal.id", "unknown");
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        }
        SDKLogUtils.e("getUiVersion:" + version);
        return version;
    }

    // Asks the optional ReYun SDK for the device id via reflection; empty if unavailable
    private static String getDeviceId() {
        String str = "";
        try {
            Class<?> mReYunSDKClass = Class.forName("com.dradaria.reyun.sdk.ReYunSDK");
            if (mReYunSDKClass != null) {
                Method method = mReYunSDKClass.getDeclaredMethod("getInstance");
                if (method != null) {
                    // getInstance is static, so invoke gets a null receiver; its result is the
                    // receiver for getDeviceId.
                    Object obj = method.invoke(null);
                    Method method2 = mReYunSDKClass.getDeclaredMethod("getDeviceId");
                    if (method2 != null) {
                        Object obj2 = method2.invoke(obj);
                        // A null or non-String result leaves the empty default.
                        if (obj2 instanceof String) {
                            str = (String) obj2;
                        }
                    }
                }
            }
        } catch (Exception e) {
            SDKLogUtils.d("getDeviceId Exception");
        }
        return str;
    }
}
