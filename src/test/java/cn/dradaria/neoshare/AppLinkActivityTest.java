package cn.dradaria.neoshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import cn.dradaria.neoshare.album.view.AlbumDetailActivity;
import cn.dradaria.neoshare.circle.view.CircleDetailActivity;
import cn.dradaria.neoshare.circle.view.CircleTopicDetailActivity;
import cn.dradaria.neoshare.contest.ContestActivity;
import cn.dradaria.neoshare.discovery.label.LabelDetailActivity;
import cn.dradaria.neoshare.discovery.model.NeoLabel;
import cn.dradaria.neoshare.feed.view.FeedDetailActivity;
import cn.dradaria.neoshare.profile.view.ProfileInfoFragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Links openshare://cn.dradaria.neoshare/{kind}?{id}=… that another app or a page opens reach the
 * screen of their kind with its id, or the main tabs when the id is missing; the router itself
 * closes.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLinkActivityTest {

    private static Intent view(String link) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
    }

    /** Opens the link as Android would and returns what the router started. */
    private static Intent follow(String link) {
        Intent intent = view(link);
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, 0);
        assertEquals(AppLinkActivity.class.getName(), target.activityInfo.name);
        ActivityController<AppLinkActivity> controller = Robolectric.buildActivity(AppLinkActivity.class, intent);
        AppLinkActivity router = controller.create().get();
        assertTrue(router.isFinishing());
        return org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void eachKindOpensItsScreenWithItsId() {
        Intent profile = follow("openshare://cn.dradaria.neoshare/profile?userId=42");
        assertEquals(ProfileInfoFragmentActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("42", profile.getStringExtra("profile_identity_value"));

        Intent circle = follow("openshare://cn.dradaria.neoshare/circle?circleId=7");
        assertEquals(CircleDetailActivity.class.getName(), circle.getComponent().getClassName());
        assertEquals("7", circle.getStringExtra("circle_id"));

        Intent album = follow("openshare://cn.dradaria.neoshare/album?albumId=3&albumTypeId=2");
        assertEquals(AlbumDetailActivity.class.getName(), album.getComponent().getClassName());
        assertEquals(3, album.getIntExtra("neo_album_id", -1));
        assertEquals(2, album.getIntExtra("album_type_id", -1));

        Intent contest = follow("openshare://cn.dradaria.neoshare/contest?contestId=9");
        assertEquals(ContestActivity.class.getName(), contest.getComponent().getClassName());
        assertEquals(9, contest.getIntExtra("action_id", -1));

        Intent topic = follow("openshare://cn.dradaria.neoshare/topic?topicId=11");
        assertEquals(CircleTopicDetailActivity.class.getName(), topic.getComponent().getClassName());
        assertEquals("11", topic.getStringExtra("subject"));

        Intent label = follow("openshare://cn.dradaria.neoshare/label?labelId=5");
        assertEquals(LabelDetailActivity.class.getName(), label.getComponent().getClassName());
        assertEquals(5, ((NeoLabel) label.getSerializableExtra("data")).getId());

        Intent feed = follow("openshare://cn.dradaria.neoshare/feed?feedId=f-1");
        assertEquals(FeedDetailActivity.class.getName(), feed.getComponent().getClassName());
        assertEquals("f-1", feed.getStringExtra("feed_id"));
    }

    @Test
    public void aLinkWithoutItsIdOrOfAnUnknownKindOpensTheTabs() {
        assertEquals(FragmentTabsActivity.class.getName(),
                follow("openshare://cn.dradaria.neoshare/contest").getComponent().getClassName());
        assertEquals(FragmentTabsActivity.class.getName(),
                follow("openshare://cn.dradaria.neoshare/news?id=1").getComponent().getClassName());
    }

    @Test
    public void aMalformedLinkOnlyClosesTheRouter() {
        assertNull(follow("openshare://cn.dradaria.neoshare/album?albumId=x&albumTypeId=2"));
    }
}
