package cn.dradaria.neoshare;

import static cn.dradaria.neoshare.TestSupport.await;
import static cn.dradaria.neoshare.TestSupport.row;
import static cn.dradaria.neoshare.TestSupport.signIn;
import static org.junit.Assert.assertEquals;

import cn.dradaria.apiserver.ApiServer;
import cn.dradaria.apiserver.Store;
import cn.dradaria.neoshare.feed.model.User;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The screens' base (BaseFragmentActivity) reports a signed-in user's first start of the day as
 * the credit login task (80001), once: a later screen the same day reports nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class DailyLoginTaskTest {

    @Test
    public void theFirstScreenOfTheDayReportsTheLoginTaskOnce() throws Exception {
        ApiServer.start();
        final Store store = ApiServer.store();
        store.clear();
        store.add("session", row("token_id", "t-10", "user_id", "10"));
        User me = new User();
        me.setUserId("10");
        signIn(RuntimeEnvironment.getApplication(), "t-10", me);

        Robolectric.buildActivity(BuildConfigActivity.class).setup();
        await("the day's login task", () -> store.where("credit_log", "user_id", "10").size() == 1
                && Settings.INSTANCE.getLatestLoginTime("10") != 0);
        assertEquals("80001", store.first("credit_log", "user_id", "10").get("code").getAsString());

        Robolectric.buildActivity(BuildConfigActivity.class).setup();
        for (int i = 0; i < 30; i++) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        assertEquals(1, store.where("credit_log", "user_id", "10").size());
    }
}
