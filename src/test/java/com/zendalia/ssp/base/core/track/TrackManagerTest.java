package com.zendalia.ssp.base.core.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zendalia.ssp.FakeAdServer;
import com.zendalia.ssp.base.utils.SdkUtils;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TrackManagerTest {

    private static int hits(FakeAdServer server, String path) {
        int n = 0;
        for (String request : server.requests) {
            n += request.equals(path) ? 1 : 0;
        }
        return n;
    }

    private static void waitForHits(FakeAdServer server, String path, int count) throws InterruptedException {
        for (int i = 0; i < 500 && hits(server, path) < count; i++) {
            Thread.sleep(10);
        }
        assertTrue(server.requests.toString(), hits(server, path) >= count);
    }

    @Test
    public void failedTrackerStaysStoredAndIsSentAgainUntilItSucceeds() throws Exception {
        SdkUtils.init(RuntimeEnvironment.getApplication(), true);
        try (FakeAdServer server = new FakeAdServer("")) {
            server.status = 500;
            TrackManager.getInstance().reportHistory(Collections.singleton(server.url("/imp?ad=1")), "");
            // The failed send is followed by one more try of the stored rows.
            waitForHits(server, "/imp?ad=1", 2);

            server.status = 200;
            int before = hits(server, "/imp?ad=1");
            TrackManager.getInstance().flush();
            waitForHits(server, "/imp?ad=1", before + 1);

            // Sent once with success, the row is gone: another flush sends nothing.
            Thread.sleep(300);
            int after = hits(server, "/imp?ad=1");
            TrackManager.getInstance().flush();
            Thread.sleep(500);
            assertEquals(after, hits(server, "/imp?ad=1"));
        }
    }
}
