package com.zendalia.ssp.base.module;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.zendalia.ssp.FakeAdServer;
import com.zendalia.ssp.base.utils.SdkUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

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

    @Test
    public void installModuleRefusesAPackageWhoseSignatureCannotBeRead() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File zip = new File(app.getCacheDir(), "ssp-2.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("classes.dex"));
            out.write(new byte[] { 'd', 'e', 'x', '\n' });
            out.closeEntry();
        }
        assertFalse(new ModuleManager(app).installModule("ssp", "2", zip.getPath(), null, false));
    }
}
