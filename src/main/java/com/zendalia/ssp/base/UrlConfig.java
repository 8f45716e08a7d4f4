package com.zendalia.ssp.base;

/**
 * 广告服务接口地址. The base is read from the system property {@code ssp.api.base} when set, else
 * it points at this machine (http://127.0.0.1:8091/).
 */
public class UrlConfig {
    public static final String BASE_PROPERTY = "ssp.api.base";

    private static String base() {
        String base = System.getProperty(BASE_PROPERTY, "http://127.0.0.1:8091/");
        return base.endsWith("/") ? base : base + "/";
    }

    /** One placeholder: the encoded request parameters. */
    public static String getAdRequestUrl() {
        return base() + "ssp/ad/request?data=%s";
    }

    /** One placeholder: the encoded url of the cached ad. */
    public static String getCacheAdFlagUrl() {
        return base() + "ssp/ad/cacheflag?data=%s";
    }

    /** One placeholder: the encoded cancelled request. */
    public static String getCancelAdUrl() {
        return base() + "ssp/ad/cancel?data=%s";
    }

    /** One placeholder: the reporting SDK's name. */
    public static String getCrashReportUrl() {
        return base() + "ssp/crash/report?sdk=%s";
    }

    public static String getHotfixUrl() {
        return base() + "ssp/sdk/hotfix?";
    }

    public static String getMappingUrl() {
        return base() + "ssp/host/mapping?";
    }

    /** One placeholder: the patch parameters. */
    public static String getSdkVersionUrl() {
        return base() + "ssp/sdk/version?%s";
    }
}
