package cn.dradaria.neoshare.feed.view;

import static cn.dradaria.neoshare.TestSupport.await;
import static cn.dradaria.neoshare.TestSupport.row;
import static cn.dradaria.neoshare.TestSupport.signIn;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.EditText;

import cn.dradaria.apiserver.ApiServer;
import cn.dradaria.apiserver.Store;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.sharesdk.ForwardInfo;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Forwarding a post to Weibo, as a post's share sheet opens it once Weibo is authorised: the
 * written text goes with the post to the API server's repost, which keeps it.
 */
@RunWith(RobolectricTestRunner.class)
public class ForwardEditActivityTest {

    @Test
    public void aPostIsForwardedToWeiboWithTheWrittenText() throws Exception {
        ApiServer.start();
        Store store = ApiServer.store();
        store.clear();
        store.add("session", row("token_id", "t-10", "user_id", "10"));
        store.add("post", row("id", "14", "user_id", "20", "create_time", "1500000000"));
        User me = new User();
        me.setUserId("10");
        signIn(RuntimeEnvironment.getApplication(), "t-10", me);

        Feed feed = new Feed("14");
        User author = new User();
        author.setUserId("20");
        feed.setUser(author);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ForwardEditActivity.class)
                .putExtra("forward", "sina")
                .putExtra("forwardinfo", new ForwardInfo().buildFrom(feed))
                .putExtra("feed", feed);
        ForwardEditActivity forward = Robolectric.buildActivity(ForwardEditActivity.class, intent).setup().get();
        ((EditText) forward.findViewById(R.id.share_content)).setText("worth a look");
        forward.findViewById(R.id.publish_layout).performClick();

        await("the repost", () -> store.first("repost", "photo_id", "14") != null);
        JsonObject repost = store.first("repost", "photo_id", "14");
        assertEquals("10", repost.get("user_id").getAsString());
        assertEquals("worth a look", repost.get("status").getAsString());
        assertEquals(1, repost.get("repost_sina").getAsInt());
    }
}
