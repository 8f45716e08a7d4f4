package cn.dradaria.neoshare.share;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Weibo sign-in for sharing a post: the outcome is broadcast, here a refusal (no Weibo app or server). */
@RunWith(RobolectricTestRunner.class)
public class WeiboAuthActivityTest {

    /** XApplication's start makes the upgrade manager, a process-wide singleton: later tests make their own. */
    @After
    public void forgetTheUpgradeManager() throws Exception {
        java.lang.reflect.Field instance =
                cn.dradaria.upgrade.api.NubiaUpgradeManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void aRefusedSignInIsBroadcastAsFailed() {
        WeiboAuthActivity auth = Robolectric.buildActivity(WeiboAuthActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        boolean failed = false;
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            failed |= "weibo_auth_failed".equals(sent.getAction());
            assertTrue(!"weibo_auth_success".equals(sent.getAction()));
        }
        assertTrue(failed);
        assertTrue(auth.isFinishing());
    }
}
