package cn.dradaria.neoshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import cn.dradaria.neoshare.login.AppStartActivity;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** The program's start as Android runs it: the manifest's XApplication and its launcher. */
@RunWith(RobolectricTestRunner.class)
@Config(application = XApplication.class)
public class StartTest {

    @Test
    public void aFirstRunAsksForConsentThenShowsTheWizardThenTheTabs() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(AppStartActivity.class.getName(), launch.getComponent().getClassName());

        // before the consent every screen is replaced by the consent screen
        AppStartActivity first = Robolectric.buildActivity(AppStartActivity.class, launch).create().get();
        assertTrue(first.isFinishing());
        Intent consent = shadowOf(first).getNextStartedActivity();
        assertEquals(PermissionConfirmActivity.class.getName(), consent.getComponent().getClassName());
        PermissionConfirmActivity confirm = Robolectric.buildActivity(PermissionConfirmActivity.class, consent).setup().get();
        confirm.findViewById(R.id.dialog_button_ok).performClick();
        Intent back = shadowOf(confirm).getNextStartedActivity();
        assertEquals(AppStartActivity.class.getName(), back.getComponent().getClassName());
        assertFalse(SecurePrefs.getBooleanIn(app, "cn.dradaria.neoshare", "show_permission_alert", true));

        // the first run's wizard: only its last page enters the app
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppStartActivity wizard = Robolectric.buildActivity(AppStartActivity.class, back).setup().get();
        ViewPager pager = (ViewPager) wizard.findViewById(R.id.bw_viewpager);
        assertEquals(View.GONE, pager.getChildAt(0).findViewById(R.id.enter).getVisibility());
        pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
        ShadowLooper.idleMainLooper();
        visibleEnterButton(pager).performClick();
        Intent tabs = null;
        for (int i = 0; i < 250 && tabs == null; i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
            tabs = shadowOf(wizard).getNextStartedActivity();
        }
        assertNotNull("the wizard opened the tabs", tabs);
        assertEquals(FragmentTabsActivity.class.getName(), tabs.getComponent().getClassName());
        assertFalse(SecurePrefs.getBooleanIn(app, "cn.dradaria.neoshare", "boot_wizard_key_2", true));

        // the tab screen: the bar switches the shown tab's fragment
        FragmentTabsActivity main = Robolectric.buildActivity(FragmentTabsActivity.class, tabs).setup().get();
        assertEquals(FragmentTabsActivity.TAB_HOME, main.getCurrentTab());
        assertEquals("cn.dradaria.neoshare.feed.FeedMainFragment",
                main.getSupportFragmentManager().findFragmentByTag("tab" + FragmentTabsActivity.TAB_HOME).getClass().getName());
        // the visitor's Me opens the login screen and the home tab stays
        main.findViewById(R.id.tab_me).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(FragmentTabsActivity.TAB_HOME, main.getCurrentTab());
        assertEquals("cn.dradaria.neoshare.login.view.NubiaLoginActivity",
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        Fragment home = main.getSupportFragmentManager().findFragmentById(R.id.tab_content);
        main.findViewById(R.id.tab_explore).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(FragmentTabsActivity.TAB_EXPLORE, main.getCurrentTab());
        Fragment explore = main.getSupportFragmentManager().findFragmentByTag("tab" + FragmentTabsActivity.TAB_EXPLORE);
        assertEquals("cn.dradaria.neoshare.discovery.DiscoveryMainFragment", explore.getClass().getName());
        assertTrue(explore.isVisible());
        assertFalse(home.isVisible());
    }

    @Test
    @Config(application = TestXApplication.class)
    public void aLaterRunGoesFromTheLauncherToTheTabsWithoutTheConsent() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the first run saw the wizard and was given the permissions
        SecurePrefs.putBooleanIn(app, "cn.dradaria.neoshare", "boot_wizard_key_2", false);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppStartActivity launcher = Robolectric.buildActivity(AppStartActivity.class).setup().get();
        Intent next = null;
        for (int i = 0; i < 250 && next == null; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
            next = shadowOf(launcher).getNextStartedActivity();
        }
        // the splash times out without a server, and the root check lets the launcher go on
        assertNotNull(next);
        assertEquals(FragmentTabsActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(launcher.isFinishing());
    }

    @Test
    @Config(application = TestXApplication.class)
    public void aLaterRunShowsTheSplashAdThatTheServerNamesThenTheTabs() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SecurePrefs.putBooleanIn(app, "cn.dradaria.neoshare", "boot_wizard_key_2", false);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        cn.dradaria.apiserver.ApiServer.start();
        cn.dradaria.apiserver.ApiServer.store().clear();
        com.google.gson.JsonObject slot = new com.google.gson.JsonObject();
        slot.addProperty("adcode", "slot-s");
        slot.addProperty("adtype", 2);
        cn.dradaria.apiserver.ApiServer.store().add("splash_ad", slot);
        try (com.zendalia.ssp.FakeAdServer ads = new com.zendalia.ssp.FakeAdServer("")) {
            ads.routes.put("/splash.png", android.util.Base64.decode(
                    "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR4nGP4z8DwHwAFAAH/iZk9HQAAAABJRU5ErkJggg==", 0));
            ads.routes.put("/ssp/ad/request", ("{\"request_id\":\"r1\",\"error_code\":0,\"expiration_time\":0,"
                    + "\"get_ad_in_same_view_interval\":0,\"adms\":[{\"adslot_id\":\"slot-s\",\"ad_type\":2,"
                    + "\"interaction_type\":1,\"w\":1080,\"h\":1920,\"rqto\":30,\"rdto\":30,\"ctop\":1,"
                    + "\"creative_type\":2,\"imgurl\":\"" + ads.url("/splash.png") + "\",\"clkurl\":\""
                    + ads.url("/landing") + "\",\"imptrackers\":[],\"clktrackers\":[],\"exposuretrackers\":[]}]}")
                    .getBytes("UTF-8"));
            // the consent, given at the first run, attaches the ad SDK
            cn.dradaria.neoshare.utils.ADInstance.INSTANCE.init(app);
            AppStartActivity launcher = Robolectric.buildActivity(AppStartActivity.class).setup().get();
            Intent next = null;
            for (int i = 0; i < 600 && next == null; i++) {
                ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
                Thread.sleep(10);
                next = shadowOf(launcher).getNextStartedActivity();
            }
            assertTrue(ads.requests.toString(), ads.requests.stream().anyMatch(r -> r.startsWith("/ssp/ad/request")));
            assertTrue(ads.requests.contains("/splash.png"));
            assertNotNull(next);
            assertEquals(FragmentTabsActivity.class.getName(), next.getComponent().getClassName());
        }
    }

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

    private static View visibleEnterButton(ViewGroup pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View enter = pager.getChildAt(i).findViewById(R.id.enter);
            if (enter.getVisibility() == View.VISIBLE) {
                return enter;
            }
        }
        throw new AssertionError("no page shows the enter button");
    }
}
