package cn.dradaria.neoshare.constants;

/**
 * Server bases and client identity for the app's API. Every base (general, photo, secure photo,
 * insecure, CDN, static CDN, image, upload) is read on each call from the Java system property
 * {@code neoshare.api.base} when it is set, else from {@link #DEFAULT_BASE}, a server on this
 * machine.
 */
public class ApiConfig {

    public static final String BASE_PROPERTY = "neoshare.api.base";
    public static final String DEFAULT_BASE = "http://127.0.0.1:8090/";

    /** The installed version code, filled by XApplication at start. */
    public static int configRevision;
    /** The installed version name, filled by XApplication at start. */
    public static String accessToken = "";
    public static String versionName = cn.dradaria.neoshare.BuildConfig.VERSION_NAME;
    public static final String APK_VERSION = cn.dradaria.neoshare.BuildConfig.VERSION_NAME;

    /**
     * The app's client id and secret at the account server (the account SDK refuses empty ones);
     * the account server stand-in is made with the same pair.
     */
    public static final String clientKey = "neoshare";
    public static final String clientSecret = "neoshare-client";
    public static final String CLIENT_KEY = clientKey;
    public static final String SIGN_KEY = clientSecret;
    public static final String appId = "";
    public static final String appSecret = "";
    /** The app's id at the ad platform: ADInstance attaches the ad SDK with it (an empty id makes the SDK refuse). */
    public static final String appVersion = "neoshare";
    /** The app's id and key at the mall's pay component (its orders are refused without them). */
    public static final String secondaryAppId = "neoshare-mall";
    public static final String secondaryAppSecret = "neoshare-mall-key";
    public static final String searchKeyId = "";
    public static final String searchKey = "";

    public static final String API_HOST_URL = getHostUrl();
    public static final String staticCdnUrl = getStaticCdnUrl();
    public static final String inviteUrl = getApiUrl() + "invite/";

    /** The base, always ending with a slash. */
    private static String base() {
        String base = System.getProperty(BASE_PROPERTY);
        if (base == null || base.length() == 0) {
            base = DEFAULT_BASE;
        }
        return base.endsWith("/") ? base : base + "/";
    }

    public static String getHostUrl() {
        return base();
    }

    public static String getApiUrl() {
        return base();
    }

    public static String getPhotoApiUrl() {
        return base();
    }

    public static String getSecurePhotoApiUrl() {
        return base();
    }

    public static String getInsecureApiUrl() {
        return base();
    }

    public static String getCdnUrl() {
        return base();
    }

    public static String getStaticCdnUrl() {
        return base();
    }

    public static String getImageUrl() {
        return base();
    }

    /** Without the trailing slash: callers append "/upload" and the like. */
    public static String getUploadServerUrl() {
        String base = base();
        return base.substring(0, base.length() - 1);
    }

    public static String getReview2016Url() {
        return base() + "review2016/index.html";
    }
}
