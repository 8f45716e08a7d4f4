package cn.dradaria.upgrade.config;

/**
 * Chooses test or production endpoints from one process-wide flag.
 */
public class UpgradeUrls {
    private static boolean testMode = false;

    /**
     * Not synchronized or volatile; set it before any URL is read.
     */
    public static void setTestMode(boolean enabled) {
        testMode = enabled;
    }
    public static String getVersionUrl() {
        return testMode ? "https://update-test.example/service/get_version.do" : "https://update.example/service/get_version.do";
    }

    public static String getVersionWithConfigUrl() {
        return testMode ? "https://update-test.example/service/get_version_with_config.do" : "https://update.example/service/get_version_with_config.do";
    }

    public static String getUpgradeReportUrl() {
        return testMode ? "https://update-test.example/service/upgrade_report.do" : "https://update.example/service/upgrade_report.do";
    }
}
