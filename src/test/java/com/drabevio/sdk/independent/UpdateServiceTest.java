package com.drabevio.sdk.independent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.zendalia.ssp.FakeAdServer;

import java.io.File;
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
}
