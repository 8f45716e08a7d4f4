package com.zendalia.ssp.base.core.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.zendalia.ssp.FakeAdServer;
import com.zendalia.ssp.base.core.download.model.DownloadItem;
import com.zendalia.ssp.base.utils.SdkUtils;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    private static void waitFor(DownloadItem item, int state) throws InterruptedException {
        for (int i = 0; i < 500 && item.getCurrentState() != state; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(state, item.getCurrentState());
    }

    @Test
    public void apkIsDownloadedPausedByTheReceiversActionAndResumedOnWifi() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SdkUtils.init(app, true);
        try (FakeAdServer server = new FakeAdServer("APK-BYTES")) {
            DownloadItem item = new DownloadItem();
            String url = server.url("/apk/neo.apk");
            item.setDownLoadUrl(url);
            DownloadManager manager = DownloadManager.getInstance(new WeakReference<Context>(app));
            manager.startDownload(item);
            waitFor(item, 5);
            File apk = new File(item.getSavePath());
            assertEquals("APK-BYTES", new String(Files.readAllBytes(apk.toPath()), StandardCharsets.UTF_8));
            // The installer is opened right after the state turns to 5, on the download thread.
            Intent install = null;
            for (int i = 0; i < 500 && install == null; i++) {
                Thread.sleep(10);
                install = shadowOf(app).getNextStartedActivity();
            }
            assertNotNull(install);
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("application/vnd.android.package-archive", install.getType());
            // which reads the APK through the ad SDK's file provider
            try (InputStream in = app.getContentResolver().openInputStream(install.getData())) {
                assertEquals('A', in.read());
            }

            // The manifest-declared receiver finds the task by its url and pauses it.
            app.sendBroadcast(new Intent("com.ssp.download.action.ACTION_DOWNLOAD_PAUSE")
                    .setPackage(app.getPackageName()).putExtra("download_url", url));
            waitFor(item, 3);
            assertTrue(manager.findTaskByUrl(url) == item);

            // Back on wifi, the receiver resumes the paused task and it completes again.
            ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).setPackage(app.getPackageName()));
            waitFor(item, 5);
        }
    }
}
