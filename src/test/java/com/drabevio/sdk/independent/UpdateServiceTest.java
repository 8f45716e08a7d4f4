package com.drabevio.sdk.independent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.zendalia.ssp.FakeAdServer;

import io.sigpipe.jbsdiff.Diff;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateServiceTest {

    @Test
    public void queuedApkIsDownloadedAndTheInstallerOpened() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (FakeAdServer server = new FakeAdServer("")) {
            byte[] apk = "NEW-APK".getBytes(StandardCharsets.UTF_8);
            server.routes.put("/neo-2.apk", apk);
            UpdateTask.Options options = new UpdateTask.Options();
            UpdateTask task = new UpdateTask(server.url("/neo-2.apk"), null, app.getPackageName(), 2,
                    new UpdateTask.VersionInfo("2.0", "neo-2.apk", "notes"), options);
            UpdateService.enqueue(app, task);
            Intent started = shadowOf(app).getNextStartedService();
            assertEquals(UpdateService.class.getName(), started.getComponent().getClassName());

            Robolectric.buildService(UpdateService.class, started).create().startCommand(0, 1);
            Intent install = null;
            for (int i = 0; i < 500 && install == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
                install = shadowOf(app).getNextStartedActivity();
            }
            assertNotNull(install);
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            File file = new File(install.getData().getPath());
            assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
        }
    }

    @Test
    public void patchUpdateRebuildsTheNewApkFromTheInstalledOne() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        byte[] installed = Files.readAllBytes(new File(app.getPackageManager()
                .getApplicationInfo(app.getPackageName(), 0).sourceDir).toPath());
        byte[] next = Arrays.copyOf(installed, installed.length + 7);
        System.arraycopy("VERSION".getBytes(StandardCharsets.UTF_8), 0, next, installed.length, 7);
        ByteArrayOutputStream patch = new ByteArrayOutputStream();
        Diff.diff(installed, next, patch);
        String checksum = new BigInteger(1, MessageDigest.getInstance("MD5").digest(next)).toString(16);
        while (checksum.length() < 32) {
            checksum = "0" + checksum;
        }
        try (FakeAdServer server = new FakeAdServer("")) {
            server.routes.put("/update.patch", patch.toByteArray());
            server.routes.put("/update/check", ("{\"updated\":true,\"patch_url\":\"" + server.url("/update.patch")
                    + "\",\"checksum_new\":\"" + checksum + "\"}").getBytes(StandardCharsets.UTF_8));
            System.setProperty("drabevio.update.patch", "true");
            System.setProperty("drabevio.update.check", server.url("/update/check"));
            File target = new File(app.getFilesDir(), "neo-3.apk");
            UpdateService.enqueue(app, new UpdateTask(server.url("/neo-3.apk"), target.getPath(), app.getPackageName(), 3,
                    new UpdateTask.VersionInfo("3.0", "neo-3.apk", "notes"), new UpdateTask.Options()));
            Robolectric.buildService(UpdateService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
            Intent install = null;
            for (int i = 0; i < 500 && install == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
                install = shadowOf(app).getNextStartedActivity();
            }
            assertNotNull(install);
            assertEquals(target.getPath(), install.getData().getPath());
            assertArrayEquals(next, Files.readAllBytes(target.toPath()));
            assertTrue(server.requests.contains("/update.patch"));
        } finally {
            System.clearProperty("drabevio.update.patch");
            System.clearProperty("drabevio.update.check");
        }
    }
}
