package com.zendalia.ssp.sdk.inf;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdInfFactoryTest {

    @Test
    public void attachGivesAnInitialisedAdManager() {
        Application app = RuntimeEnvironment.getApplication();
        AdInfFactory.getInstance().attach(app, "neoshare", true);
        AdManager manager = AdInfFactory.getInstance().getAdManager();
        assertNotNull(manager);
        assertTrue(manager.isAdInit());
        assertNotNull(AdInfFactory.getInstance().getAdUtils());
    }
}
