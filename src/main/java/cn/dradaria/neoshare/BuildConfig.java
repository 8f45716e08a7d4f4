package cn.dradaria.neoshare;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "cn.dradaria.neoshare";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "yyb";
    public static final int VERSION_CODE = 626001;
    public static final String VERSION_NAME = "6.26.1";
    public static final String API_LEVEL = "release";
}
