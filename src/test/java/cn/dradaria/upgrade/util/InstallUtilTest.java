package cn.dradaria.upgrade.util;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/** Silent install: the APK goes into an installer session, whose result the install-result receiver hands back. */
@RunWith(RobolectricTestRunner.class)
public class InstallUtilTest {

    private static int installWithResult(Application app, File apk, int status) throws Exception {
        ExecutorService installer = Executors.newSingleThreadExecutor();
        try {
            Future<Integer> result = installer.submit(() -> InstallUtil.installApk(app, apk.getPath()));
            // the package installer answers through the receiver while the install waits for it
            Intent answer = new Intent("cn.dradaria.upgrade.action.InstallResultReceiver")
                    .putExtra(PackageInstaller.EXTRA_STATUS, status);
            long end = System.currentTimeMillis() + 10000;
            while (!result.isDone() && System.currentTimeMillis() < end) {
                new InstallUtil.InstallResultReceiver().onReceive(app, answer);
            }
            return result.get(10, TimeUnit.SECONDS);
        } finally {
            installer.shutdownNow();
        }
    }

    @Test
    public void theInstallersAnswerDecidesTheResult() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File apk = File.createTempFile("update", ".apk");
        apk.deleteOnExit();
        Files.write(apk.toPath(), new byte[] {1, 2, 3});
        assertEquals(1, installWithResult(app, apk, PackageInstaller.STATUS_SUCCESS));
        assertEquals(2, installWithResult(app, apk, PackageInstaller.STATUS_FAILURE));

        File empty = File.createTempFile("empty", ".apk");
        empty.deleteOnExit();
        assertEquals(2, InstallUtil.installApk(app, empty.getPath()));
    }
}
