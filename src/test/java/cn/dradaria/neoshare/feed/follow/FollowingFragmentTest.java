package cn.dradaria.neoshare.feed.follow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.dradaria.apiserver.ApiServer;
import cn.dradaria.apiserver.Store;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.feed.FirstPageFragment;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.homepage.widget.DraftItemView;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.login.model.AccountInfo;
import cn.dradaria.neoshare.repository.FeedSenderRepository;
import cn.dradaria.neoshare.share.ShareFeedNewActivity;
import cn.dradaria.neoshare.share.model.FeedSenderInfo;

import com.google.gson.JsonObject;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The home tab's first page for a signed-in user: its following page lists the posts of the
 * users that the user follows, as the API server holds them, below the user's own drafts.
 */
@RunWith(RobolectricTestRunner.class)
public class FollowingFragmentTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private Store store;

    @Before
    public void signedInUserFollowingAnother() throws Exception {
        ApiServer.start();
        store = ApiServer.store();
        store.clear();
        store.add("session", row("token_id", "t-10", "user_id", "10"));
        store.add("follow", row("user_id", "10", "follow_user_id", "20"));
        User me = new User();
        me.setUserId("10");
        AccountInfo account = new AccountInfo();
        account.setTokenId("t-10");
        account.setUser(me);
        AccountPrefs.saveAccountInfo(context, account);
    }

    @Test
    public void theFollowingPageListsTheFollowedUsersPosts() throws Exception {
        store.add("post", post("p-1", "20", "1500000000", "a walk by the river"));
        store.add("post", post("p-2", "30", "1500000100", "not followed"));

        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FirstPageFragment firstPage = new FirstPageFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, firstPage).commitNow();
        ShadowLooper.idleMainLooper();

        Fragment page = firstPage.getChildFragmentManager().getFragments().get(0);
        assertTrue(page instanceof FollowingFragment);
        RecyclerView list = (RecyclerView) page.getView().findViewById(R.id.recycler_view);
        awaitFeeds((FollowingFragment) page, 1);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);

        assertEquals("p-1", ((FollowingFragment) page).adapter.getFeed(0).getFeedId());
        TextView text = (TextView) list.getChildAt(1).findViewById(R.id.description_tv);
        assertTrue(text.getText().toString().contains("a walk by the river"));
    }

    @Test
    public void aDraftShowsAboveTheFeedsAndOpensThePostEditorAgain() throws Exception {
        FeedSenderInfo draft = new FeedSenderInfo.Builder().withFeedId("d-1").withTitle("half written").build();
        new FeedSenderRepository(context).saveFeedSender(draft);

        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FirstPageFragment firstPage = new FirstPageFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, firstPage).commitNow();
        ShadowLooper.idleMainLooper();
        View page = firstPage.getChildFragmentManager().getFragments().get(0).getView();

        DraftItemView shown = null;
        long end = System.currentTimeMillis() + 10000;
        while ((shown = findDraft(page)) == null && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
            page.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
            page.layout(0, 0, 1080, 5000);
        }
        assertTrue(shown != null);

        shown.findViewById(R.id.iv_pen).performClick();
        Intent editor = shadowOf(host).getNextStartedActivity();
        assertEquals(ShareFeedNewActivity.class.getName(), editor.getComponent().getClassName());
        assertTrue(editor.getBooleanExtra("extra_from_draft", false));
        assertEquals("d-1", ((FeedSenderInfo) editor.getParcelableExtra("extra_feed")).getFeedId());
    }

    private static DraftItemView findDraft(View view) {
        if (view instanceof DraftItemView) {
            return (DraftItemView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                DraftItemView found = findDraft(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void awaitFeeds(FollowingFragment page, int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (page.adapter.getFeedCount() < count && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        assertEquals(count, page.adapter.getFeedCount());
    }

    private static JsonObject post(String id, String userId, String createTime, String text) {
        JsonObject post = row("id", id, "user_id", userId, "create_time", createTime, "tags", text);
        post.add("user", row("user_id", userId, "nickname", "user " + userId));
        return post;
    }

    private static JsonObject row(String... pairs) {
        JsonObject row = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            row.addProperty(pairs[i], pairs[i + 1]);
        }
        return row;
    }
}
