/*
 * Builds upgrade service URLs by appending a fixed path to a base. The base comes from a system
 * property when it is set, otherwise from the test or production host chosen by testMode.
 */
package cn.dradaria.upgrade.config;

public class UpgradeUrls {
    private static boolean testMode = false;

    /**
     * Affects only URLs built after the call, and the system property, when set, still takes
     * precedence.
     */
    public static void setTestMode(boolean enabled) {
        testMode = enabled;
    }
    /** The upgrade server's base is the system property neoshare.upgrade.base when it is set. */
    private static String url(String path) {
        String base = System.getProperty("neoshare.upgrade.base");
        if (base != null) {
            return base + path;
        }
        return (testMode ? "https://update-test.example/" : "https://update.example/") + path;
    }

    public static String getVersionUrl() {
        return url("service/get_version.do");
    }

    public static String getVersionWithConfigUrl() {
        return url("service/get_version_with_config.do");
    }

    public static String getUpgradeReportUrl() {
        return url("service/upgrade_report.do");
    }
}
