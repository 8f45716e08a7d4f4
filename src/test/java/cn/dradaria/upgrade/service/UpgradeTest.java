package cn.dradaria.upgrade.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Looper;

import cn.dradaria.upgrade.http.DownloadCallback;
import cn.dradaria.upgrade.http.HttpRequestManager;
import cn.dradaria.upgrade.http.VersionCallback;
import cn.dradaria.upgrade.model.VersionData;
import cn.dradaria.upgrade.server.UpgradeServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** The upgrade check and download: the app's version and keys go to the upgrade server, which offers a newer release or none. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {

    /** The key pair that the app's UpdateManager gives the upgrade SDK at start (its singleton keeps it). */
    private static final String APP_KEY = "";
    private static final String APP_SECRET = "";
    private UpgradeServer server;
    private Application app;
    private String uniqueKey;

    private static final class Answer implements VersionCallback {
        VersionData data;
        Integer error;
        boolean noUpdate;
        boolean done;

        @Override
        public void onSuccess(VersionData data) {
            this.data = data;
            done = true;
        }

        @Override
        public void onNoUpdate() {
            noUpdate = true;
            done = true;
        }

        @Override
        public void onError(int code) {
            error = code;
            done = true;
        }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The app's start made the process-wide upgrade manager with its own keys; these tests
        // make theirs with the keys the server knows.
        java.lang.reflect.Field instance = cn.dradaria.upgrade.api.NubiaUpgradeManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // the installed APK, whose checksum goes with the check
        java.io.File apk = java.io.File.createTempFile("installed", ".apk");
        apk.deleteOnExit();
        java.nio.file.Files.write(apk.toPath(), new byte[] {9, 9, 9});
        android.content.pm.PackageInfo installed = app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_META_DATA | PackageManager.GET_PROVIDERS);
        installed.applicationInfo.sourceDir = apk.getPath();
        installed.versionName = "1.0";
        installed.versionCode = 10;
        shadowOf(app.getPackageManager()).installPackage(installed);
        uniqueKey = String.valueOf(app.getPackageManager()
                .getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA).metaData.getInt("unique_key"));
        server = new UpgradeServer();
        server.addApp(APP_KEY, APP_SECRET);
        server.start();
        System.setProperty("neoshare.upgrade.base", server.baseUrl());
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("neoshare.upgrade.base");
    }

    private Answer check(String appKey, String secret) throws Exception {
        return await(answer -> new HttpRequestManager().requestVersion(app, appKey, secret, answer));
    }

    private Answer await(java.util.function.Consumer<Answer> request) throws Exception {
        Answer answer = new Answer();
        request.accept(answer);
        long end = System.currentTimeMillis() + 10000;
        while (!answer.done && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("the check answered", answer.done);
        return answer;
    }

    @Test
    public void aNewerReleaseIsOfferedAndAnOlderOneIsNot() throws Exception {
        server.publish(uniqueKey, app.getPackageName(), 99, "9.9", "Faster feed", true, new byte[] {1, 2, 3, 4});
        // as the app asks: through the upgrade manager
        Answer offered = await(answer -> cn.dradaria.upgrade.api.NubiaUpgradeManager
                .getInstance(app, APP_KEY, APP_SECRET).checkUpdate(app, answer));
        assertTrue(offered.data.getHasNewVersion());
        assertEquals("9.9", offered.data.getVersionName());
        assertEquals("99", offered.data.getVersionCode());
        assertEquals("Faster feed", offered.data.getDescription());
        assertEquals(4, offered.data.getApkSize());
        assertTrue(offered.data.isForceUpgrade());
        assertEquals(server.baseUrl() + "apk/" + uniqueKey + ".apk", offered.data.getDownloadUrl());

        server.publish(uniqueKey, app.getPackageName(), 0, "0.1", "old", false, new byte[] {1});
        assertTrue(check(APP_KEY, APP_SECRET).noUpdate);
    }

    @Test
    public void theOfferedReleaseIsDownloadedByTheUpgradeWork() throws Exception {
        byte[] apk = new byte[20000];
        new java.util.Random(7).nextBytes(apk);
        server.publish(uniqueKey, app.getPackageName(), 99, "9.9", "Faster feed", false, apk);
        cn.dradaria.upgrade.api.NubiaUpgradeManager manager = cn.dradaria.upgrade.api.NubiaUpgradeManager
                .getInstance(app, APP_KEY, APP_SECRET);
        Answer offered = await(answer -> manager.checkUpdate(app, answer));
        final String[] downloaded = {null};
        manager.addListener(new DownloadCallback() {
            public void onStart() { }
            public void onSuccess(String path) { downloaded[0] = path; }
            public void onError(int errCode) { downloaded[0] = "error " + errCode; }
            public void onCancel() { }
            public void onProgress(int progress) { }
            public void onFinish() { }
        });
        manager.startDownload(app, offered.data);
        // a configuration with a notification runs the download in the foreground service, else in a job
        android.content.Intent started = shadowOf(app).getNextStartedService();
        android.os.Bundle job = started != null ? started.getExtras()
                : ((android.app.job.JobScheduler) app.getSystemService(android.content.Context.JOB_SCHEDULER_SERVICE))
                        .getAllPendingJobs().get(0).getTransientExtras();
        UpgradeWork work = new UpgradeWork();
        work.start(app, "test");
        work.handleIntent(new android.content.Intent().putExtras(job));
        long end = System.currentTimeMillis() + 15000;
        while (downloaded[0] == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(java.util.Arrays.equals(apk, java.nio.file.Files.readAllBytes(new java.io.File(downloaded[0]).toPath())));
        // the release, once downloaded, is offered to the installer through the app's file provider
        work.handleIntent(new android.content.Intent().putExtras(job));
        android.content.Intent install = null;
        for (end = System.currentTimeMillis() + 10000; install == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            install = shadowOf(app).getNextStartedActivity();
            Thread.sleep(20);
        }
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(app.getPackageName() + ".FileProvider", install.getData().getAuthority());
    }

    @Test
    public void wrongKeysGiveAnError() throws Exception {
        server.publish(uniqueKey, app.getPackageName(), 99, "9.9", "Faster feed", false, new byte[] {1});
        Answer refused = check(APP_KEY, "someone-else");
        assertEquals(Integer.valueOf(1001), refused.error);
        assertFalse(refused.noUpdate);
    }
}
