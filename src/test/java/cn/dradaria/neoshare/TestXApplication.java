package cn.dradaria.neoshare;

import android.os.Looper;
import android.support.v4.content.FileProvider;

import java.util.Map;

import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

import cn.dradaria.apiserver.ApiServer;
import cn.dradaria.neoshare.constants.BuildConfig;
import cn.dradaria.neoshare.share.FeedSenderManager;

/**
 * The application that Robolectric starts for the tests (it takes "Test" + the manifest's
 * application class when there is one): a first start of the app whose user then gives the
 * first-run consent, as PermissionConfirmActivity records it, so that screens open as they are
 * asked for. The start's own test runs the manifest's XApplication, consent screen included.
 * When a test ends, the calls that its screens still make are answered and their answers handled
 * within it: otherwise they reach the next test (a cleared store answers them "token expired",
 * and a late frame of a closed screen runs while the next application is being set up).
 * The feed sender is made anew, as in a new process: an earlier test's composer left its feed as
 * the one the sender works on, and a later test's post would wait behind it.
 */
public class TestXApplication extends XApplication {

    @Override
    public void onCreate() {
        awaitQuietServer();
        // the file providers find their roots (support FileProvider's static cache) in this test's folders
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        ReflectionHelpers.setStaticField(FeedSenderManager.class, "instance", null);
        super.onCreate();
        SecurePrefs.putBooleanIn(this, "cn.dradaria.neoshare", "show_permission_alert", false);
        BuildConfig.debugFlag = false;
    }

    @Override
    public void onTerminate() {
        for (int round = 0; round < 5; round++) {
            awaitQuietServer();
            try {
                Shadows.shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            } catch (RuntimeException | InterruptedException leftOver) {
                // what a finished test's screens do late is not this test's result
            }
        }
        super.onTerminate();
    }

    private static void awaitQuietServer() {
        try {
            ApiServer.awaitQuiet();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
