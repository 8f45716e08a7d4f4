package cn.dradaria.neoshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import cn.dradaria.neoshare.login.AppStartActivity;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * The program's start as the manifest gives it: XApplication, then the launcher.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** A later run starts the APM agent and the ReYun tracker; other tests start their own. */
    @After
    public void forgetTheStartedSdks() throws Exception {
        java.lang.reflect.Field agent = com.welvilio.agent.android.Welvilio.class.getDeclaredField("agent");
        agent.setAccessible(true);
        agent.set(null, null);
        java.lang.reflect.Field tracker = com.dradaria.reyun.sdk.ReYunSDK.class.getDeclaredField("instance");
        tracker.setAccessible(true);
        tracker.set(null, null);
        java.lang.reflect.Field config = com.dradaria.reyun.sdk.SdkConfig.class.getDeclaredField("instance");
        config.setAccessible(true);
        config.set(null, null);
    }

    @Test
    @Config(application = XApplication.class)
    public void aFirstRunAsksForConsentInPlaceOfTheLauncher() {
        Activity launcher = Robolectric.buildActivity(AppStartActivity.class).setup().get();
        Intent consent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(PermissionConfirmActivity.class.getName(), consent.getComponent().getClassName());
        assertEquals(AppStartActivity.class.getName(), consent.getStringExtra("fromActivity"));
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void aLaterRunGoesFromTheLauncherToTheTabs() throws Exception {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        // the boot wizard was seen and the permissions given on the first run
        SecurePrefs.putBooleanIn(app, "cn.dradaria.neoshare", "boot_wizard_key_2", false);
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity launcher = Robolectric.buildActivity(AppStartActivity.class).setup().get();
        Intent next = null;
        for (int i = 0; i < 200 && next == null; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
            next = shadowOf(launcher).getNextStartedActivity();
        }
        assertNotNull(next);
        assertEquals(FragmentTabsActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void theTabsSwitchAmongTheirFragments() {
        FragmentTabsActivity tabs = Robolectric.buildActivity(FragmentTabsActivity.class).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(FragmentTabsActivity.TAB_HOME, tabs.getCurrentTab());
        int[] ids = {R.id.tab_explore, R.id.tab_message, R.id.tab_home};
        int[] expected = {FragmentTabsActivity.TAB_EXPLORE, FragmentTabsActivity.TAB_MESSAGE,
                FragmentTabsActivity.TAB_HOME};
        for (int i = 0; i < ids.length; i++) {
            tabs.findViewById(ids[i]).performClick();
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            assertEquals(expected[i], tabs.getCurrentTab());
            // only the chosen tab's fragment is shown
            for (int tab = FragmentTabsActivity.TAB_HOME; tab <= FragmentTabsActivity.TAB_MESSAGE; tab++) {
                android.support.v4.app.Fragment fragment = tabs.getSupportFragmentManager()
                        .findFragmentByTag("tab" + tab);
                assertEquals(tab == expected[i], fragment != null && fragment.isAdded() && !fragment.isHidden());
            }
        }
    }
}
