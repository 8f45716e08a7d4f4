package cn.dradaria.neopush.commons;

/**
 * The push app's own registration and its servers. The servers' base URL is read from the system
 * property {@code neopush.base} when set, else this machine's {@code https://127.0.0.1:8443/}.
 */
public class BuildConfig {
    public static final String appId = "neopush";
    public static final String appKey = "neopush-app-key";
    public static final String APP_ID = appId;
    public static final String API_KEY = appKey;

    private static final String BASE = System.getProperty("neopush.base", "https://127.0.0.1:8443/");
    /** Device report; answers the ticket with the push servers. */
    public static String strategyUrl = BASE + "strategy";
    /** Start-up report. */
    public static String ticketUrl = BASE + "ticket";

    private static volatile boolean testMode;

    public static boolean isTestBuild() {
        return testMode;
    }

    public static void setTestMode(boolean test) {
        testMode = test;
    }
}
