package cn.dradaria.neoshare.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.view.LoadingView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Importing Weibo friends: Weibo's servers cannot be reached here, so the screen shows the failure. */
@RunWith(RobolectricTestRunner.class)
public class WeiboFriendsListActivityTest {

    /** XApplication's start makes the upgrade manager, a process-wide singleton: later tests make their own. */
    @After
    public void forgetTheUpgradeManager() throws Exception {
        java.lang.reflect.Field instance =
                cn.dradaria.upgrade.api.NubiaUpgradeManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void aRefusedFriendListShowsTheFailure() throws Exception {
        WeiboFriendsListActivity friends = Robolectric.buildActivity(WeiboFriendsListActivity.class).setup().get();
        final LoadingView loading = (LoadingView) friends.findViewById(R.id.weibo_loading);
        long end = System.currentTimeMillis() + 10000;
        while (loading.getState() != LoadingView.STATE_FAILED && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(LoadingView.STATE_FAILED, loading.getState());
    }
}
