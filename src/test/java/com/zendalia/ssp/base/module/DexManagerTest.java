package com.zendalia.ssp.base.module;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.zendalia.ssp.FakeAdServer;
import com.zendalia.ssp.base.utils.SdkUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DexManagerTest {

    @Test
    public void updateCheckStoresTheServersHotUpdateSwitch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SdkUtils.init(app, true);
        try (FakeAdServer server = new FakeAdServer("{\"error_code\":\"0\",\"status\":1}")) {
            DexManager.getInstance(app).startTask();
            for (int i = 0; i < 500 && !SdkUtils.getAdInfoPrefs().getBoolean("dex_update_switch", false); i++) {
                Thread.sleep(10);
            }
            assertTrue(SdkUtils.getAdInfoPrefs().getBoolean("dex_update_switch", false));
            assertTrue(server.requests.toString(), server.requests.toString().contains("/ssp/sdk/hotfix"));
        }
    }
}
