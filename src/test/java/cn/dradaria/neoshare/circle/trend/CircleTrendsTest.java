package cn.dradaria.neoshare.circle.trend;

import static cn.dradaria.neoshare.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import cn.dradaria.apiserver.ApiServer;
import cn.dradaria.apiserver.Store;
import cn.dradaria.neoshare.FragmentTabsActivity;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.TestSupport;
import cn.dradaria.neoshare.circle.CircleTrendsParticipateInListActivity;
import cn.dradaria.neoshare.circle.ManagedCircleListActivity;
import cn.dradaria.neoshare.circle.MyCircleTopicsActivity;
import cn.dradaria.neoshare.circle.model.CircleItem;
import cn.dradaria.neoshare.feed.FirstPageFragment;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.view.pullrefreshlayout.PullRefreshLayout;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The home tab's circles page for a signed-in user: the circles the user manages and takes part
 * in and the topics the user joined, as the app's server holds them; a user in no circle is
 * offered the circles to join instead.
 */
@RunWith(RobolectricTestRunner.class)
public class CircleTrendsTest {

    private Store store;

    private static JsonObject json(String text) {
        return (JsonObject) new JsonParser().parse(text);
    }

    @Before
    public void signedInUser() throws Exception {
        ApiServer.start();
        store = ApiServer.store();
        store.clear();
        store.add("session", json("{\"token_id\":\"t-10\",\"user_id\":\"10\"}"));
        User me = new User();
        me.setUserId("10");
        TestSupport.signIn(RuntimeEnvironment.getApplication(), "t-10", me);
    }

    @After
    public void clearTheServer() {
        store.clear();
    }

    private void member(String circle, String user, int role) {
        store.add("circle_member", json("{\"circle_id\":\"" + circle + "\",\"user_id\":\"" + user
                + "\",\"role\":" + role + "}"));
    }

    /** The circles page of the home tab, turned to as the user swipes to it. */
    private static View circlesPage() {
        FragmentTabsActivity main = Robolectric.buildActivity(FragmentTabsActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        Fragment home = main.getSupportFragmentManager().findFragmentByTag("tab" + FragmentTabsActivity.TAB_HOME);
        FirstPageFragment firstPage = null;
        for (Fragment page : home.getChildFragmentManager().getFragments()) {
            if (page instanceof FirstPageFragment) {
                firstPage = (FirstPageFragment) page;
            }
        }
        ((ViewPager) firstPage.getView().findViewById(R.id.viewpager)).setCurrentItem(2);
        ShadowLooper.idleMainLooper();
        assertEquals(2, firstPage.getCurrentPage());
        Fragment trends = firstPage.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":2");
        assertTrue(trends instanceof CircleTrendsFragment);
        return trends.getView();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void theCirclesPageShowsTheManagedAndJoinedCirclesAndTheJoinedTopics() throws Exception {
        store.add("circle", json("{\"id\":\"1\",\"name\":\"Night skies\",\"update_time\":200}"));
        store.add("circle", json("{\"id\":\"2\",\"name\":\"Quiet streets\",\"update_time\":100}"));
        store.add("circle", json("{\"id\":\"3\",\"name\":\"Old doors\"}"));
        member("1", "10", 1);
        member("2", "10", 3);
        member("2", "20", 1);
        store.add("topic", json("{\"id\":\"7\",\"circle_id\":\"2\",\"name\":\"Lamps\",\"update_time\":300}"));
        store.add("topic", json("{\"id\":\"8\",\"circle_id\":\"2\",\"name\":\"Benches\",\"update_time\":400}"));
        store.add("post", json("{\"id\":\"p-1\",\"user_id\":\"10\",\"subject_id\":\"7\",\"create_time\":1500000000}"));
        store.add("post", json("{\"id\":\"p-2\",\"user_id\":\"20\",\"subject_id\":\"8\",\"create_time\":1500000100}"));

        View page = circlesPage();
        ViewGroup managed = (ViewGroup) page.findViewById(R.id.manage_circles);
        ViewGroup joined = (ViewGroup) page.findViewById(R.id.ll_content);
        ViewGroup topics = (ViewGroup) page.findViewById(R.id.topics_layout);
        await(() -> topics.getChildCount() > 0);

        assertEquals(View.VISIBLE, managed.getVisibility());
        assertEquals(2, managed.getChildCount());
        assertEquals("Night skies", text(managed.getChildAt(1), R.id.circle_title));
        assertEquals(1, joined.getChildCount());
        assertEquals("Quiet streets", text(joined.getChildAt(0), R.id.tv_circle_name));
        assertEquals(1, topics.getChildCount());
        assertEquals("Quiet streets", text(topics.getChildAt(0), R.id.circletopic_creator));
        assertEquals(View.GONE, page.findViewById(R.id.recommend_circles).getVisibility());
    }

    @Test
    public void aUserInNoCircleIsOfferedCirclesAndJoinsOne() throws Exception {
        store.add("circle", json("{\"id\":\"1\",\"name\":\"Night skies\"}"));
        store.add("circle", json("{\"id\":\"2\",\"name\":\"Quiet streets\"}"));
        member("1", "20", 1);
        member("1", "21", 3);
        member("2", "22", 1);

        View page = circlesPage();
        ViewGroup offered = (ViewGroup) page.findViewById(R.id.content);
        await(() -> offered.getChildCount() == 2);
        assertEquals(View.VISIBLE, page.findViewById(R.id.recommend_circles).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.manage_circles).getVisibility());
        assertEquals("Night skies", text(offered.getChildAt(0), R.id.circle_name));

        offered.getChildAt(0).findViewById(R.id.participate_btn).performClick();
        await(() -> store.where("circle_member", "user_id", "10").size() == 1);
        assertEquals("1", store.where("circle_member", "user_id", "10").get(0).get("circle_id").getAsString());
        await(() -> text(offered.getChildAt(0), R.id.participate_btn).equals(
                RuntimeEnvironment.getApplication().getString(R.string.joined)));
    }

    /** Twelve circles that the user manages or joined (by the role), and a topic joined in each. */
    private void twelveCircles(int role) {
        for (int i = 1; i <= 12; i++) {
            store.add("circle", json("{\"id\":\"" + i + "\",\"name\":\"Circle " + i + "\",\"update_time\":" + i + "}"));
            member("" + i, "10", role);
            store.add("topic", json("{\"id\":\"t" + i + "\",\"circle_id\":\"" + i + "\",\"name\":\"Topic " + i
                    + "\",\"update_time\":" + i + "}"));
            store.add("post", json("{\"id\":\"p" + i + "\",\"user_id\":\"10\",\"subject_id\":\"t" + i
                    + "\",\"create_time\":" + i + "}"));
        }
    }

    @Test
    public void allTheManagedCirclesList() throws Exception {
        twelveCircles(2);
        ManagedCircleListActivity screen = Robolectric.buildActivity(ManagedCircleListActivity.class).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.managed_circle_list);
        await(() -> circlesIn(list) == 12);
        assertEquals("Circle 12", text(list.getAdapter().getView(list.getHeaderViewsCount(), null, list), R.id.circle_title));
    }

    private static int circlesIn(ListView list) {
        int count = 0;
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof CircleItem) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void allTheJoinedTopicsListTenAPageAndLoadMore() throws Exception {
        twelveCircles(3);
        MyCircleTopicsActivity screen = Robolectric.buildActivity(MyCircleTopicsActivity.class).setup().get();
        RecyclerView.Adapter<?> topics = TestSupport.innerAdapter(((RecyclerView) screen.findViewById(
                R.id.neo_recycler_view)).getAdapter());
        await(() -> topics.getItemCount() == 10);
        screen.loadMore();
        await(() -> topics.getItemCount() == 12);
    }

    @Test
    public void aPullOnTheJoinedTopicsStopsItsSpinnerWhenTheyCome() throws Exception {
        twelveCircles(3);
        MyCircleTopicsActivity screen = Robolectric.buildActivity(MyCircleTopicsActivity.class).setup().get();
        RecyclerView.Adapter<?> topics = TestSupport.innerAdapter(((RecyclerView) screen.findViewById(
                R.id.neo_recycler_view)).getAdapter());
        await(() -> topics.getItemCount() == 10);
        PullRefreshLayout pull = (PullRefreshLayout) screen.findViewById(R.id.pull_refresh_layout);
        pull.autoRefresh();
        assertTrue(pull.isRefreshing());
        TestSupport.await("the pull's spinner to stop", () -> !pull.isRefreshing());
    }

    @Test
    public void allTheJoinedCirclesList() throws Exception {
        twelveCircles(3);
        CircleTrendsParticipateInListActivity screen =
                Robolectric.buildActivity(CircleTrendsParticipateInListActivity.class).setup().get();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler_view);
        await(() -> list.getAdapter().getItemCount() == 12);
    }
}
