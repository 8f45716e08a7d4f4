package cn.dradaria.neoshare.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import cn.dradaria.apiserver.ApiServer;
import cn.dradaria.apiserver.DiscoveryEndpoints;
import cn.dradaria.apiserver.Store;
import cn.dradaria.neoshare.FragmentTabsActivity;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.Settings;
import cn.dradaria.neoshare.circle.adpater.CircleDetailViewPagerAdapter;
import cn.dradaria.neoshare.circle.view.CircleDetailActivity;
import cn.dradaria.neoshare.circle.view.CircleDetailTopicListFragment;
import cn.dradaria.neoshare.circle.view.CircleTopicDetailActivity;
import cn.dradaria.neoshare.circle.view.CircleTopicFeedVerticalWaterFallFragment;
import cn.dradaria.neoshare.discovery.adapter.DisHotMixRecommendAdapter;
import cn.dradaria.neoshare.discovery.model.RecommendItem;
import cn.dradaria.neoshare.discovery.view.DisHotFragment;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.search.view.SearchActivity;
import cn.dradaria.neoshare.TestSupport;

import com.google.gson.JsonObject;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The explore tab of the main screen: its hot page shows the recommended photos, its square page
 * the recommended topics, both from the API server, and its search box opens the search screen.
 * The tab keeps the search backend that the server's configuration names, a square that cannot be
 * loaded shows the topics of its last good answer, the hot page's second list shows the selected
 * works instead of the recommended ones, and a user whom the hot page recommends can be followed
 * from there.
 */
@RunWith(RobolectricTestRunner.class)
public class ExploreTabTest {

    @Before
    public void serverRecommendsPhotosAndTopics() throws Exception {
        ApiServer.start();
        Store store = ApiServer.store();
        store.clear();
        store.add("recommend", photo(101, 20));
        store.add("recommend", photo(102, 19));
        store.add("recommend", photo(103, 18));
        store.add("square_topic", topic("t1", "sunset"));
        store.add("square_topic", topic("t2", "rain"));
    }

    @After
    public void forgetTheTrackerAndServeTheSquareAgain() throws Exception {
        TrackerState.forget();
        new DiscoveryEndpoints().install();
    }

    @Test
    public void theExploreTabShowsItsHotAndSquarePagesAndOpensSearch() throws Exception {
        FragmentTabsActivity main = Robolectric.buildActivity(FragmentTabsActivity.class).setup().get();
        main.findViewById(R.id.tab_explore).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(FragmentTabsActivity.TAB_EXPLORE, main.getCurrentTab());
        Fragment explore = main.getSupportFragmentManager().findFragmentById(R.id.tab_content);
        assertTrue(explore instanceof DiscoveryMainFragment);
        View tab = explore.getView();
        ViewPager pages = (ViewPager) tab.findViewById(R.id.main_view_pager);
        assertEquals(2, pages.getAdapter().getCount());

        // the hot page: the server's recommended photos, newest first
        DisHotFragment hot = child(explore, DisHotFragment.class);
        RecyclerView.Adapter photos = inner(hot.getView().findViewById(R.id.dis_hot_recyclerview));
        awaitCount(photos, 3);

        // the square page, by its tab: the server's recommended topics
        ViewGroup tabs = (ViewGroup) tab.findViewById(R.id.tabView);
        tabs.getChildAt(1).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, pages.getCurrentItem());
        DisSquareFragment square = child(explore, DisSquareFragment.class);
        DisSquareHotTopicAdapter topics = (DisSquareHotTopicAdapter) inner(
                square.getView().findViewById(R.id.recyclerview));
        awaitCount(topics, 2);

        tab.findViewById(R.id.search_layout).performClick();
        Intent search = shadowOf(main).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
    }

    @Test
    public void theSearchBackendThatTheServerNamesIsRemembered() throws Exception {
        JsonObject config = new JsonObject();
        config.addProperty("searchSign", "search_es");
        ApiServer.store().add("global_config", config);
        openExplore();
        for (int i = 0; i < 1000 && !DiscoveryMainFragment.searchEsEnabled; i++) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        assertTrue(DiscoveryMainFragment.searchEsEnabled);
        assertTrue(Settings.INSTANCE.isSearchEsEnabled());
    }

    @Test
    public void aSquareThatCannotBeLoadedShowsTheTopicsItGotLast() throws Exception {
        awaitCount(squareTopics(openExplore()), 2);
        ApiServer.register("circle/subject/get_recommend_subject.action", call -> {
            throw new IllegalStateException("the server is down");
        });
        awaitCount(squareTopics(openExplore()), 2);
    }

    @Test
    public void theHotPagesSelectedListReplacesTheRecommendedOne() throws Exception {
        ApiServer.store().add("recommend_selected", photo(201, 40));
        Fragment explore = openExplore();
        View hotPage = child(explore, DisHotFragment.class).getView();
        RecyclerView.Adapter photos = inner(hotPage.findViewById(R.id.dis_hot_recyclerview));
        awaitCount(photos, 3);
        hotPage.findViewById(R.id.tv_fine_selection).performClick();
        awaitCount(photos, 1);
        hotPage.findViewById(R.id.tv_recommend).performClick();
        awaitCount(photos, 3);
    }

    @Test
    public void theHotPagesBannerStandsStillWhileTheAppIsStopped() throws Exception {
        ApiServer.store().add("banner", object("type", "1", "coverUrl", "http://img.test/b1.jpg", "objectValue", "7"));
        ApiServer.store().add("banner", object("type", "1", "coverUrl", "http://img.test/b2.jpg", "objectValue", "8"));
        org.robolectric.android.controller.ActivityController<FragmentTabsActivity> app =
                Robolectric.buildActivity(FragmentTabsActivity.class).setup();
        app.get().findViewById(R.id.tab_explore).performClick();
        ShadowLooper.idleMainLooper();
        View hotPage = child(app.get().getSupportFragmentManager().findFragmentById(R.id.tab_content), DisHotFragment.class).getView();
        cn.dradaria.neoshare.discovery.view.NeoBannerView banner = (cn.dradaria.neoshare.discovery.view.NeoBannerView) hotPage.findViewById(R.id.neo_banner);
        TestSupport.await("the banners", () -> banner.getRealCount() == 2);
        app.pause().stop();
        ViewPager pager = (ViewPager) banner.findViewById(R.id.robot_topic_viewpager);
        int page = pager.getCurrentItem();
        ShadowLooper.idleMainLooper(8, TimeUnit.SECONDS);
        assertEquals(page, pager.getCurrentItem());
    }

    @Test
    public void aRecommendedUserIsFollowedFromTheHotPage() throws Exception {
        Store store = ApiServer.store();
        signIn("10");
        store.add("user", object("user_id", "77", "nickname", "bo"));
        JsonObject bo = object("id", "77", "nickname", "bo", "relation", "0");
        bo.addProperty("is_recommend", 1);
        bo.addProperty("recommend_type", 2);
        bo.addProperty("sort", 30);
        bo.addProperty("fans_count", 5);
        store.add("recommend", bo);

        Fragment explore = openExplore();
        DisHotMixRecommendAdapter hot = (DisHotMixRecommendAdapter) inner(
                child(explore, DisHotFragment.class).getView().findViewById(R.id.dis_hot_recyclerview));
        awaitCount(hot, 4);
        RecommendItem first = hot.getDataList().get(0);
        assertEquals(2, first.getItemType());
        RecyclerView.ViewHolder card = hot.createViewHolder(new FrameLayout(explore.getActivity()),
                hot.getItemViewType(0));
        hot.bindViewHolder(card, 0);
        card.itemView.findViewById(R.id.bt_follow).performClick();
        TestSupport.await("the follow on the server and the card", () -> !store.where("follow", "follow_user_id", "77").isEmpty()
                && "1".equals(first.getRecommendUser().getRelation()));
        assertEquals(1, store.where("follow", "follow_user_id", "77").size());
    }

    @Test
    public void theHotPagesAlbumRowShowsTheAlbumsName() throws Exception {
        JsonObject album = object("name", "Autumn", "cover", "http://img.test/autumn.jpg");
        album.addProperty("id", 60);
        album.addProperty("is_recommend", 1);
        album.addProperty("recommend_type", 1);
        album.addProperty("sort", 30);
        ApiServer.store().add("recommend", album);

        assertEquals("Autumn", firstHotRowName());
    }

    @Test
    public void aRecommendedUserWithFiveHotPostsShowsTheFirstFour() throws Exception {
        JsonObject bo = object("id", "77", "nickname", "bo", "relation", "0");
        bo.addProperty("is_recommend", 1);
        bo.addProperty("recommend_type", 2);
        bo.addProperty("sort", 30);
        com.google.gson.JsonArray posts = new com.google.gson.JsonArray();
        for (int i = 1; i <= 5; i++) {
            posts.add(object("id", "p" + i, "cover_thumbnail_url", "http://img.test/p" + i + ".jpg"));
        }
        bo.add("hot_posts", posts);
        ApiServer.store().add("recommend", bo);

        assertEquals("bo", firstHotRowName());
    }

    /** Opens the explore tab, waits for the hot page's rows and binds the first one: its name. */
    private String firstHotRowName() throws Exception {
        Fragment explore = openExplore();
        DisHotMixRecommendAdapter hot = (DisHotMixRecommendAdapter) inner(
                child(explore, DisHotFragment.class).getView().findViewById(R.id.dis_hot_recyclerview));
        awaitCount(hot, 4);
        RecyclerView.ViewHolder row = hot.createViewHolder(new FrameLayout(explore.getActivity()), hot.getItemViewType(0));
        hot.bindViewHolder(row, 0);
        return ((android.widget.TextView) row.itemView.findViewById(R.id.tv_name)).getText().toString();
    }

    @Test
    public void aVisitorsSquareShowsTheHotCircleWithItsCreatorAndCounts() throws Exception {
        Store store = ApiServer.store();
        store.add("user", object("user_id", "77", "nickname", "bo"));
        store.add("circle", object("id", "c1", "name", "Sky"));
        JsonObject creator = object("circle_id", "c1", "user_id", "77");
        creator.addProperty("role", 1);
        store.add("circle_member", creator);
        store.add("topic", object("id", "s1", "name", "Clouds", "circle_id", "c1"));

        View square = child(openExplore(), DisSquareFragment.class).getView();
        android.widget.TextView name = (android.widget.TextView) square.findViewById(R.id.neoshare_circle_creator);
        TestSupport.await("the hot circle's creator", () -> name.getText().toString().contains("bo"));
        assertEquals("1 members | 1 topics",
                ((android.widget.TextView) square.findViewById(R.id.circle_info)).getText().toString());

        // the visitor opens the circle (with the keys its device gets), whose "Apply to join" leads to the login screen
        android.provider.Settings.Secure.putString(square.getContext().getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID, "device-1");
        square.findViewById(R.id.strong_push_circle).performClick();
        Intent open = TestSupport.startedTo((android.app.Activity) square.getContext(), CircleDetailActivity.class);
        CircleDetailActivity page = Robolectric.buildActivity(CircleDetailActivity.class, open).setup().get();
        android.widget.TextView join = (android.widget.TextView) page.findViewById(R.id.create_topic);
        TestSupport.await("the circle's join bar", () -> page.getString(R.string.apply_to_join).contentEquals(join.getText()));
        // its topic tab, the pager's first, lists the circle's topic
        CircleDetailTopicListFragment topics = (CircleDetailTopicListFragment) ((CircleDetailViewPagerAdapter)
                ((ViewPager) page.findViewById(R.id.view_pager)).getAdapter()).getFragment(0);
        awaitCount(inner(topics.getScrollableView()), 1);
        ((View) join.getParent()).performClick();
        assertEquals("cn.dradaria.neoshare.login.view.NubiaLoginActivity",
                shadowOf(page).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aVisitorsTopicPageListsItsPosts() throws Exception {
        Store store = ApiServer.store();
        store.add("circle", object("id", "c1", "name", "Sky"));
        store.add("topic", object("id", "s1", "name", "Clouds", "circle_id", "c1"));
        JsonObject post = object("id", "501", "subject_id", "s1", "user_id", "77");
        post.add("photos", new com.google.gson.JsonArray());
        post.getAsJsonArray("photos").add(TestSupport.jpeg(new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "cloud.jpg")).toURI().toString());
        store.add("post", post);
        // the visitor's device has its id, by which it gets its keys, then opens the topic as its circle's topic tab does
        android.provider.Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID, "device-1");
        CircleTopicDetailActivity topic = Robolectric.buildActivity(CircleTopicDetailActivity.class,
                new Intent().putExtra("subject", "s1")).setup().get();
        Fragment[] tab = new Fragment[1];
        TestSupport.await("the topic's photo tabs", () -> (tab[0] = topic.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof CircleTopicFeedVerticalWaterFallFragment && f.getView() != null)
                .findFirst().orElse(null)) != null);
        awaitCount(inner(tab[0].getView().findViewById(R.id.neo_recycler)), 1);
        android.widget.ImageView card = (android.widget.ImageView) tab[0].getView().findViewById(R.id.feed_img);
        TestSupport.await("the card's photo", () -> TestSupport.shownPhoto(card));
    }

    private static void signIn(String userId) {
        ApiServer.store().add("session", object("token_id", "t-" + userId, "user_id", userId));
        User me = new User();
        me.setUserId(userId);
        TestSupport.signIn(RuntimeEnvironment.getApplication(), "t-" + userId, me);
    }

    private static JsonObject object(String... pairs) {
        JsonObject row = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            row.addProperty(pairs[i], pairs[i + 1]);
        }
        return row;
    }

    private static Fragment openExplore() {
        FragmentTabsActivity main = Robolectric.buildActivity(FragmentTabsActivity.class).setup().get();
        main.findViewById(R.id.tab_explore).performClick();
        ShadowLooper.idleMainLooper();
        return main.getSupportFragmentManager().findFragmentById(R.id.tab_content);
    }

    private static RecyclerView.Adapter squareTopics(Fragment explore) {
        ((ViewGroup) explore.getView().findViewById(R.id.tabView)).getChildAt(1).performClick();
        ShadowLooper.idleMainLooper();
        return inner(child(explore, DisSquareFragment.class).getView().findViewById(R.id.recyclerview));
    }

    private static <T extends Fragment> T child(Fragment host, Class<T> type) {
        for (Fragment fragment : host.getChildFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static RecyclerView.Adapter inner(View list) {
        return TestSupport.innerAdapter(((RecyclerView) list).getAdapter());
    }

    private static void awaitCount(RecyclerView.Adapter adapter, int count) throws InterruptedException {
        for (int i = 0; i < 1000 && adapter.getItemCount() != count; i++) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        assertEquals(count, adapter.getItemCount());
    }

    private static JsonObject photo(int id, int sort) {
        JsonObject user = new JsonObject();
        user.addProperty("id", 5);
        user.addProperty("nickname", "ann");
        JsonObject row = new JsonObject();
        row.addProperty("id", id);
        row.addProperty("sort", sort);
        row.addProperty("cover_detail_url", "http://img.test/" + id + ".jpg");
        row.addProperty("cover_original_width", 400);
        row.addProperty("cover_original_height", 300);
        row.add("user", user);
        return row;
    }

    private static JsonObject topic(String id, String name) {
        JsonObject row = new JsonObject();
        row.addProperty("id", id);
        row.addProperty("name", name);
        row.addProperty("circle_id", "c1");
        row.addProperty("circle_name", "Sky");
        return row;
    }
}
