package cn.dradaria.upgrade;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.profile.view.SettingActivity;
import cn.dradaria.upgrade.server.UpgradeServer;
import cn.dradaria.upgrade.service.UpgradeService;

import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The upgrade check that the settings screen runs: a newer release is offered in the update dialog,
 * downloaded to the app's folder and handed to the installer, which can read it.
 */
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

        // the dialog's update button (storage mounted): the download to the app's own folder, then the installer
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ((AlertDialog) offer).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent install = null;
        for (int i = 0; i < 1000 && install == null; i++) {
            Intent started = shadowOf(app).getNextStartedService();
            if (started != null && UpgradeService.class.getName().equals(started.getComponent().getClassName())) {
                Robolectric.buildService(UpgradeService.class, started).create().startCommand(0, 1);
            }
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            install = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull("no installer started", install);
        assertEquals("application/vnd.android.package-archive", install.getType());
        byte[] read = new byte[4];
        try (InputStream in = app.getContentResolver().openInputStream(install.getData())) {
            new DataInputStream(in).readFully(read);
        }
        assertArrayEquals(new byte[] {1, 2, 3, 4}, read);
    }
}
