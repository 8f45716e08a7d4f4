package cn.dradaria.neoshare.sharesdk;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import cn.dradaria.apiserver.ApiServer;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.TestSupport;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Sharing a post's photos to WeChat Moments: the screen fetches the post from the server and hands
 * it to WeChat; WeChat is not on this device, so the user is told and the screen closes, and a
 * post that the server does not hold is a network error.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareWeChatTimeLineActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** XApplication's start makes the upgrade manager, a process-wide singleton: later tests make their own. */
    @After
    public void forgetTheUpgradeManager() throws Exception {
        java.lang.reflect.Field instance =
                cn.dradaria.upgrade.api.NubiaUpgradeManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** The screen as the feed's share menu opens it, until it has closed. */
    private void shareToMoments(String feedId) throws Exception {
        Intent intent = new Intent(app, ShareWeChatTimeLineActivity.class).putExtra("EXTRA_SHARE_FEED_ID", feedId);
        ShareWeChatTimeLineActivity screen = Robolectric.buildActivity(ShareWeChatTimeLineActivity.class, intent).setup().get();
        TestSupport.await("the share", screen::isFinishing);
        assertTrue(screen.isFinishing());
    }

    private boolean toasted(int text) {
        return ShadowToast.showedCustomToast(app.getString(text), R.id.message);
    }

    @Test
    public void thePostIsFetchedAndWithoutWeChatTheUserIsTold() throws Exception {
        ApiServer.start();
        ApiServer.store().clear();
        JsonObject post = new JsonObject();
        post.addProperty("id", "5");
        post.addProperty("user_id", "20");
        post.addProperty("tags", "Blue sea");
        ApiServer.store().add("post", post);

        shareToMoments("5");
        assertTrue(toasted(R.string.wxapp_not_installed));
        assertTrue(!toasted(R.string.network_error));

        shareToMoments("6");
        assertTrue(toasted(R.string.network_error));
    }
}
