package cn.dradaria.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.profile.view.SettingActivity;
import cn.dradaria.upgrade.server.UpgradeServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The upgrade check that the settings screen runs: a newer release is offered in the update dialog. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeCheckTest {

    private UpgradeServer server;

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("neoshare.upgrade.base");
    }

    @Test
    public void theSettingsCheckOffersANewerRelease() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the installed APK, whose version and checksum go with the check
        File apk = File.createTempFile("installed", ".apk");
        apk.deleteOnExit();
        Files.write(apk.toPath(), new byte[] {9, 9, 9});
        PackageInfo installed = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        installed.applicationInfo.sourceDir = apk.getPath();
        installed.versionName = "1.0";
        installed.versionCode = 10;
        String uniqueKey = String.valueOf(app.getPackageManager()
                .getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA).metaData.getInt("unique_key"));
        // the server knows the key pair that the app's UpdateManager gives the upgrade SDK
        server = new UpgradeServer();
        server.addApp("", "");
        server.start();
        System.setProperty("neoshare.upgrade.base", server.baseUrl());
        server.publish(uniqueKey, app.getPackageName(), 99, "9.9", "Faster feed", false, new byte[] {1, 2, 3, 4});

        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.setting_checkversion).performClick();
        for (int i = 0; i < 500 && ShadowDialog.getLatestDialog() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(offer.isShowing());
        assertEquals("Faster feed", ((TextView) offer.findViewById(R.id.updatecontent)).getText().toString());
    }
}
