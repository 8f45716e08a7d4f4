package cn.dradaria.neoshare;

import cn.dradaria.apiserver.ApiServer;
import cn.dradaria.neoshare.constants.BuildConfig;

/**
 * The application that Robolectric starts for the tests (it takes "Test" + the manifest's
 * application class when there is one): a first start of the app whose user then gives the
 * first-run consent, as PermissionConfirmActivity records it, so that screens open as they are
 * asked for. The start's own test runs the manifest's XApplication, consent screen included.
 * Before it starts, the API server stand-in is left to answer the calls that the last test's
 * screens still make.
 */
public class TestXApplication extends XApplication {

    @Override
    public void onCreate() {
        try {
            ApiServer.awaitQuiet();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        super.onCreate();
        SecurePrefs.putBooleanIn(this, "cn.dradaria.neoshare", "show_permission_alert", false);
        BuildConfig.debugFlag = false;
    }
}
