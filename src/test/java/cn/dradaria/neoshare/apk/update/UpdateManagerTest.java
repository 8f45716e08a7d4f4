package cn.dradaria.neoshare.apk.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import cn.dradaria.neoshare.R;
import android.support.v4.app.FragmentActivity;
import cn.dradaria.upgrade.server.UpgradeServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The app's update check: a newer release that the upgrade server holds is offered in a dialog. */
@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private UpgradeServer server;

    @Before
    public void aNewerRelease() throws Exception {
        // the installed APK, whose checksum goes with the check
        java.io.File apk = java.io.File.createTempFile("installed", ".apk");
        apk.deleteOnExit();
        java.nio.file.Files.write(apk.toPath(), new byte[] {9, 9, 9});
        android.content.pm.PackageInfo installed = app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_META_DATA);
        installed.applicationInfo.sourceDir = apk.getPath();
        installed.versionName = "1.0";
        installed.versionCode = 10;
        shadowOf(app.getPackageManager()).installPackage(installed);
        server = new UpgradeServer();
        server.addApp("", "");
        server.start();
        System.setProperty("neoshare.upgrade.base", server.baseUrl());
        String uniqueKey = String.valueOf(app.getPackageManager()
                .getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA).metaData.getInt("unique_key"));
        server.publish(uniqueKey, app.getPackageName(), 99, "9.9", "Faster feed", false, new byte[] {1, 2, 3, 4});
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        System.clearProperty("neoshare.upgrade.base");
        java.lang.reflect.Field instance =
                cn.dradaria.upgrade.api.NubiaUpgradeManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void aNewerReleaseIsOfferedOverTheCurrentScreen() throws Exception {
        Robolectric.buildActivity(FragmentActivity.class).setup();
        UpdateManager.INSTANCE.getVersion(true);
        long end = System.currentTimeMillis() + 10000;
        while (ShadowDialog.getLatestDialog() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(offer != null && offer.isShowing());
        assertEquals("Faster feed", ((TextView) offer.findViewById(R.id.updatecontent)).getText().toString());
    }
}
