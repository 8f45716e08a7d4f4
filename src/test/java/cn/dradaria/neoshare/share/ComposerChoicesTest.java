package cn.dradaria.neoshare.share;

import static cn.dradaria.neoshare.TestSupport.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import cn.dradaria.apiserver.ApiServer;
import cn.dradaria.apiserver.Store;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.TestSupport;
import cn.dradaria.neoshare.discovery.model.NeoLabel;
import cn.dradaria.neoshare.feed.model.Photo;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.share.model.FeedSenderInfo;
import cn.dradaria.neoshare.share.view.AddTagsActivity;
import cn.dradaria.neoshare.view.LabelView;
import cn.dradaria.neoshare.widget.PostTagLayout;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The composer's choices: a person to @ and the post's labels, each picked on its own screen. */
@RunWith(RobolectricTestRunner.class)
public class ComposerChoicesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Store store;
    private ShareFeedNewActivity composer;
    private String feedId;

    @Before
    public void aSignedInUserComposing() throws Exception {
        ApiServer.start();
        store = ApiServer.store();
        store.clear();
        store.add("session", row("token_id", "t-10", "user_id", "10"));
        User me = new User();
        me.setUserId("10");
        TestSupport.signIn(RuntimeEnvironment.getApplication(), "t-10", me);
        for (String name : new String[] {"Sunset", "Street", "Night"}) {
            store.add("tag", row("name", name, "group_type", "hot_tag"));
        }

        FeedSenderInfo info = ShareManager.getInstance().createSenderInfo();
        feedId = info.getFeedId();
        Photo photo = new Photo();
        photo.setUrl(folder.newFile("a.jpg").getAbsolutePath());
        List<Photo> photos = new ArrayList<>();
        photos.add(photo);
        ShareManager.getInstance().attachPhotos(1, info.getFeedId(), photos);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShareFeedNewActivity.class);
        intent.putExtra("feed_id", info.getFeedId());
        composer = Robolectric.buildActivity(ShareFeedNewActivity.class, intent).setup().get();
    }

    /** XApplication's start makes the upgrade manager, a process-wide singleton: later tests make their own. */
    @After
    public void forgetTheUpgradeManager() throws Exception {
        java.lang.reflect.Field instance =
                cn.dradaria.upgrade.api.NubiaUpgradeManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void aFollowedUserPickedToAtIsWrittenIntoTheText() throws Exception {
        store.add("user", row("user_id", "20", "nickname", "Lin"));
        store.add("follow", row("user_id", "10", "follow_user_id", "20"));

        composer.findViewById(R.id.tv_at).performClick();
        ShadowActivity.IntentForResult started = shadowOf(composer).getNextStartedActivityForResult();
        assertEquals(SelectAtPersonActivity.class.getName(), started.intent.getComponent().getClassName());
        SelectAtPersonActivity people = Robolectric.buildActivity(SelectAtPersonActivity.class, started.intent).setup().get();
        ListView list = (ListView) people.findViewById(R.id.pull_to_refresh_search_at_user);
        ListAdapter users = list.getAdapter();
        // its rows: a title, then the users
        TestSupport.await("the users", () -> ((HeaderViewListAdapter) users).getWrappedAdapter().getCount() >= 2);
        // below the list's own header: the title of the users last @-ed (here the followed ones), then Lin
        users.getView(list.getHeaderViewsCount() + 1, null, list).performClick();

        assertTrue(people.isFinishing());
        answer(composer, started.requestCode, shadowOf(people).getResultCode(), shadowOf(people).getResultIntent());
        String text = ((EditText) composer.findViewById(R.id.image_title_content)).getText().toString();
        assertTrue(text, text.contains("@Lin"));
    }

    @Test
    public void aLabelTickedOnTheLabelsScreenIsThePosts() throws Exception {
        PostTagLayout offered = (PostTagLayout) composer.findViewById(R.id.view_post_tag_layout);
        TestSupport.await("the offered labels", () -> offered.getChildCount() >= 4);
        // the add button, then the offered labels
        assertEquals(4, offered.getChildCount());
        offered.getChildAt(0).performClick();
        ShadowActivity.IntentForResult started = shadowOf(composer).getNextStartedActivityForResult();
        AddTagsActivity labels = Robolectric.buildActivity(AddTagsActivity.class, started.intent).setup().get();
        ViewGroup recommended = (ViewGroup) labels.findViewById(R.id.tag_parent);
        TestSupport.await("the recommended labels", () -> recommended.getChildCount() >= 3);
        LabelView night = (LabelView) recommended.getChildAt(2);
        assertEquals("Night", night.getLabel().getName());
        ((ViewGroup) night).getChildAt(0).performClick();
        labels.findViewById(R.id.publish_layout).performClick();

        assertTrue(labels.isFinishing());
        answer(composer, started.requestCode, shadowOf(labels).getResultCode(), shadowOf(labels).getResultIntent());
        List<String> names = new ArrayList<>();
        for (NeoLabel label : ShareManager.getInstance().getSenderInfo(feedId).getLabels()) {
            names.add(label.getName());
        }
        assertEquals(java.util.Arrays.asList("Night"), names);
    }

    @Test
    public void aTopicPickedIsWrittenIntoTheTextAndJoinedByThePost() throws Exception {
        store.add("square_topic", row("id", "31", "name", "Rainy streets", "circle_id", "5", "circle_name", "Walkers"));
        store.add("square_topic", row("id", "32", "name", "Old doors", "circle_id", "5", "circle_name", "Walkers"));

        composer.findViewById(R.id.tv_hash).performClick();
        ShadowActivity.IntentForResult started = shadowOf(composer).getNextStartedActivityForResult();
        SelectTopicActivity topics = Robolectric.buildActivity(SelectTopicActivity.class, started.intent).setup().get();
        ListView list = (ListView) topics.findViewById(R.id.pull_to_refresh_search_topic);
        TestSupport.await("the topics", () -> ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount() >= 2);
        list.performItemClick(null, list.getHeaderViewsCount() + 1, 0);
        TestSupport.await("the picked topic", topics::isFinishing);

        answer(composer, started.requestCode, shadowOf(topics).getResultCode(), shadowOf(topics).getResultIntent());
        String text = ((EditText) composer.findViewById(R.id.image_title_content)).getText().toString();
        assertTrue(text, text.contains("#Old doors#"));
        assertEquals("32", ShareManager.getInstance().getSenderInfo(feedId).getCircleTopic().getTopicId());
    }

    @Test
    public void aTopicSearchedForByNameIsPicked() throws Exception {
        store.add("square_topic", row("id", "41", "name", "Harbour lights", "circle_id", "5", "circle_name", "Walkers"));
        store.add("square_topic", row("id", "42", "name", "Old doors", "circle_id", "5", "circle_name", "Walkers"));

        composer.findViewById(R.id.tv_hash).performClick();
        ShadowActivity.IntentForResult started = shadowOf(composer).getNextStartedActivityForResult();
        SelectTopicActivity topics = Robolectric.buildActivity(SelectTopicActivity.class, started.intent).setup().get();
        cn.dradaria.neoshare.view.CustomSearchView search =
                (cn.dradaria.neoshare.view.CustomSearchView) topics.findViewById(R.id.search_topic);
        search.getEditText().setText("harbour");
        search.submit();
        ListView list = (ListView) topics.findViewById(R.id.pull_to_refresh_search_topic);
        ListAdapter found = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        TestSupport.await("the topic found", () -> found.getCount() == 1);
        list.performItemClick(null, 1, 0);
        TestSupport.await("the picked topic", topics::isFinishing);

        answer(composer, started.requestCode, shadowOf(topics).getResultCode(), shadowOf(topics).getResultIntent());
        assertEquals("41", ShareManager.getInstance().getSenderInfo(feedId).getCircleTopic().getTopicId());
    }

    private static void answer(Activity to, int requestCode, int resultCode, Intent data) throws Exception {
        Method onResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
        onResult.setAccessible(true);
        onResult.invoke(to, requestCode, resultCode, data);
    }

}
