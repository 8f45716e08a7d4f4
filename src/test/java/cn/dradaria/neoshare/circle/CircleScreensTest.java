package cn.dradaria.neoshare.circle;

import cn.dradaria.neoshare.TestSupport;
import static cn.dradaria.neoshare.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import cn.dradaria.neoshare.circle.adpater.ActiveTopicAwardsFeedAdapter;
import cn.dradaria.neoshare.circle.adpater.CircleDetailViewPagerAdapter;
import cn.dradaria.neoshare.circle.view.ActiveTopicAwardPhotoViewActivity;
import cn.dradaria.neoshare.circle.view.ActiveTopicAwardsFeedFragment;
import cn.dradaria.neoshare.circle.view.ActiveTopicDescriptionActivity;
import cn.dradaria.neoshare.circle.view.ActiveTopicFetchedRuleActivity;
import cn.dradaria.neoshare.circle.view.FetchedActiveTopicListActivity;
import cn.dradaria.neoshare.view.recyclerview.HeaderAndFooterRecyclerViewAdapter;
import java.util.ArrayList;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.dradaria.apiserver.ApiError;
import cn.dradaria.apiserver.ApiServer;
import cn.dradaria.apiserver.CircleEndpoints;
import cn.dradaria.apiserver.Store;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.circle.model.CircleItem;
import cn.dradaria.neoshare.circle.model.CircleMemberInfo;
import cn.dradaria.neoshare.circle.model.CircleNotice;
import cn.dradaria.neoshare.circle.view.CircleAggregationActivity;
import cn.dradaria.neoshare.circle.view.CircleApplyMasterActivity;
import cn.dradaria.neoshare.circle.view.CircleDescModifyActivity;
import cn.dradaria.neoshare.circle.view.CircleDetailActivity;
import cn.dradaria.neoshare.circle.view.CircleDetailTopicListFragment;
import cn.dradaria.neoshare.circle.view.CircleNoticeActivity;
import cn.dradaria.neoshare.circle.view.CircleSettingActivity;
import cn.dradaria.neoshare.circle.view.CircleTopicDetailActivity;
import cn.dradaria.neoshare.circle.view.CircleTopicFeedVerticalWaterFallFragment;
import cn.dradaria.neoshare.discovery.adapter.RecommendFeedAdapter;
import cn.dradaria.neoshare.circle.view.CircleTopicEditActivity;
import cn.dradaria.neoshare.circle.view.CircleUserListActivity;
import cn.dradaria.neoshare.circle.view.InviteCircleuserActivity;
import cn.dradaria.neoshare.circle.view.SelectCircleTypeActivity;
import cn.dradaria.neoshare.credit.adapter.BaseRecyclerAdapter;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.login.model.AccountInfo;
import cn.dradaria.neoshare.message.model.CircleMessage;
import cn.dradaria.neoshare.message.view.CircleMessageActivity;
import cn.dradaria.neoshare.view.CustomTextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The circle screens of a signed-in user, on the circles, members and applications that the app's
 * server holds.
 */
@RunWith(RobolectricTestRunner.class)
public class CircleScreensTest {

    private Store store;

    private static JsonObject json(String text) {
        return (JsonObject) new JsonParser().parse(text);
    }

    @Before
    public void signedInUser() throws Exception {
        ApiServer.start();
        store = ApiServer.store();
        store.clear();
        signIn("10");
    }

    private void signIn(String userId) {
        store.add("session", json("{\"token_id\":\"t-" + userId + "\",\"access_key\":\"k-" + userId
                + "\",\"user_id\":\"" + userId + "\"}"));
        User me = new User();
        me.setUserId(userId);
        AccountInfo account = new AccountInfo();
        account.setTokenId("t-" + userId);
        account.setAccessKey("k-" + userId);
        account.setSecretKey("s-" + userId);
        account.setUser(me);
        AccountPrefs.saveAccountInfo(RuntimeEnvironment.getApplication(), account);
    }

    @After
    public void clearTheServer() {
        store.clear();
    }

    private void circle(String id, String name, String... members) {
        store.add("circle", json("{\"id\":\"" + id + "\",\"name\":\"" + name + "\",\"intro\":\"about " + name + "\"}"));
        for (int i = 0; i < members.length; i++) {
            store.add("circle_member", json("{\"circle_id\":\"" + id + "\",\"user_id\":\"" + members[i]
                    + "\",\"role\":" + (i == 0 ? 1 : 3) + "}"));
        }
    }

    /** Runs the main looper until the condition holds (the server's answer has arrived). */
    @Test
    public void theAggregationsHotTabListsCirclesByMembersAndCreatingOneStartsWithItsCategory() throws Exception {
        store.add("circle_category", json("{\"id\":\"5\",\"name\":\"Places\"}"));
        circle("1", "Quiet streets", "20");
        circle("2", "Night skies", "21", "22", "10");
        CircleAggregationActivity aggregation = Robolectric.buildActivity(CircleAggregationActivity.class).setup().get();

        await(() -> aggregation.findViewById(R.id.recyclerview) != null);
        RecyclerView hot = (RecyclerView) aggregation.findViewById(R.id.recyclerview);
        final BaseRecyclerAdapter<?> adapter = (BaseRecyclerAdapter<?>) hot.getAdapter();
        await(() -> adapter.getDataItemCount() > 0);
        List<?> circles = adapter.getItems();
        assertEquals(2, circles.size());
        assertEquals("Night skies", ((CircleItem) circles.get(0)).getCircleName());
        assertEquals(3, ((CircleItem) circles.get(0)).getUser().getRole());

        aggregation.findViewById(R.id.next3_layout).performClick();
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SelectCircleTypeActivity.class.getName(), opened.getComponent().getClassName());
    }

    /** The circles that the aggregation's tab of that id lists, once its answer has come. */
    private static List<CircleItem> tabCircles(CircleAggregationActivity aggregation, String id) throws Exception {
        await(() -> aggregation.getSupportFragmentManager().getFragments().size() > 1);
        for (Fragment tab : aggregation.getSupportFragmentManager().getFragments()) {
            if (tab instanceof cn.dradaria.neoshare.circle.view.CircleAggregationFragment
                    && id.equals(tab.getArguments().getString("circle_aggregation_id"))) {
                List<CircleItem> items = org.robolectric.util.ReflectionHelpers.getField(tab, "items");
                await(() -> !items.isEmpty());
                return items;
            }
        }
        throw new AssertionError("no tab " + id);
    }

    @Test
    public void theAggregationsAllTabListsEveryCircleLatestFirstAndACategoryTabItsOwn() throws Exception {
        store.add("circle_category", json("{\"id\":\"5\",\"name\":\"Places\"}"));
        store.add("circle_category", json("{\"id\":\"6\",\"name\":\"Sky\"}"));
        store.add("circle_category", json("{\"id\":\"51\",\"name\":\"Streets\",\"parent_id\":\"5\"}"));
        store.add("circle", json("{\"id\":\"1\",\"name\":\"Quiet streets\",\"type_id\":\"51\",\"update_time\":100}"));
        store.add("circle", json("{\"id\":\"2\",\"name\":\"Night skies\",\"type_id\":\"6\",\"update_time\":300}"));
        store.add("circle", json("{\"id\":\"3\",\"name\":\"Harbours\",\"type_id\":\"5\",\"update_time\":200}"));
        store.add("circle_member", json("{\"circle_id\":\"3\",\"user_id\":\"10\",\"role\":3}"));
        CircleAggregationActivity aggregation = Robolectric.buildActivity(CircleAggregationActivity.class).setup().get();

        List<CircleItem> all = tabCircles(aggregation, "-1");
        assertEquals(3, all.size());
        assertEquals("Night skies", all.get(0).getCircleName());
        assertEquals("Quiet streets", all.get(2).getCircleName());
        List<CircleItem> places = tabCircles(aggregation, "5");
        assertEquals(2, places.size());
        assertEquals("Harbours", places.get(0).getCircleName());
        assertEquals(3, places.get(0).getUser().getRole());
        assertEquals("Quiet streets", places.get(1).getCircleName());
    }

    @Test
    public void aMembersApplicationToBeMasterIsAcceptedFromTheCreatorsCircleMessages() throws Exception {
        circle("42", "Night skies", "25", "10");
        // the member asks from the circle's page, which opens the application once the server allows it
        CircleDetailActivity page = Robolectric.buildActivity(CircleDetailActivity.class,
                new Intent().putExtra("circle_id", "42")).setup().get();
        await(() -> page.findViewById(R.id.tv_circle_name) != null
                && "Night skies".equals(((TextView) page.findViewById(R.id.tv_circle_name)).getText().toString()));
        page.findViewById(R.id.apply_for_master).performClick();
        await(() -> shadowOf(page).peekNextStartedActivity() != null);
        Intent apply = shadowOf(page).getNextStartedActivity();
        assertEquals(CircleApplyMasterActivity.class.getName(), apply.getComponent().getClassName());
        CircleApplyMasterActivity applying = Robolectric.buildActivity(CircleApplyMasterActivity.class, apply).setup().get();
        ((EditText) applying.findViewById(R.id.apply_master_reason)).setText("I post here every night");
        applying.findViewById(R.id.btn_commit_apply).performClick();
        await(applying::isFinishing);
        assertEquals(0, store.first("master_apply", "user_id", "10").get("status").getAsInt());
        // asking again from the page while that application waits shows the server's reason
        ShadowToast.reset();
        page.findViewById(R.id.apply_for_master).performClick();
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(page.getString(R.string.apply_master_waiting_process), ((TextView) ShadowToast
                .getLatestToast().getView().findViewById(R.id.message)).getText().toString());

        signIn("25");
        CircleMessageActivity messages = Robolectric.buildActivity(CircleMessageActivity.class).setup().get();
        ListView list = (ListView) messages.findViewById(R.id.circle_list_view);
        await(() -> list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount());
        View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
        row.findViewById(R.id.operate_tv).performClick();
        PopupWindow choice = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        choice.getContentView().findViewById(R.id.agree_apply).performClick();

        await(() -> "1".equals(store.first("master_apply", "user_id", "10").get("status").getAsString()));
        assertEquals(2, store.where("circle_member", "user_id", "10").get(0).get("role").getAsInt());
        CircleMessage handled = (CircleMessage) list.getAdapter().getItem(list.getHeaderViewsCount());
        await(() -> handled.getKind() == CircleMessage.ROLE_VISITOR);
    }

    @Test
    public void theMembersListAndInvitingAFollowedUser() throws Exception {
        circle("42", "Night skies", "25", "10");
        store.add("user", json("{\"user_id\":\"25\",\"nickname\":\"owner\"}"));
        store.add("user", json("{\"user_id\":\"30\",\"nickname\":\"friend\"}"));
        store.add("follow", json("{\"user_id\":\"10\",\"follow_user_id\":\"25\"}"));
        store.add("follow", json("{\"user_id\":\"10\",\"follow_user_id\":\"30\"}"));
        Intent open = new Intent(RuntimeEnvironment.getApplication(), CircleUserListActivity.class);
        open.putExtra("circle_id", "42");
        open.putExtra("circle_role", 3);
        open.putExtra("circle_name", "Night skies");
        CircleUserListActivity members = Robolectric.buildActivity(CircleUserListActivity.class, open).setup().get();
        ListView memberList = (ListView) members.findViewById(R.id.pull_to_refresh_scrollview);
        await(() -> memberList.getAdapter().getCount() > memberList.getHeaderViewsCount() + memberList.getFooterViewsCount());
        assertEquals(2, memberList.getAdapter().getCount() - memberList.getHeaderViewsCount() - memberList.getFooterViewsCount());

        members.findViewById(R.id.publish_layout).performClick();
        Intent invite = shadowOf(members).getNextStartedActivity();
        assertEquals(InviteCircleuserActivity.class.getName(), invite.getComponent().getClassName());
        InviteCircleuserActivity inviting = Robolectric.buildActivity(InviteCircleuserActivity.class, invite).setup().get();
        ListView friends = (ListView) inviting.findViewById(R.id.pull_to_refresh_scrollview);
        await(() -> friends.getAdapter().getCount() > friends.getHeaderViewsCount() + friends.getFooterViewsCount());
        int first = friends.getHeaderViewsCount();
        assertEquals(4, ((CircleMemberInfo) friends.getAdapter().getItem(first)).getRole());
        View friendRow = friends.getAdapter().getView(first + 1, null, friends);
        friendRow.findViewById(R.id.invite).performClick();

        await(() -> !store.rows("circle_invite").isEmpty());
        assertEquals("30", store.rows("circle_invite").get(0).get("user_id").getAsString());
        CircleMemberInfo invited = (CircleMemberInfo) friends.getAdapter().getItem(first + 1);
        await(() -> invited.getRole() == 3);

        // the invitee learns of it among its circle messages, where it opens the circle
        signIn("30");
        CircleMessageActivity messages = Robolectric.buildActivity(CircleMessageActivity.class).setup().get();
        ListView list = (ListView) messages.findViewById(R.id.circle_list_view);
        await(() -> list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount());
        int row = list.getHeaderViewsCount();
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        Intent circle = shadowOf(messages).getNextStartedActivity();
        assertEquals(CircleDetailActivity.class.getName(), circle.getComponent().getClassName());
        assertEquals("42", circle.getStringExtra("circle_id"));
    }

    @Test
    public void aTopicShowsItselfInItsCircle() throws Exception {
        circle("42", "Night skies", "25", "10");
        store.add("topic", json("{\"id\":\"77\",\"circle_id\":\"42\",\"name\":\"Full moon\",\"intro\":\"tonight\"}"));
        store.add("post", json("{\"id\":501,\"user_id\":\"25\",\"subject_id\":\"77\"}"));
        store.add("post", json("{\"id\":502,\"user_id\":\"25\",\"subject_id\":\"77\"}"));
        store.add("post", json("{\"id\":503,\"user_id\":\"25\",\"subject_id\":\"78\"}"));
        store.add("favorite", json("{\"user_id\":\"10\",\"photo_id\":\"501\"}"));
        Intent open = new Intent(RuntimeEnvironment.getApplication(), CircleTopicDetailActivity.class);
        open.putExtra("subject", "77");
        CircleTopicDetailActivity topic = Robolectric.buildActivity(CircleTopicDetailActivity.class, open).setup().get();

        TextView title = (TextView) topic.findViewById(R.id.circle_topic_title);
        await(() -> title.getText().toString().contains("Full moon"));
        assertEquals("Night skies", ((CustomTextView) topic.findViewById(R.id.circle_name)).getText().toString());
        assertEquals(topic.getString(R.string.circletopic_feed_count, "2"),
                ((TextView) topic.findViewById(R.id.feed_count)).getText().toString());

        // its hot tab lists its posts the most liked first, its grid tab the newest first
        RecommendFeedAdapter[] tabs = new RecommendFeedAdapter[2];
        for (Fragment tab : topic.getSupportFragmentManager().getFragments()) {
            if (tab instanceof CircleTopicFeedVerticalWaterFallFragment) {
                tabs[tab.getArguments().getInt("fragment_type")] = (RecommendFeedAdapter) TestSupport.innerAdapter(
                        ((RecyclerView) tab.getView().findViewById(R.id.neo_recycler)).getAdapter());
            }
        }
        await(() -> tabs[0].getItemCount() == 2 && tabs[1].getItemCount() == 2);
        assertEquals(501, tabs[0].getFeedAt(0).getId());
        assertTrue(tabs[0].getFeedAt(0).isFavorite());
        assertEquals(502, tabs[1].getFeedAt(0).getId());
        // the hot tab's card shows the like, and no count, which this list does not give
        View root = topic.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 5000);
        assertEquals("\u2665", ((TextView) root.findViewById(R.id.like_img)).getText().toString());
    }

    @Test
    public void aFinishedActiveTopicShowsItsAwardsFirst() throws Exception {
        circle("42", "Night skies", "25", "10");
        // a circle's topic fetched from an official award topic whose activity and review are over
        store.add("official_subject", json("{\"official_subject_id\":\"s1\",\"official_subject_name\":\"Full moon\","
                + "\"subject_type\":1,\"activi_start_time\":100,\"activi_end_time\":200,\"check_end_time\":300}"));
        store.add("topic", json("{\"id\":\"77\",\"circle_id\":\"42\",\"name\":\"Full moon\"}"));
        store.add("active_topic", json("{\"official_subject_id\":\"s1\",\"subject_id\":\"77\",\"circle_id\":\"42\"}"));
        store.add("post", json("{\"id\":501,\"user_id\":\"25\",\"subject_id\":\"77\"}"));
        store.add("post", json("{\"id\":502,\"user_id\":\"25\",\"subject_id\":\"77\"}"));
        store.add("subject_award", json("{\"subject_id\":\"77\",\"award_name\":\"Second\",\"sort\":2,\"post_id\":501}"));
        store.add("subject_award", json("{\"subject_id\":\"77\",\"award_name\":\"First\",\"sort\":1,\"post_id\":502}"));
        Intent open = new Intent(RuntimeEnvironment.getApplication(), CircleTopicDetailActivity.class);
        open.putExtra("subject", "77");
        CircleTopicDetailActivity topic = Robolectric.buildActivity(CircleTopicDetailActivity.class, open).setup().get();

        await(() -> topic.getSupportFragmentManager().getFragments().stream()
                .anyMatch(tab -> tab instanceof ActiveTopicAwardsFeedFragment && tab.getView() != null));
        Fragment awards = topic.getSupportFragmentManager().getFragments().stream()
                .filter(tab -> tab instanceof ActiveTopicAwardsFeedFragment).findFirst().get();
        RecyclerView.Adapter<?> list = ((RecyclerView) awards.getView().findViewById(R.id.neo_more_recycler)).getAdapter();
        ActiveTopicAwardsFeedAdapter shown = (ActiveTopicAwardsFeedAdapter) (list instanceof HeaderAndFooterRecyclerViewAdapter
                ? TestSupport.innerAdapter(list) : list);
        await(() -> shown.getFeedCount() == 2);
        assertEquals(java.util.Arrays.asList("502", "501"), shown.getFeedIds());
        assertEquals(0, ((ViewPager) topic.findViewById(R.id.vp_viewPager)).getCurrentItem());
    }

    @Test
    public void aRunningActiveTopicCountsTheDaysToItsEndAndHasNoAwardsTab() throws Exception {
        circle("42", "Night skies", "25", "10");
        long now = System.currentTimeMillis();
        store.add("official_subject", json("{\"official_subject_id\":\"s1\",\"subject_type\":1,\"activi_start_time\":"
                + (now - 86400000L) + ",\"activi_end_time\":" + (now + 3 * 86400000L + 3600000L) + "}"));
        store.add("topic", json("{\"id\":\"77\",\"circle_id\":\"42\",\"name\":\"Full moon\"}"));
        store.add("active_topic", json("{\"official_subject_id\":\"s1\",\"subject_id\":\"77\",\"circle_id\":\"42\"}"));
        Intent open = new Intent(RuntimeEnvironment.getApplication(), CircleTopicDetailActivity.class);
        open.putExtra("subject", "77");
        CircleTopicDetailActivity topic = Robolectric.buildActivity(CircleTopicDetailActivity.class, open).setup().get();

        TextView status = (TextView) topic.findViewById(R.id.active_topic_status);
        String daysLeft = android.text.Html.fromHtml(topic.getString(R.string.remain_day_to_end, 3)).toString();
        await(() -> daysLeft.equals(status.getText().toString()));
        assertEquals(2, ((ViewPager) topic.findViewById(R.id.vp_viewPager)).getAdapter().getCount());
    }

    @Test
    public void theCreatorPicksATopicsPhotoAndTakesThePickBack() throws Exception {
        circle("42", "Night skies", "10", "25");
        store.add("topic", json("{\"id\":\"77\",\"circle_id\":\"42\",\"name\":\"Full moon\"}"));
        store.add("user", json("{\"user_id\":\"25\",\"nickname\":\"Mira\"}"));
        store.add("post", json("{\"id\":501,\"user_id\":\"25\",\"subject_id\":\"77\"}"));
        store.add("post", json("{\"id\":502,\"user_id\":\"25\",\"subject_id\":\"77\"}"));
        Intent open = new Intent(RuntimeEnvironment.getApplication(), CircleTopicDetailActivity.class);
        open.putExtra("subject", "77");
        CircleTopicDetailActivity topic = Robolectric.buildActivity(CircleTopicDetailActivity.class, open).setup().get();
        RecyclerView[] tabs = new RecyclerView[2];
        await(() -> {
            for (Fragment tab : topic.getSupportFragmentManager().getFragments()) {
                if (tab instanceof CircleTopicFeedVerticalWaterFallFragment && tab.getView() != null) {
                    tabs[tab.getArguments().getInt("fragment_type")] = (RecyclerView) tab.getView().findViewById(R.id.neo_recycler);
                }
            }
            return tabs[0] != null && tabs[1] != null && feeds(tabs[0]).getItemCount() == 2 && feeds(tabs[1]).getItemCount() == 2;
        });

        // on the newest tab the creator picks the older photo; the hot tab then shows it first, picked
        pressSelect(tabs[1], 501);
        await(() -> store.first("subject_pick", "id", "77:501") != null
                && feeds(tabs[0]).getFeedAt(0).getId() == 501 && feeds(tabs[0]).getFeedAt(0).getMediaType() == 2);
        assertEquals(2, feeds(tabs[1]).getFeedAt(1).getMediaType());

        // on the hot tab it takes the pick back, and the photo leaves that tab
        pressSelect(tabs[0], 501);
        await(() -> store.rows("subject_pick").isEmpty() && feeds(tabs[0]).getItemCount() == 1);
        assertEquals(502, feeds(tabs[0]).getFeedAt(0).getId());
    }

    private static RecommendFeedAdapter feeds(RecyclerView list) {
        return (RecommendFeedAdapter) TestSupport.innerAdapter(list.getAdapter());
    }

    /** Presses the pick badge of the photo's row, then OK in the dialog that asks first. */
    private static void pressSelect(RecyclerView list, int photoId) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);
        int headers = ((HeaderAndFooterRecyclerViewAdapter) list.getAdapter()).getHeaderViewsCount();
        for (int i = 0; i < list.getChildCount(); i++) {
            int at = list.getChildAdapterPosition(list.getChildAt(i)) - headers;
            if (at >= 0 && at < feeds(list).getItemCount() && feeds(list).getFeedAt(at).getId() == photoId) {
                list.getChildAt(i).findViewById(R.id.select_status).performClick();
            }
        }
        ShadowLooper.idleMainLooper();
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_positive).performClick();
    }

    @Test
    public void aCircleSearchThatFailsShowsNoCirclesOfAnEarlierWord() throws Exception {
        store.add("circle", json("{\"id\":\"42\",\"name\":\"Night skies\",\"update_time\":200}"));
        android.widget.ListAdapter night = circleSearch("night");
        await(() -> night.getCount() == 1);

        boolean[] refused = new boolean[1];
        ApiServer.register("circle/get_circle_by_name.action", call -> {
            refused[0] = true;
            throw new ApiError("1002", "refused");
        });
        try {
            android.widget.ListAdapter day = circleSearch("day");
            await(() -> refused[0]);
            long end = System.currentTimeMillis() + 1000;
            while (System.currentTimeMillis() < end) {
                ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.MILLISECONDS);
                Thread.sleep(10);
            }
            assertEquals(0, day.getCount());
        } finally {
            new CircleEndpoints().install();
        }
    }

    private static android.widget.ListAdapter circleSearch(String words) {
        Intent search = new Intent(RuntimeEnvironment.getApplication(), CircleSearchActivity.class).putExtra("search_str", words);
        ListView list = (ListView) Robolectric.buildActivity(CircleSearchActivity.class, search).setup().get()
                .findViewById(R.id.circle_list_view);
        return list.getAdapter() instanceof android.widget.HeaderViewListAdapter
                ? ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter() : list.getAdapter();
    }

    @Test
    public void theCircleSearchListsTheCirclesWhoseNameHoldsTheWordsAndOpensOne() throws Exception {
        store.add("circle", json("{\"id\":\"42\",\"name\":\"Night skies\",\"update_time\":200}"));
        store.add("circle", json("{\"id\":\"43\",\"name\":\"Quiet streets\",\"update_time\":300}"));
        store.add("circle", json("{\"id\":\"44\",\"name\":\"Trains at night\",\"update_time\":100}"));
        Intent search = new Intent(RuntimeEnvironment.getApplication(), CircleSearchActivity.class).putExtra("search_str", "night");
        CircleSearchActivity found = Robolectric.buildActivity(CircleSearchActivity.class, search).setup().get();
        ListView list = (ListView) found.findViewById(R.id.circle_list_view);
        android.widget.ListAdapter rows = list.getAdapter() instanceof android.widget.HeaderViewListAdapter
                ? ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter() : list.getAdapter();
        await(() -> rows.getCount() == 2);

        View first = rows.getView(0, null, list);
        TextView name = (TextView) first.findViewById(R.id.circle_title);
        assertEquals("Night skies", name.getText().toString());
        assertTrue(name.getText() instanceof android.text.Spanned);
        assertEquals("Trains at night", ((CircleItem) rows.getItem(1)).getCircleName());
        first.performClick();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CircleDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("42", opened.getStringExtra("circle_id"));
    }

    @Test
    public void anotherUsersCirclesAreListedAndOpenTheCircle() throws Exception {
        circle("42", "Night skies", "30", "25", "10");
        circle("43", "Quiet streets", "30", "25");
        circle("44", "Trains", "25");
        Intent theirs = new Intent(RuntimeEnvironment.getApplication(), UserCircleListActivity.class).putExtra("userId", "25");
        UserCircleListActivity circles = Robolectric.buildActivity(UserCircleListActivity.class, theirs).setup().get();
        ListView list = (ListView) circles.findViewById(R.id.join_circle_list);
        await(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 2);

        View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
        String name = ((TextView) row.findViewById(R.id.circle_name)).getText().toString();
        assertTrue(name, name.equals("Night skies") || name.equals("Quiet streets"));
        assertEquals(circles.getString(R.string.circle_members_num, name.equals("Night skies") ? "3" : "2"),
                ((TextView) row.findViewById(R.id.circle_member)).getText().toString());
        list.performItemClick(row, list.getHeaderViewsCount(), 0);
        Intent opened = shadowOf(circles).getNextStartedActivity();
        assertEquals(CircleDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(name.equals("Night skies") ? "42" : "43", opened.getStringExtra("circle_id"));
    }

    @Test
    public void theCreatorPublishesANoticeThatTheNoticeListThenShows() throws Exception {
        circle("42", "Night skies", "10", "25");
        store.add("bulletin", json("{\"circleId\":\"42\",\"content\":\"Meet on Friday at the pier\"}"));
        Intent open = new Intent(RuntimeEnvironment.getApplication(), CircleNoticeActivity.class);
        open.putExtra("circle_id", "42");
        open.putExtra("is_circle_creator_or_master", true);
        CircleNoticeActivity notices = Robolectric.buildActivity(CircleNoticeActivity.class, open).setup().get();
        RecyclerView list = (RecyclerView) notices.findViewById(R.id.recycler_view);
        await(() -> ((BaseRecyclerAdapter<?>) list.getAdapter()).getDataItemCount() == 1);

        notices.findViewById(R.id.publish_layout).performClick();
        ShadowLooper.idleMainLooper();
        ((EditText) notices.findViewById(R.id.et_circle_notice_content)).setText("Bring a tripod for the long exposures");
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS); // the title button takes no double click
        notices.findViewById(R.id.publish_layout).performClick();

        await(() -> store.rows("bulletin").size() == 2);
        await(() -> notices.findViewById(R.id.recycler_view) != null && ((BaseRecyclerAdapter<?>) ((RecyclerView)
                notices.findViewById(R.id.recycler_view)).getAdapter()).getDataItemCount() == 2);
        RecyclerView refreshed = (RecyclerView) notices.findViewById(R.id.recycler_view);
        assertEquals("Bring a tripod for the long exposures",
                ((CircleNotice) ((BaseRecyclerAdapter<?>) refreshed.getAdapter()).getItems().get(0)).getContent());
    }

    @Test
    public void aMemberIsShownTheCirclesNewNoticeOnItsPageWhichTheServerThenKeepsAsRead() throws Exception {
        circle("42", "Night skies", "25", "10");
        store.add("bulletin", json("{\"circleId\":\"42\",\"content\":\"Meet on Friday at the pier\"}"));
        Intent open = new Intent(RuntimeEnvironment.getApplication(), CircleDetailActivity.class);
        open.putExtra("circle_id", "42");
        Robolectric.buildActivity(CircleDetailActivity.class, open).setup();

        await(() -> !store.rows("bulletin_read").isEmpty());
        TextView notice = (TextView) ((android.view.ViewGroup) org.robolectric.shadows.ShadowDialog.getLatestDialog()
                .findViewById(R.id.content_layout)).getChildAt(0);
        assertEquals("Meet on Friday at the pier", notice.getText().toString());
        assertEquals("10", store.rows("bulletin_read").get(0).get("user_id").getAsString());
        assertEquals(store.rows("bulletin").get(0).get("id").getAsString(),
                store.rows("bulletin_read").get(0).get("bulletin_id").getAsString());
    }

    @Test
    @Config(qualifiers = "w1080dp-h1920dp-mdpi")
    public void theCirclesPageShowsItsMembersWithTheCreatorsRoleIcon() throws Exception {
        circle("42", "Night skies", "25", "10");
        CircleDetailActivity page = Robolectric.buildActivity(CircleDetailActivity.class,
                new Intent().putExtra("circle_id", "42")).setup().get();
        android.view.ViewGroup members = (android.view.ViewGroup) page.findViewById(R.id.ll_active_users);
        await(() -> members.getChildCount() == 2);
        assertEquals(View.VISIBLE, members.getChildAt(0).findViewById(R.id.circle_role).getVisibility());
        assertEquals(View.GONE, members.getChildAt(1).findViewById(R.id.circle_role).getVisibility());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void aTapOnATopicRowOfTheCirclesTopicTabOpensThatTopic() throws Exception {
        circle("42", "Pottery", "25", "10");
        store.add("topic", json("{\"id\":\"76\",\"circle_id\":\"42\",\"name\":\"Pinch bowls\"}"));
        // a post published to it through the app: its photos, no cover
        store.add("post", json("{\"id\":\"501\",\"subject_id\":\"76\",\"user_id\":\"25\",\"photos\":[\"" + TestSupport.jpeg(
                new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "bowl.jpg")).toURI() + "\"]}"));
        CircleDetailActivity page = Robolectric.buildActivity(CircleDetailActivity.class,
                new Intent().putExtra("circle_id", "42")).setup().get();
        CircleDetailTopicListFragment topics = (CircleDetailTopicListFragment) ((CircleDetailViewPagerAdapter)
                ((ViewPager) page.findViewById(R.id.view_pager)).getAdapter()).getFragment(0);
        RecyclerView list = (RecyclerView) topics.getScrollableView();
        await("the topic's row", () -> list.getChildCount() > 0 && list.getChildAt(0).getHeight() > 0
                && list.getChildAt(0).findViewById(R.id.circletopic_name) != null);
        android.widget.ImageView cell = ((cn.dradaria.neoshare.view.GridItemView) ((android.view.ViewGroup)
                list.getChildAt(0).findViewById(R.id.circletopic_feed_top)).getChildAt(0)).getThumbnail();
        await("the post's photo in the row's first cell", () -> TestSupport.shownPhoto(cell));
        TestSupport.tap(page.getWindow(), list.getChildAt(0).findViewById(R.id.circletopic_name));
        Intent opened = TestSupport.startedTo(page, CircleTopicDetailActivity.class);
        assertNotNull("no topic page started", opened);
        assertEquals("76", opened.getStringExtra("subject"));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void aPanoramicVideoInATopicRowShowsThePanoramaMark() throws Exception {
        circle("42", "Pottery", "25", "10");
        store.add("topic", json("{\"id\":\"76\",\"circle_id\":\"42\",\"name\":\"Wheel\"}"));
        store.add("post", json("{\"id\":\"501\",\"subject_id\":\"76\",\"user_id\":\"25\",\"type\":2,\"is_pano\":1,"
                + "\"photos\":[\"" + TestSupport.jpeg(new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(),
                "wheel.jpg")).toURI() + "\"]}"));
        CircleDetailActivity page = Robolectric.buildActivity(CircleDetailActivity.class,
                new Intent().putExtra("circle_id", "42")).setup().get();
        CircleDetailTopicListFragment topics = (CircleDetailTopicListFragment) ((CircleDetailViewPagerAdapter)
                ((ViewPager) page.findViewById(R.id.view_pager)).getAdapter()).getFragment(0);
        RecyclerView list = (RecyclerView) topics.getScrollableView();
        await("the topic's row", () -> list.getChildCount() > 0
                && list.getChildAt(0).findViewById(R.id.circletopic_feed_top) != null);
        android.view.ViewGroup cell = (android.view.ViewGroup) ((android.view.ViewGroup)
                list.getChildAt(0).findViewById(R.id.circletopic_feed_top)).getChildAt(0);
        List<String> marks = new ArrayList<>();
        for (int i = 0; i < cell.getChildCount(); i++) {
            if (cell.getChildAt(i) instanceof TextView && cell.getChildAt(i).getVisibility() == View.VISIBLE) {
                marks.add(((TextView) cell.getChildAt(i)).getText().toString());
            }
        }
        assertEquals(java.util.Collections.singletonList("\u25B6 360\u00B0"), marks);
    }

    @Test
    public void aVideoPostInTheCirclesPhotosTabShowsItsDuration() throws Exception {
        circle("42", "Night skies", "25");
        store.add("topic", json("{\"id\":\"77\",\"circle_id\":\"42\",\"name\":\"Full moon\"}"));
        store.add("post", json("{\"id\":\"501\",\"subject_id\":\"77\",\"user_id\":\"25\",\"create_time\":1700000000,"
                + "\"type\":2,\"video_time\":75}"));
        Intent open = new Intent(RuntimeEnvironment.getApplication(), CircleDetailActivity.class);
        open.putExtra("circle_id", "42");
        CircleDetailActivity page = Robolectric.buildActivity(CircleDetailActivity.class, open).setup().get();
        ViewPager pager = (ViewPager) page.findViewById(R.id.view_pager);
        pager.setCurrentItem(1);
        RecyclerView photos = (RecyclerView) ((CircleDetailViewPagerAdapter) pager.getAdapter()).getFragment(1).getScrollableView();
        RecyclerView.Adapter feeds = TestSupport.innerAdapter(photos.getAdapter());
        await(() -> feeds.getItemCount() == 1);
        RecyclerView.ViewHolder row = feeds.onCreateViewHolder(photos, 0);
        feeds.onBindViewHolder(row, 0);
        assertEquals("1:15", ((TextView) row.itemView.findViewById(R.id.tv_video_duration)).getText().toString());
    }

    @Test
    public void aVisitorJoinsACircleFromItsPage() throws Exception {
        circle("42", "Night skies", "25");
        store.add("topic", json("{\"id\":\"76\",\"circle_id\":\"42\",\"name\":\"Old moon\",\"update_time\":100}"));
        store.add("topic", json("{\"id\":\"77\",\"circle_id\":\"42\",\"name\":\"Full moon\",\"update_time\":300}"));
        store.add("topic", json("{\"id\":\"78\",\"circle_id\":\"42\",\"name\":\"Rules\",\"update_time\":50,\"is_top\":1}"));
        store.add("topic", json("{\"id\":\"79\",\"circle_id\":\"43\",\"name\":\"Elsewhere\",\"update_time\":400}"));
        store.add("post", json("{\"id\":\"501\",\"subject_id\":\"77\",\"user_id\":\"25\",\"create_time\":1700000000}"));
        store.add("post", json("{\"id\":\"502\",\"subject_id\":\"76\",\"user_id\":\"25\",\"create_time\":1700000100}"));
        store.add("post", json("{\"id\":\"503\",\"subject_id\":\"79\",\"user_id\":\"25\",\"create_time\":1700000200}"));
        Intent open = new Intent(RuntimeEnvironment.getApplication(), CircleDetailActivity.class);
        open.putExtra("circle_id", "42");
        CircleDetailActivity page = Robolectric.buildActivity(CircleDetailActivity.class, open).setup().get();
        TextView join = (TextView) page.findViewById(R.id.create_topic);
        await(() -> join.isShown() && join.getText().toString().equals(page.getString(R.string.apply_to_join)));
        RecyclerView topics = null;
        for (Fragment tab : page.getSupportFragmentManager().getFragments()) {
            if (tab instanceof CircleDetailTopicListFragment) {
                topics = (RecyclerView) ((CircleDetailTopicListFragment) tab).getScrollableView();
            }
        }
        RecyclerView topicList = topics;
        RecyclerView.Adapter rows = TestSupport.innerAdapter(topicList.getAdapter());
        await(() -> rows.getItemCount() == 3);
        String[] names = new String[3];
        for (int i = 0; i < 3; i++) {
            RecyclerView.ViewHolder row = rows.onCreateViewHolder(topicList, 0);
            rows.onBindViewHolder(row, i);
            names[i] = ((TextView) row.itemView.findViewById(R.id.circletopic_name)).getText().toString();
        }
        assertTrue(names[0], names[0].contains("Rules")); // pinned first, then the latest updated
        assertTrue(names[1], names[1].contains("Full moon"));
        assertTrue(names[2], names[2].contains("Old moon"));

        // the photos tab lists the posts of the circle's topics, the newest first
        ((ViewPager) page.findViewById(R.id.view_pager)).setCurrentItem(1);
        RecyclerView photos = null;
        for (Fragment tab : page.getSupportFragmentManager().getFragments()) {
            if (tab instanceof cn.dradaria.neoshare.circle.view.CircleDetailPhotoListFragment) {
                photos = (RecyclerView) ((cn.dradaria.neoshare.circle.view.CircleDetailPhotoListFragment) tab).getScrollableView();
            }
        }
        RecyclerView.Adapter<?> feeds = photos.getAdapter() instanceof HeaderAndFooterRecyclerViewAdapter
                ? TestSupport.innerAdapter(photos.getAdapter()) : photos.getAdapter();
        await(() -> feeds.getItemCount() == 2);
        List<?> shown = org.robolectric.util.ReflectionHelpers.getField(feeds, "feeds");
        assertEquals("502", ((cn.dradaria.neoshare.feed.model.Feed) shown.get(0)).getId());

        ((View) join.getParent()).performClick(); // the bar that holds the words

        await(() -> store.where("circle_member", "user_id", "10").size() == 1);
        assertEquals(3, store.where("circle_member", "user_id", "10").get(0).get("role").getAsInt());
        await(() -> !join.isShown()); // a plain member has no bar
    }

    /** Presses the management control of the member's row, then the option of that index in its menu, and confirms. */
    private static void manage(ListView list, String userId, int option) {
        int row = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof cn.dradaria.neoshare.circle.model.CircleUser
                    && userId.equals(((cn.dradaria.neoshare.circle.model.CircleUser) item).getUserId())) {
                row = i;
            }
        }
        list.getAdapter().getView(row, null, list).findViewById(R.id.operate_layout).performClick();
        ((android.view.ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.content)).getChildAt(option).performClick();
        ShadowLooper.idleMainLooper();
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void theCreatorMakesAMemberAMasterAndHandsTheCircleToIt() throws Exception {
        circle("42", "Night skies", "10", "25");
        store.add("user", json("{\"user_id\":\"25\",\"nickname\":\"friend\"}"));
        Intent open = new Intent(RuntimeEnvironment.getApplication(), CircleUserListActivity.class);
        open.putExtra("circle_id", "42");
        open.putExtra("circle_role", 1);
        open.putExtra("circle_name", "Night skies");
        CircleUserListActivity members = Robolectric.buildActivity(CircleUserListActivity.class, open).setup().get();
        ListView list = (ListView) members.findViewById(R.id.pull_to_refresh_scrollview);
        await(() -> list.getAdapter().getCount() >= list.getHeaderViewsCount() + list.getFooterViewsCount() + 2);

        manage(list, "25", 1);
        await(() -> store.where("circle_member", "user_id", "25").get(0).get("role").getAsInt() == 2);

        manage(list, "25", 2);
        await(() -> store.where("circle_member", "user_id", "25").get(0).get("role").getAsInt() == 1);
        assertEquals(3, store.where("circle_member", "user_id", "10").get(0).get("role").getAsInt());
    }

    /** Applies with a reason of the allowed length and returns the toast the answer gave. */
    private String applyToBeMaster(String circleId) throws Exception {
        Intent apply = new Intent(RuntimeEnvironment.getApplication(), CircleApplyMasterActivity.class);
        apply.putExtra("circle_id", circleId);
        apply.putExtra("circle_name", "Night skies");
        CircleApplyMasterActivity applying = Robolectric.buildActivity(CircleApplyMasterActivity.class, apply).setup().get();
        ((EditText) applying.findViewById(R.id.apply_master_reason)).setText("I post here every night");
        ShadowToast.reset();
        applying.findViewById(R.id.btn_commit_apply).performClick();
        await(() -> ShadowToast.getLatestToast() != null);
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.message)).getText().toString();
    }

    @Test
    public void anApplicationToBeMasterIsRefusedToANonMemberAndWhileOneWaits() throws Exception {
        circle("42", "Night skies", "25", "10");
        circle("43", "Quiet streets", "25");
        android.content.Context app = RuntimeEnvironment.getApplication();

        assertEquals(app.getString(R.string.apply_circle_master_not_in_circle), applyToBeMaster("43"));
        assertEquals(app.getString(R.string.apply_master_send_success), applyToBeMaster("42"));
        assertEquals(app.getString(R.string.apply_master_waiting_process), applyToBeMaster("42"));
        assertEquals(1, store.rows("master_apply").size());
    }

    @Test
    public void theActiveTopicsListTheServedTopicsLatestFirst() throws Exception {
        store.add("active_topic", json("{\"official_subject_id\":\"1\",\"official_subject_name\":\"Spring\","
                + "\"subject_id\":\"7\",\"circle_id\":\"42\",\"create_time\":1000}"));
        store.add("active_topic", json("{\"official_subject_id\":\"2\",\"official_subject_name\":\"Summer\","
                + "\"subject_id\":\"8\",\"circle_id\":\"42\",\"create_time\":2000}"));
        circle("42", "Night skies", "10");
        circle("43", "Quiet streets", "25", "10");
        // the screen starts its refresh before its presenter exists
        cn.dradaria.neoshare.circle.view.ActiveTopicListActivity topics = Robolectric
                .buildActivity(cn.dradaria.neoshare.circle.view.ActiveTopicListActivity.class).setup().get();
        final cn.dradaria.neoshare.circle.adpater.ActiveTopicListAdapter adapter =
                org.robolectric.util.ReflectionHelpers.getField(topics, "adapter");
        await(() -> adapter.getDataCount() == 2);
        assertEquals("Spring", adapter.getLastTopicTitle());

        // the circles the user manages may fetch official topics: the title button opens that list
        await(() -> topics.findViewById(R.id.next3_layout) != null);
        topics.findViewById(R.id.next3_layout).performClick();
        Intent fetch = shadowOf(topics).getNextStartedActivity();
        assertEquals(FetchedActiveTopicListActivity.class.getName(), fetch.getComponent().getClassName());
        List<CircleItem> managed = fetch.getParcelableArrayListExtra("circle_items");
        assertEquals(1, managed.size());
        assertEquals("Night skies", managed.get(0).getCircleName());
    }

    @Test
    public void theCreatorChangesTheDescriptionInTheSettingsAndAMemberLeaves() throws Exception {
        circle("42", "Night skies", "10", "25");
        CircleSettingActivity settings = Robolectric.buildActivity(CircleSettingActivity.class,
                new Intent().putExtra("circle_id", "42")).setup().get();
        EditText desc = (EditText) settings.findViewById(R.id.circle_desc);
        await(() -> "about Night skies".equals(desc.getText().toString()));
        desc.performClick();
        Intent edit = shadowOf(settings).getNextStartedActivity();
        assertEquals(CircleDescModifyActivity.class.getName(), edit.getComponent().getClassName());
        CircleDescModifyActivity editing = Robolectric.buildActivity(CircleDescModifyActivity.class, edit).setup().get();
        ((EditText) editing.findViewById(R.id.circle_desc)).setText("Stars, moons and long exposures");
        editing.findViewById(R.id.next3_layout).performClick();
        await(editing::isFinishing);
        assertEquals("Stars, moons and long exposures", store.first("circle", "id", "42").get("intro").getAsString());

        signIn("25");
        CircleSettingActivity memberSettings = Robolectric.buildActivity(CircleSettingActivity.class,
                new Intent().putExtra("circle_id", "42")).setup().get();
        View exit = memberSettings.findViewById(R.id.exit_circle_bg);
        await(() -> exit.getVisibility() == View.VISIBLE);
        memberSettings.findViewById(R.id.exit_circle_btn).performClick();
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> store.where("circle_member", "user_id", "25").isEmpty());
        assertEquals(1, store.where("circle_member", "circle_id", "42").size());
    }

    @Test
    public void theCircleCreatorEditsPinsAndDeletesATopicFromTheTopic() throws Exception {
        circle("42", "Night skies", "10", "25");
        store.add("topic", json("{\"id\":\"77\",\"circle_id\":\"42\",\"name\":\"Full moon\",\"intro\":\"tonight\",\"user_id\":\"25\"}"));
        CircleTopicDetailActivity topic = Robolectric.buildActivity(CircleTopicDetailActivity.class,
                new Intent().putExtra("subject", "77")).setup().get();
        TextView title = (TextView) topic.findViewById(R.id.circle_topic_title);
        await(() -> title.getText().toString().contains("Full moon"));
        await(() -> topic.findViewById(R.id.more1_layout) != null);
        topic.findViewById(R.id.more1_layout).performClick();
        PopupWindow more = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        more.getContentView().findViewById(R.id.edit_topic).performClick();
        Intent edit = shadowOf(topic).getNextStartedActivity();
        assertEquals(CircleTopicEditActivity.class.getName(), edit.getComponent().getClassName());

        CircleTopicEditActivity editing = Robolectric.buildActivity(CircleTopicEditActivity.class, edit).setup().get();
        ((EditText) editing.findViewById(R.id.desc_hint)).setText("The full moon over the harbour");
        editing.findViewById(R.id.save).performClick();
        await(editing::isFinishing);
        assertEquals("The full moon over the harbour", store.first("topic", "id", "77").get("intro").getAsString());

        // the creator pins the topic, then deletes it, which closes its page
        topic.findViewById(R.id.more1_layout).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.stick_topic).performClick();
        await(() -> store.first("topic", "id", "77").has("is_top"));
        assertEquals(1, store.first("topic", "id", "77").get("is_top").getAsInt());
        topic.findViewById(R.id.more1_layout).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.delete_topic).performClick();
        ShadowLooper.idleMainLooper();
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        await(topic::isFinishing);
        assertEquals(null, store.first("topic", "id", "77"));
    }

    @Test
    public void theFetchableTopicsLeadToATopicsDescriptionAndItsAwardPhotos() throws Exception {
        store.add("official_subject", json("{\"official_subject_id\":\"s1\",\"official_subject_name\":\"Blue hour\","
                + "\"intro\":\"Just after sunset\",\"activi_start_time\":100,\"receive_status\":1,\"last_day\":3,"
                + "\"award_url\":[\"http://127.0.0.1/a.jpg\",\"http://127.0.0.1/b.jpg\"]}"));
        store.add("official_subject", json("{\"official_subject_id\":\"s2\",\"official_subject_name\":\"Rain\",\"activi_start_time\":50}"));
        Bundle circles = new Bundle();
        circles.putParcelableArrayList("circle_items", new ArrayList<CircleItem>());
        FetchedActiveTopicListActivity fetchable = Robolectric.buildActivity(FetchedActiveTopicListActivity.class,
                new Intent().putExtras(circles)).setup().get();
        RecyclerView.Adapter<?> topics = TestSupport.innerAdapter(((RecyclerView) fetchable
                .findViewById(R.id.recycler_view)).getAdapter());
        await(() -> topics.getItemCount() == 2);

        fetchable.findViewById(R.id.next3_layout).performClick();
        assertEquals(ActiveTopicFetchedRuleActivity.class.getName(),
                shadowOf(fetchable).getNextStartedActivity().getComponent().getClassName());
        RecyclerView list = (RecyclerView) fetchable.findViewById(R.id.recycler_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);
        View first = null;
        for (int i = list.getChildCount() - 1; i >= 0; i--) {
            if (list.getChildAt(i).findViewById(R.id.tv_topic_name) != null) {
                first = list.getChildAt(i);
            }
        }
        assertTrue(((TextView) first.findViewById(R.id.tv_topic_name)).getText().toString(), ((TextView) first.findViewById(R.id.tv_topic_name)).getText().toString().contains("Blue hour"));
        first.performClick();
        Intent describe = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("s1", describe.getStringExtra("active_topic_id"));

        ActiveTopicDescriptionActivity description = Robolectric.buildActivity(ActiveTopicDescriptionActivity.class,
                describe).setup().get();
        TextView intro = (TextView) description.findViewById(R.id.active_topic_introduction);
        await(() -> "Just after sunset".equals(intro.getText().toString()));
        RecyclerView awards = (RecyclerView) description.findViewById(R.id.recycler_view);
        assertEquals(2, awards.getAdapter().getItemCount());
        awards.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        awards.layout(0, 0, 1080, 5000);
        awards.getChildAt(1).performClick();
        Intent photo = shadowOf(description).getNextStartedActivity();
        ActiveTopicAwardPhotoViewActivity viewer = Robolectric.buildActivity(ActiveTopicAwardPhotoViewActivity.class,
                photo).setup().get();
        assertEquals(1, ((ViewPager) viewer.findViewById(R.id.view_pager)).getCurrentItem());
    }

    @Test
    public void theManagerOfACircleFetchesAnOpenOfficialTopicIntoIt() throws Exception {
        circle("42", "Night skies", "10");
        store.add("official_subject", json("{\"official_subject_id\":\"s1\",\"official_subject_name\":\"Blue hour\","
                + "\"intro\":\"Just after sunset\",\"receive_status\":1,\"last_day\":3}"));
        CircleItem managed = new CircleItem();
        cn.dradaria.neoshare.circle.model.Circle circle = new cn.dradaria.neoshare.circle.model.Circle();
        circle.setCircleId("42");
        circle.setName("Night skies");
        managed.setCircle(circle);
        Bundle circles = new Bundle();
        circles.putParcelableArrayList("circle_items", new ArrayList<>(java.util.Collections.singletonList(managed)));
        FetchedActiveTopicListActivity fetchable = Robolectric.buildActivity(FetchedActiveTopicListActivity.class,
                new Intent().putExtras(circles)).setup().get();
        RecyclerView list = (RecyclerView) fetchable.findViewById(R.id.recycler_view);
        RecyclerView.Adapter<?> topics = TestSupport.innerAdapter(list.getAdapter());
        await(() -> topics.getItemCount() == 1);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);
        View fetch = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(R.id.tv_organizer_circle) != null) {
                fetch = list.getChildAt(i).findViewById(R.id.tv_organizer_circle);
            }
        }
        fetch.performClick();
        ShadowLooper.idleMainLooper();
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();

        await(() -> !store.where("active_topic", "circle_id", "42").isEmpty());
        JsonObject topic = store.where("topic", "circle_id", "42").get(0);
        assertEquals("Blue hour", topic.get("name").getAsString());
        assertEquals(topic.get("id").getAsString(),
                store.where("active_topic", "circle_id", "42").get(0).get("subject_id").getAsString());
    }
}
