package cn.dradaria.neoshare.search.view;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v4.app.Fragment;

import cn.dradaria.apiserver.ApiServer;
import cn.dradaria.apiserver.Store;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.TestSupport;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.view.CustomSearchView;
import cn.dradaria.neoshare.view.recyclerview.weight.LoadingFooter;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The search screen: before a search a tab shows what the search service recommends (users,
 * labels, circles); a search shows those whose name holds the words.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void searchServiceKnowsThreeUsers() throws Exception {
        ApiServer.start();
        Store store = ApiServer.store();
        store.clear();
        store.add("search_user", user("1", "Sea Walker"));
        store.add("search_user", user("2", "Mountain"));
        store.add("search_user", user("3", "seagull"));
        store.add("tag", tag(7, "sea"));
        store.add("tag", tag(8, "snow"));
    }

    @Test
    public void theUserTabRecommendsUsersThenShowsTheOnesFound() throws Exception {
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        SearchUserFragment users = userTab(search);
        assertEquals(names("Sea Walker", "Mountain", "seagull"), shownNames(users, 3));

        search.setSearchText("sea");
        search.findViewById(R.id.search_btn).performClick();
        assertEquals(names("Sea Walker", "seagull"), shownNames(users, 2));
    }

    @Test
    public void aTappedHistoryKeywordFillsTheBoxAndSearches() throws Exception {
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        SearchUserFragment users = userTab(search);
        // as the history grid's cell (KeywordGridAdapter) tells of a tap
        search.sendBroadcast(new Intent("action_search_history_item_click").putExtra("keyword", "sea"));
        ShadowLooper.idleMainLooper();
        assertEquals("sea", ((CustomSearchView) search.findViewById(R.id.search_all)).getText());
        assertEquals(names("Sea Walker", "seagull"), shownNames(users, 2));
    }

    @Test
    public void theLabelTabRecommendsLabelsThenShowsTheOnesFound() throws Exception {
        // the user subscribes to "snow", which one post names
        Store store = ApiServer.store();
        store.add("session", TestSupport.row("token_id", "t-10", "user_id", "10"));
        User me = new User();
        me.setUserId("10");
        TestSupport.signIn(org.robolectric.RuntimeEnvironment.getApplication(), "t-10", me);
        store.add("tag_subscribe", TestSupport.row("user_id", "10", "tag_id", "8"));
        store.add("post", TestSupport.row("id", "31", "user_id", "1", "tags", "[{\"id\":8}]", "create_time", "1000"));
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        SearchBaseFragment<?> labels = tab(search, 1, SearchLabelFragment.class);
        assertEquals(2, awaitCount(labels, 2));
        assertEquals("snow", shownText(labels, 2, R.id.tv_label_name));
        assertEquals("1 photos", shownText(labels, 2, R.id.tv_publish_feeds_num));
        assertEquals(R.drawable.has_subscribe, org.robolectric.Shadows.shadowOf(((android.widget.ImageView)
                shownRow(labels, 2).findViewById(R.id.foucus_btn)).getDrawable()).getCreatedFromResId());

        search.setSearchText("sno");
        search.findViewById(R.id.search_btn).performClick();
        assertEquals(1, awaitCount(labels, 1));
        assertEquals("snow", ((cn.dradaria.neoshare.discovery.model.NeoLabel) labels.adapter.getDataList().get(0)).getName());
        // a result shorter than a page ends the list with the loading footer's last word
        assertEquals(search.getString(R.string.no_more_data), footerText(labels));
    }

    @Test
    public void theCircleTabRecommendsTheCirclesWithTheMostMembersFirstThenShowsTheOnesFound() throws Exception {
        Store store = ApiServer.store();
        for (String[] circle : new String[][] {{"1", "Lakes"}, {"2", "Peaks"}}) {
            JsonObject row = new JsonObject();
            row.addProperty("id", circle[0]);
            row.addProperty("name", circle[1]);
            store.add("circle", row);
        }
        for (String user : new String[] {"5", "6"}) {
            JsonObject member = new JsonObject();
            member.addProperty("circle_id", "2");
            member.addProperty("user_id", user);
            store.add("circle_member", member);
        }
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        SearchBaseFragment<?> circles = tab(search, 3, SearchCircleFragment.class);
        assertEquals(2, awaitCount(circles, 2));
        cn.dradaria.neoshare.circle.model.Circle first =
                ((cn.dradaria.neoshare.circle.model.CircleItem) circles.adapter.getDataList().get(0)).getCircle();
        assertEquals("Peaks", first.getName());
        assertEquals(2, first.getTotalUserCount());

        // the tab asks for its recommendations twice (its loader, then its empty search): the second
        // answer must not land after the search's
        ApiServer.awaitQuiet();
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        search.setSearchText("lak");
        search.findViewById(R.id.search_btn).performClick();
        assertEquals(1, awaitCount(circles, 1));
        assertEquals("Lakes", ((cn.dradaria.neoshare.circle.model.CircleItem) circles.adapter.getDataList().get(0))
                .getCircle().getName());
    }

    @Test
    public void thePhotoAndTopicTabsRecommendThenShowTheOnesFound() throws Exception {
        Store store = ApiServer.store();
        for (String[] post : new String[][] {{"31", "Sea at dawn"}, {"32", "Snow field"}}) {
            JsonObject row = new JsonObject();
            row.addProperty("id", post[0]);
            row.addProperty("user_id", "1");
            row.addProperty("title", post[1]);
            row.addProperty("create_time", 1000 + Integer.parseInt(post[0]));
            store.add("post", row);
        }
        // the snow field's photo, a JPEG at hand
        java.io.File jpeg = TestSupport.jpeg(folder.newFile("snow.jpg"));
        com.google.gson.JsonArray snow = new com.google.gson.JsonArray();
        snow.add(jpeg.toURI().toString());
        store.first("post", "id", "32").add("photos", snow);
        circleWithTwoTopics(store);
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        SearchBaseFragment<?> photos = tab(search, 2, SearchFeedFragment.class);
        assertEquals(2, awaitCount(photos, 2));
        SearchBaseFragment<?> topics = tab(search, 4, SearchTopicFragment.class);
        assertEquals(2, awaitCount(topics, 2));
        assertEquals("#Waves#", shownText(topics, 2, R.id.txt_topic));

        // as the search button searches the tab shown
        photos.onSearchClick("snow");
        topics.onSearchClick("wave");
        assertEquals(1, awaitCount(photos, 1));
        assertEquals("32", ((cn.dradaria.neoshare.feed.model.Feed) photos.adapter.getDataList().get(0)).getId());
        assertEquals("Snow field", shownText(photos, 0, R.id.description_tv));
        android.widget.ImageView photo = (android.widget.ImageView) shownRow(photos, 0).findViewById(R.id.thumb_iv);
        TestSupport.await("the found card's photo", () -> photo.getDrawable() != null);
        assertEquals(1, awaitCount(topics, 1));
        cn.dradaria.neoshare.circle.model.CircleTopic found =
                (cn.dradaria.neoshare.circle.model.CircleTopic) topics.adapter.getDataList().get(0);
        assertEquals("Waves", found.getName());
        assertEquals("Coast", found.getMasterCircleName());
        assertEquals(search.getString(R.string.no_more_data), footerText(topics));
    }

    /** The text of a view in the tab's row at the position (0 is the history header), as the list lays it out. */
    private static String shownText(SearchBaseFragment<?> tab, int position, int id) {
        return ((android.widget.TextView) shownRow(tab, position).findViewById(id)).getText().toString();
    }

    /** The tab's row at the position, as the list lays it out. */
    private static android.view.View shownRow(SearchBaseFragment<?> tab, int position) {
        return laidOut(tab).getChildAt(position);
    }

    /** The text of the loading footer that ends the tab's list ("" where the list has none). */
    private static String footerText(SearchBaseFragment<?> tab) {
        android.support.v7.widget.RecyclerView list = laidOut(tab);
        android.view.View last = list.getChildAt(list.getChildCount() - 1);
        return last instanceof LoadingFooter
                ? ((android.widget.TextView) ((LoadingFooter) last).getChildAt(1)).getText().toString() : "";
    }

    private static android.support.v7.widget.RecyclerView laidOut(SearchBaseFragment<?> tab) {
        android.support.v7.widget.RecyclerView list = tab.recyclerView;
        list.measure(android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(1920, android.view.View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    private static void circleWithTwoTopics(Store store) {
        store.add("circle", TestSupport.row("id", "5", "name", "Coast"));
        store.add("topic", TestSupport.row("id", "51", "name", "Tides", "circle_id", "5"));
        store.add("topic", TestSupport.row("id", "52", "name", "Waves", "circle_id", "5"));
    }

    private static SearchBaseFragment<?> tab(SearchActivity search, int index, Class<?> type) {
        ((android.support.v4.view.ViewPager) search.findViewById(R.id.search_view_pager)).setCurrentItem(index);
        ShadowLooper.idleMainLooper();
        for (Fragment fragment : search.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return (SearchBaseFragment<?>) fragment;
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static int awaitCount(SearchBaseFragment<?> tab, int count) throws InterruptedException {
        for (int i = 0; i < 1000 && tab.adapter.getDataCount() != count; i++) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        return tab.adapter.getDataCount();
    }

    private static JsonObject tag(int id, String name) {
        JsonObject row = new JsonObject();
        row.addProperty("id", id);
        row.addProperty("name", name);
        row.addProperty("type", "user_defined_tag");
        return row;
    }

    private static SearchUserFragment userTab(SearchActivity search) {
        ShadowLooper.idleMainLooper();
        for (Fragment fragment : search.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof SearchUserFragment) {
                return (SearchUserFragment) fragment;
            }
        }
        throw new AssertionError("no user tab");
    }

    private static List<String> shownNames(SearchBaseFragment<?> tab, int count) throws InterruptedException {
        for (int i = 0; i < 1000 && tab.adapter.getDataCount() != count; i++) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        List<String> names = new ArrayList<>();
        for (Object shown : tab.adapter.getDataList()) {
            names.add(((User) shown).getNickname());
        }
        return names;
    }

    private static List<String> names(String... names) {
        List<String> list = new ArrayList<>();
        for (String name : names) {
            list.add(name);
        }
        return list;
    }

    private static JsonObject user(String id, String nickname) {
        JsonObject row = new JsonObject();
        row.addProperty("userid", id);
        row.addProperty("nickname", nickname);
        row.addProperty("postcount", 4);
        row.addProperty("fancount", 9);
        row.addProperty("relation", "0");
        return row;
    }

    @After
    public void forgetTheTracker() throws Exception {
        cn.dradaria.neoshare.discovery.TrackerState.forget();
    }
}
