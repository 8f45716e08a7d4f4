package cn.dradaria.neoshare.constants;

/**
 * Build switches read at run time: the test-build (debug log) mode that the debug build picker sets,
 * the server environment, and the first-run consent flags.
 */
public class BuildConfig {

    public enum Env {
        TEST_DEV, TEST_INTERGRATION, RELEASE
    }

    /** True while the first-run consent (CTA) has not been given; XApplication reads it at start. */
    public static boolean debugFlag = true;
    /** This build asks for the first-run consent. */
    public static boolean preset = true;
    public static Env buildType = Env.RELEASE;
    public static Env serverEnv = Env.RELEASE;

    private static boolean testBuild = false;

    public static boolean isTestBuild() {
        return testBuild;
    }

    public static void setTestMode(boolean test) {
        testBuild = test;
        buildType = test ? Env.TEST_DEV : Env.RELEASE;
        serverEnv = buildType;
    }

    public static boolean isDebug() {
        return cn.dradaria.neoshare.BuildConfig.DEBUG || testBuild;
    }
}
