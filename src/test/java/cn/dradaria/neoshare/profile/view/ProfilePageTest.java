package cn.dradaria.neoshare.profile.view;

import static cn.dradaria.neoshare.TestSupport.await;
import static cn.dradaria.neoshare.TestSupport.signIn;
import static cn.dradaria.neoshare.TestSupport.tap;
import static cn.dradaria.neoshare.TestSupport.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.dradaria.apiserver.ApiServer;
import cn.dradaria.apiserver.Store;
import cn.dradaria.neoshare.FragmentTabsActivity;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.view.GridItemView;

import com.google.gson.JsonObject;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * The profile pages as the app opens them, on what the API server stand-in holds: the Me tab with
 * the signed-in user's posts, likes and achievements, and another user's page.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfilePageTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private Store store;
    private JsonObject myPost;
    private JsonObject bobsPost;


    /** Ann (10) is signed in; Bob (20) follows her and has a post that she likes. */
    @Before
    public void signedInUser() throws Exception {
        ApiServer.start();
        store = ApiServer.store();
        store.clear();
        store.add("session", row("token_id", "t-10", "access_key", "k-10", "user_id", "10"));
        store.add("user", row("user_id", "10", "nickname", "Ann", "signature", "hello"));
        store.add("user", row("user_id", "20", "nickname", "Bob"));
        store.add("follow", row("user_id", "20", "follow_user_id", "10"));
        myPost = store.add("post", row("user_id", "10", "mettle", "1",
                "create_time", String.valueOf(System.currentTimeMillis() / 1000)));
        bobsPost = store.add("post", row("user_id", "20", "create_time", "1000"));
        store.add("favorite", row("user_id", "10", "photo_id", bobsPost.get("id").getAsString()));
        store.add("award", row("user_id", "10", "photo_id", myPost.get("id").getAsString(), "award_type", "1",
                "activity_name", "Autumn", "award_name", "Gold", "award_post_time", "5000"));
        User me = new User();
        me.setUserId("10");
        signIn(app, "t-10", me);
        // the key that signs the calls which carry no token
        AccountPrefs.setKeys("k-10", "s-10");
    }

    /** A profile page reports its views to the ReYun tracker; other tests start their own. */
    @After
    public void forgetTheTracker() throws Exception {
        for (Class<?> type : new Class<?>[] {com.dradaria.reyun.sdk.ReYunSDK.class, com.dradaria.reyun.sdk.SdkConfig.class}) {
            java.lang.reflect.Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The Me tab's page (the home tab's pages hold views with the same ids). */
    static View mePage(FragmentTabsActivity main) {
        return main.getSupportFragmentManager().findFragmentByTag("tab" + FragmentTabsActivity.TAB_ME).getView();
    }

    static RecyclerView laidOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    static void drag(Activity screen, float fromY, float toY) {
        View window = screen.getWindow().getDecorView();
        long now = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 200, fromY, 0));
        for (int i = 1; i <= 10; i++) {
            window.dispatchTouchEvent(MotionEvent.obtain(now, now + i * 10, MotionEvent.ACTION_MOVE, 200,
                    fromY + (toY - fromY) * i / 10, 0));
        }
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_UP, 200, toY, 0));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void theMeTabShowsTheSignedInUsersProfileWithItsPostsLikesAndAchievements() throws Exception {
        final FragmentTabsActivity main = Robolectric.buildActivity(FragmentTabsActivity.class).setup().get();
        main.findViewById(R.id.tab_me).performClick();
        ShadowLooper.idleMainLooper();
        await(() -> "Ann".equals(text(mePage(main), R.id.tv_name)));
        assertEquals("hello", text(mePage(main), R.id.tv_sign));
        assertEquals("1", text(mePage(main), R.id.tv_fans_num));
        assertEquals("0", text(mePage(main), R.id.tv_follow_num));

        // a drag up scrolls the header away, a drag down brings it back (the pull-to-refresh around it leaves that drag)
        View header = mePage(main).findViewById(R.id.scrollable_layout);
        drag(main, 400, 100);
        assertTrue(header.getScrollY() > 0);
        drag(main, 100, 400);
        assertEquals(0, header.getScrollY());

        // posts: the month of the own post, in the grid
        final RecyclerView posts = (RecyclerView) mePage(main).findViewById(R.id.recyclerview);
        await(() -> laidOut(posts).getChildCount() > 0);
        ViewPager pages = (ViewPager) mePage(main).findViewById(R.id.view_pager);
        assertEquals("Posts 1", pages.getAdapter().getPageTitle(0).toString());

        // likes: Bob's post that Ann likes
        final ViewGroup likes = (ViewGroup) mePage(main).findViewById(R.id.auto_just_favorite_feeds);
        await(() -> likes.getChildCount() > 0
                && ((ViewGroup) likes.getChildAt(0)).getChildAt(0).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, ((ViewGroup) likes.getChildAt(0)).getChildAt(1).getVisibility());

        // achievements: the chosen post's count and the award
        pages.setCurrentItem(2);
        final RecyclerView achievements = (RecyclerView) mePage(main).findViewById(R.id.recycler_view);
        await(() -> laidOut(achievements).getAdapter().getItemCount() > 3);
        View award = laidOut(achievements).getLayoutManager().findViewByPosition(3);
        assertNotNull(award);
        assertEquals(main.getString(R.string.profile_contest_formatter, "Autumn", "Gold"),
                ((TextView) award.findViewById(R.id.tv_desc)).getText().toString());
    }

    @Test
    public void anotherUsersPageOpensByItsIntentAndFollowsAndUnfollowsThatUser() throws Exception {
        ProfileInfoFragmentActivity.start(app, "20");
        Intent opened = shadowOf(app).getNextStartedActivity();
        final ProfileInfoFragmentActivity page = Robolectric.buildActivity(ProfileInfoFragmentActivity.class, opened)
                .setup().get();
        await(() -> "Bob".equals(text(page, R.id.tv_name)));
        assertEquals("Bob's posts: none of Ann's", "Posts 1",
                ((ViewPager) page.findViewById(R.id.view_pager)).getAdapter().getPageTitle(0).toString());

        final View follow = page.findViewById(R.id.follow_status_root);
        assertEquals(0, follow.getTag());
        follow.performClick();
        // Bob follows Ann already, so the follow makes it mutual
        await(() -> Integer.valueOf(1).equals(follow.getTag()) && follow.getVisibility() == View.VISIBLE);
        assertEquals(1, store.where("follow", "user_id", "10").size());
        assertEquals(RESULT_FOLLOWED, shadowOf(page).getResultCode());

        follow.performClick();
        ShadowLooper.idleMainLooper();
        android.app.DialogFragment confirm = (android.app.DialogFragment) page.getFragmentManager().findFragmentByTag("dialog");
        ((android.app.AlertDialog) confirm.getDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE)
                .performClick();
        await(() -> Integer.valueOf(0).equals(follow.getTag()));
        assertTrue(store.where("follow", "user_id", "10").isEmpty());
    }

    private static final int RESULT_FOLLOWED = Activity.RESULT_OK;

    @Test
    public void anotherUsersLikesPageShowsItsLabelsCountsAndOffersToSubscribe() throws Exception {
        // Bob and Cem subscribe to Rain, which two posts name
        store.add("tag", row("id", "21", "name", "Rain"));
        store.add("tag_subscribe", row("user_id", "20", "tag_id", "21"));
        store.add("tag_subscribe", row("user_id", "30", "tag_id", "21"));
        for (int i = 0; i < 2; i++) {
            store.add("post", row("user_id", "30", "create_time", "3000", "tags", "[{\"id\":\"21\",\"name\":\"Rain\"}]"));
        }
        ProfileInfoFragmentActivity.start(app, "20");
        final ProfileInfoFragmentActivity page = Robolectric.buildActivity(ProfileInfoFragmentActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        await(() -> "Bob".equals(text(page, R.id.tv_name)));
        final ViewGroup labels = (ViewGroup) page.findViewById(R.id.subscribe_tag_list);
        await(() -> labels.getChildCount() == 1);
        View rain = labels.getChildAt(0);
        assertEquals(page.getString(R.string.subscribe_num, 2), text(rain, R.id.subscribe_count));
        assertEquals(page.getString(R.string.post_num, 2), text(rain, R.id.posts_count));
        assertEquals(View.VISIBLE, rain.findViewById(R.id.subscribe).getVisibility());
    }

    private FragmentTabsActivity meTab() throws Exception {
        final FragmentTabsActivity main = Robolectric.buildActivity(FragmentTabsActivity.class).setup().get();
        main.findViewById(R.id.tab_me).performClick();
        ShadowLooper.idleMainLooper();
        await(() -> "Ann".equals(text(mePage(main), R.id.tv_name)));
        return main;
    }

    @Test
    public void aUserWithoutPostsSeesTheEmptyTipOnTheMeTab() throws Exception {
        store.remove("post", "user_id", "10");
        FragmentTabsActivity main = meTab();
        View tip = mePage(main).findViewById(R.id.login_user_empty_post_tip);
        assertNotNull(tip);
        assertEquals(View.VISIBLE, tip.getVisibility());
        assertEquals(0, ((RecyclerView) mePage(main).findViewById(R.id.recyclerview)).getAdapter().getItemCount());
    }

    @Test
    public void fansAndFollowsOpenFromTheCountsAndListTheUsersOnEachSide() throws Exception {
        store.add("user", row("user_id", "30", "nickname", "Cem"));
        store.add("follow", row("user_id", "10", "follow_user_id", "30"));
        FragmentTabsActivity main = meTab();

        mePage(main).findViewById(R.id.fans_num_layout).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        FansAndFollowersActivity fans = Robolectric.buildActivity(FansAndFollowersActivity.class, intent).setup().get();
        final android.widget.ListView fanList = ProfileSettingsTest.listIn((ViewGroup) fans.getWindow().getDecorView());
        await(() -> fanList.getAdapter().getCount() > fanList.getHeaderViewsCount() + fanList.getFooterViewsCount());
        assertEquals("Bob", ((User) fanList.getAdapter().getItem(fanList.getHeaderViewsCount())).getNickname());

        mePage(main).findViewById(R.id.follow_num_layout).performClick();
        intent = shadowOf(main).getNextStartedActivity();
        FansAndFollowersActivity follows = Robolectric.buildActivity(FansAndFollowersActivity.class, intent).setup().get();
        final cn.dradaria.neoshare.profile.adapter.FollowersAdapter followed = (cn.dradaria.neoshare.profile.adapter.FollowersAdapter)
                ((RecyclerView) follows.findViewById(R.id.neo_recycler_view)).getAdapter();
        await(() -> followed.getDataList().size() == 1);
        assertEquals("Cem", followed.getDataList().get(0).getUser().getNickname());
        assertEquals(View.GONE, follows.findViewById(R.id.followers_empty).getVisibility());
    }

    @Test
    public void aPostForwardedToAFollowedUserChosenFromTheListIsSentToThatUser() throws Exception {
        store.add("user", row("user_id", "30", "nickname", "Cem"));
        store.add("follow", row("user_id", "10", "follow_user_id", "30"));
        // the chooser as More -> Forward opens it, with the post to send
        cn.dradaria.neoshare.sharesdk.neoshare.NeoShareToMsg post = new cn.dradaria.neoshare.sharesdk.neoshare.NeoShareToMsg();
        post.type = 1;
        post.id = bobsPost.get("id").getAsString();
        android.os.Bundle share = new android.os.Bundle();
        share.putParcelable("neoShareToMsg", post);
        FansAndFollowersActivity chooser = Robolectric.buildActivity(FansAndFollowersActivity.class,
                new Intent(app, FansAndFollowersActivity.class).putExtra("type", 1)
                        .putExtra("neoShareToChooseUser", true).putExtra("neoShareToBundle", share)).setup().get();
        final RecyclerView list = (RecyclerView) chooser.findViewById(R.id.neo_recycler_view);
        await(() -> laidOut(list).getLayoutManager().findViewByPosition(1) != null);
        list.getLayoutManager().findViewByPosition(1).performClick();
        ShadowLooper.idleMainLooper();
        android.support.v4.app.DialogFragment dialog = (android.support.v4.app.DialogFragment)
                chooser.getSupportFragmentManager().findFragmentByTag("NeoShareToDialogFragment");
        assertEquals(chooser.getString(R.string.share_dialog_prefix_2) + "Cem", text(dialog.getView(), R.id.tv_user_name));
        dialog.getView().findViewById(R.id.btn_confirm).performClick();
        Robolectric.buildActivity(cn.dradaria.neoshare.im.WorkingMessageListActivity.class,
                shadowOf(chooser).getNextStartedActivity()).setup();
        await("the letter", () -> !store.rows("letter").isEmpty());
        assertEquals("30", store.rows("letter").get(0).get("receiver_id").getAsString());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void theDailyBonusDialogRecommendsTheNewestPostAndHaveALookOpensIt() throws Exception {
        JsonObject dew = store.add("post", row("user_id", "20", "title", "Morning dew", "create_time", "2000"));
        final FragmentTabsActivity main = Robolectric.buildActivity(FragmentTabsActivity.class).setup().visible().get();
        tap(main.getWindow(), main.findViewById(R.id.tab_me));
        await(() -> "Ann".equals(text(mePage(main), R.id.tv_name)));
        tap(main.getWindow(), mePage(main).findViewById(R.id.tv_bt_check));
        await(() -> main.getSupportFragmentManager().findFragmentByTag("DailyBonusDialogFragment") != null);
        final DailyBonusDialogFragment dialog = (DailyBonusDialogFragment) main.getSupportFragmentManager()
                .findFragmentByTag("DailyBonusDialogFragment");
        final View button = dialog.getView().findViewById(R.id.tv_check_in);
        await(() -> button.getHeight() > 0);
        assertEquals("Morning dew", text(dialog.getView(), R.id.tv_slogan));
        tap(dialog.getDialog().getWindow(), button);
        await(() -> dialog.getModel().isSign);
        tap(dialog.getDialog().getWindow(), button);
        Intent detail = cn.dradaria.neoshare.TestSupport.startedTo(main, cn.dradaria.neoshare.feed.view.FeedDetailActivity.class);
        assertNotNull(detail);
        assertEquals(dew.get("id").getAsString(), detail.getStringExtra("feed_id"));
    }

    @Test
    public void theDailyBonusDialogSignsTheUserInOnceADay() throws Exception {
        final FragmentTabsActivity main = meTab();
        mePage(main).findViewById(R.id.tv_bt_check).performClick();
        await(() -> main.getSupportFragmentManager().findFragmentByTag("DailyBonusDialogFragment") != null);
        final DailyBonusDialogFragment dialog = (DailyBonusDialogFragment) main.getSupportFragmentManager()
                .findFragmentByTag("DailyBonusDialogFragment");
        dialog.getDialog().findViewById(R.id.tv_check_in).performClick();
        await(() -> dialog.getModel().isSign);
        assertEquals(1, store.where("sign", "user_id", "10").size());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void theDailyBonusCountsTheDaysSignedInARowAndRewardsTheThirdOne() throws Exception {
        for (int daysAgo = 1; daysAgo <= 2; daysAgo++) {
            java.util.Calendar day = java.util.Calendar.getInstance();
            day.add(java.util.Calendar.DAY_OF_YEAR, -daysAgo);
            store.add("sign", row("user_id", "10", "date",
                    new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(day.getTime())));
        }
        final FragmentTabsActivity main = meTab();
        mePage(main).findViewById(R.id.tv_bt_check).performClick();
        await(() -> main.getSupportFragmentManager().findFragmentByTag("DailyBonusDialogFragment") != null);
        final DailyBonusDialogFragment dialog = (DailyBonusDialogFragment) main.getSupportFragmentManager()
                .findFragmentByTag("DailyBonusDialogFragment");
        final TextView tip = (TextView) dialog.getDialog().findViewById(R.id.tv_check_in_tip);
        assertEquals(main.getString(R.string.daily_bonus_continuity_task_expect, 2, 3), tip.getText().toString());
        dialog.getDialog().findViewById(R.id.tv_check_in).performClick();
        await(() -> dialog.getModel().isSign);
        // the third day pays the +3 that the tip promised
        assertTrue(tip.getText().toString().startsWith(main.getString(R.string.daily_bonus_sign_success, 3)));
        assertTrue(tip.getText().toString().endsWith(main.getString(R.string.daily_bonus_continuity_task, 3, 10)));

        // the calendar page draws this month's dates, with a mark instead of each signed day's date
        java.util.Calendar now = java.util.Calendar.getInstance();
        int signedThisMonth = Math.min(3, now.get(java.util.Calendar.DAY_OF_MONTH));
        dialog.getDialog().findViewById(R.id.iv_calendar).performClick();
        final View calendar = dialog.getDialog().findViewById(R.id.simple_calendar);
        final Canvas[] drawn = new Canvas[1];
        await("the signed days marked", () -> {
            drawn[0] = new Canvas(Bitmap.createBitmap(400, 500, Bitmap.Config.ARGB_8888));
            calendar.draw(drawn[0]);
            return shadowOf(drawn[0]).getDescription().split("drawable/iv_bonus_mark", -1).length - 1 == signedThisMonth;
        });
        // the streak of three reads done there, the seven days' not yet
        assertEquals(main.getString(R.string.daily_bonus_achieve),
                ((TextView) dialog.getDialog().findViewById(R.id.tv_continuity_three)).getText().toString());
        assertTrue(!main.getString(R.string.daily_bonus_achieve).contentEquals(
                ((TextView) dialog.getDialog().findViewById(R.id.tv_continuity_seven)).getText()));
        // the week's seven titles and the month's other dates
        assertEquals(7 + now.getActualMaximum(java.util.Calendar.DAY_OF_MONTH) - signedThisMonth,
                shadowOf(drawn[0]).getTextHistoryCount());
        // the day that the calendar takes as today (the unsigned dates before it greyed) is today's date
        java.lang.reflect.Field renderer = calendar.getClass().getDeclaredField("renderer");
        renderer.setAccessible(true);
        java.lang.reflect.Field today = renderer.getType().getDeclaredField("today");
        today.setAccessible(true);
        assertEquals(now.get(java.util.Calendar.DAY_OF_MONTH), today.getInt(renderer.get(calendar)));
    }

    @Test
    public void theLikesPageOpensTheFullListOfLikedPosts() throws Exception {
        // the likes page previews four liked posts and offers the rest
        for (int i = 0; i < 4; i++) {
            JsonObject post = store.add("post", row("user_id", "20", "create_time", String.valueOf(2000 + i)));
            store.add("favorite", row("user_id", "10", "photo_id", post.get("id").getAsString()));
        }
        FragmentTabsActivity main = meTab();
        final View more = mePage(main).findViewById(R.id.favorite_more);
        final ViewGroup preview = (ViewGroup) mePage(main).findViewById(R.id.auto_just_favorite_feeds);
        await(() -> more.getVisibility() == View.VISIBLE
                && ((ViewGroup) preview.getChildAt(0)).getChildAt(0).getVisibility() == View.VISIBLE);
        more.performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        ProfileLikeDetailActivity detail = Robolectric.buildActivity(ProfileLikeDetailActivity.class, intent).setup().get();
        // the first tab: the liked posts
        View likedPage = detail.getSupportFragmentManager().getFragments().get(0).getView();
        final cn.dradaria.neoshare.view.greedolayout.adapter.GreedoAdapter<?> liked =
                (cn.dradaria.neoshare.view.greedolayout.adapter.GreedoAdapter<?>)
                        ((RecyclerView) likedPage.findViewById(R.id.waterfall_recycler_view)).getAdapter();
        await(() -> liked.getDataSize() == 5);
        // the posts replace the "Loading" band above the grid
        assertEquals(View.GONE, likedPage.findViewById(R.id.loading).getVisibility());
    }

    /** Whether a tile of the list shows a post's photo rather than the grey placeholder. */
    static boolean showsPhoto(ViewGroup list) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View tile = list.getChildAt(i);
            Drawable shown = tile instanceof GridItemView ? ((GridItemView) tile).getThumbnail().getDrawable() : null;
            if (shown instanceof BitmapDrawable
                    && !shadowOf(((BitmapDrawable) shown).getBitmap()).getDescription().contains("default_pic")) {
                return true;
            }
        }
        return false;
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void theMeTabsPostsAndLikesShowEachPostsCover() throws Exception {
        com.google.gson.JsonArray photos = new com.google.gson.JsonArray();
        photos.add(photo(new java.io.File(app.getCacheDir(), "cover.jpg")).toURI().toString());
        myPost.add("photos", photos);
        bobsPost.add("photos", photos);
        store.add("collection", row("user_id", "10", "photo_id", bobsPost.get("id").getAsString()));
        FragmentTabsActivity main = meTab();
        final RecyclerView posts = (RecyclerView) mePage(main).findViewById(R.id.recyclerview);
        await("the post's cover", () -> showsPhoto(laidOut(posts)));
        final ViewGroup likes = (ViewGroup) mePage(main).findViewById(R.id.auto_just_favorite_feeds);
        await("the liked post's cover", () -> showsPhoto((ViewGroup) likes.getChildAt(0)));
        mePage(main).findViewById(R.id.favorite_more).performClick();
        ProfileLikeDetailActivity detail = Robolectric.buildActivity(ProfileLikeDetailActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        for (int tab = 0; tab < 2; tab++) { // the liked posts, then the stored ones
            ((ViewPager) detail.findViewById(R.id.view_pager)).setCurrentItem(tab);
            ShadowLooper.idleMainLooper();
            View page = detail.getSupportFragmentManager().getFragments().get(tab).getView();
            final RecyclerView list = (RecyclerView) page.findViewById(R.id.waterfall_recycler_view);
            await("the cover of tab " + tab, () -> showsPhoto(laidOut(list)));
        }
    }

    @Test
    public void theAchievementsOpenTheListOfChosenPosts() throws Exception {
        FragmentTabsActivity main = meTab();
        ((ViewPager) mePage(main).findViewById(R.id.view_pager)).setCurrentItem(2);
        final RecyclerView achievements = (RecyclerView) mePage(main).findViewById(R.id.recycler_view);
        await(() -> laidOut(achievements).getAdapter().getItemCount() > 3);
        laidOut(achievements).getLayoutManager().findViewByPosition(1).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        AchieveChosenPhotoListActivity chosen = Robolectric.buildActivity(AchieveChosenPhotoListActivity.class, intent)
                .setup().get();
        final cn.dradaria.neoshare.credit.adapter.BaseRecyclerAdapter<?> posts = (cn.dradaria.neoshare.credit.adapter.BaseRecyclerAdapter<?>)
                ((RecyclerView) chosen.findViewById(R.id.neo_recycler_view)).getAdapter();
        await(() -> posts.getDataListSize() == 1);
    }

    @Test
    public void theMeTabShowsTheLevelCreditsAndCoinsAndTheLevelOpensTheLevelPage() throws Exception {
        store.add("credit", row("user_id", "10", "level", "4", "credit", "260"));
        store.add("wealth", row("user_id", "10", "wealthNumber", "5", "createTime", "1000"));
        store.add("wealth", row("user_id", "10", "wealthNumber", "7", "createTime", "2000"));
        FragmentTabsActivity main = meTab();
        assertEquals("LV.4", text(mePage(main), R.id.tv_user_level));
        assertEquals("12", text(mePage(main), R.id.tv_gold_num));
        ((ViewPager) mePage(main).findViewById(R.id.view_pager)).setCurrentItem(2);
        final RecyclerView achievements = (RecyclerView) mePage(main).findViewById(R.id.recycler_view);
        await(() -> laidOut(achievements).getAdapter().getItemCount() > 0);
        assertEquals("260 credits", text(laidOut(achievements).getLayoutManager().findViewByPosition(0), R.id.tv_param_2));

        mePage(main).findViewById(R.id.tv_user_level).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        MedalInfoWebViewActivity level = Robolectric.buildActivity(MedalInfoWebViewActivity.class, intent).setup().get();
        android.webkit.WebView page = (android.webkit.WebView) ((ViewGroup) level.findViewById(R.id.webview_linear)).getChildAt(0);
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith(System.getProperty("neoshare.api.base")));
    }

    /** A photo file as the gallery or the crop app leaves it. */
    static java.io.File photo(java.io.File file) throws Exception {
        file.getParentFile().mkdirs();
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(32, 32, android.graphics.Bitmap.Config.ARGB_8888);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** Taps the view, picks a gallery photo in the sheet it opens and crops it as the crop app does. */
    private void pickAndCrop(FragmentTabsActivity main, int viewId) throws Exception {
        mePage(main).findViewById(viewId).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.from_gallery).performClick();
        Intent gallery = shadowOf(main).peekNextStartedActivityForResult().intent;
        assertEquals(cn.dradaria.neoshare.share.ImageGridActivity.class.getName(), gallery.getComponent().getClassName());
        java.io.File picked = photo(new java.io.File(app.getCacheDir(), "picked.jpg"));
        shadowOf(main).receiveResult(gallery, Activity.RESULT_OK,
                new Intent().putExtra("selected_backgroud_path", picked.getPath()));
        Intent crop = shadowOf(main).peekNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        photo(new java.io.File(((android.net.Uri) crop.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT)).getPath()));
        shadowOf(main).receiveResult(crop, Activity.RESULT_OK, new Intent());
    }

    private static User me(FragmentTabsActivity main) {
        return ((ProfileFragment) main.getSupportFragmentManager().findFragmentByTag("tab" + FragmentTabsActivity.TAB_ME)).getUser();
    }

    @Test
    public void aNewCoverAndPortraitPickedOnTheMeTabAreUploadedAndKept() throws Exception {
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        FragmentTabsActivity main = meTab();
        pickAndCrop(main, R.id.cover_view);
        // the server keeps the uploaded photo, and the page shows the address it confirmed
        await(() -> store.first("user", "user_id", "10").has("cover")
                && store.first("user", "user_id", "10").get("cover").getAsString().equals(me(main).getCoverUrl()));

        pickAndCrop(main, R.id.avatar);
        await(() -> store.first("user", "user_id", "10").has("avatar")
                && store.first("user", "user_id", "10").get("avatar").getAsString().equals(me(main).getAvatarUrl()));
    }

    @Test
    public void theLikesBoardOpensTheWeeksRankingOfTheLikesThatPostsGot() throws Exception {
        // Bob likes Ann's post of today; Ann's like of Bob's old post counts for no week
        store.add("favorite", row("user_id", "20", "photo_id", myPost.get("id").getAsString()));
        FragmentTabsActivity main = meTab();
        ((ViewPager) mePage(main).findViewById(R.id.view_pager)).setCurrentItem(2);
        final RecyclerView achievements = (RecyclerView) mePage(main).findViewById(R.id.recycler_view);
        await(() -> laidOut(achievements).getAdapter().getItemCount() > 3);
        ((ViewGroup) laidOut(achievements).getLayoutManager().findViewByPosition(0)).getChildAt(1).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        cn.dradaria.neoshare.profile.view.rank.RankingActivity ranking = Robolectric.buildActivity(
                cn.dradaria.neoshare.profile.view.rank.RankingActivity.class, intent).setup().get();
        View week = ranking.getSupportFragmentManager().getFragments().get(0).getView();
        final RecyclerView list = (RecyclerView) week.findViewById(R.id.recycler_view);
        final cn.dradaria.neoshare.credit.adapter.BaseRecyclerAdapter<?> ranked =
                (cn.dradaria.neoshare.credit.adapter.BaseRecyclerAdapter<?>) list.getAdapter();
        await(() -> ranked.getDataListSize() == 1);
        View self = laidOut(list).getLayoutManager().findViewByPosition(0);
        assertEquals(ranking.getString(R.string.rank_range_week_fav_formatter, "1", 1), text(self, R.id.tv_user_desc));
        assertEquals("Ann", ((User) ranked.getItems().get(0)).getNickname());
    }

    @Test
    public void aPushedLevelUpShowsTheNewLevelsBadgeOverTheCurrentScreen() throws Exception {
        FragmentTabsActivity main = meTab();
        cn.dradaria.neopush.sdk.PushMessage pushed = new cn.dradaria.neopush.sdk.PushMessage();
        pushed.setMessageId(78);
        pushed.setType(1);
        pushed.setContent("{\"type\":6,\"msg_id\":\"32\",\"sub_type\":11,\"text\":\"Level 5\",\"level\":\"5\"}");
        new cn.dradaria.neoshare.service.push.PushReceiver().onMessages(java.util.Collections.singletonList(pushed));
        // the push service that the receiver hands the message to (after the services the app started)
        Intent handOver = shadowOf(app).getNextStartedService();
        while (!handOver.hasExtra("msg")) {
            handOver = shadowOf(app).getNextStartedService();
        }
        Robolectric.buildService(cn.dradaria.neoshare.service.push.PushHeartBeatService.class, handOver).create()
                .startCommand(0, 1);
        await(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(UserLevelUpActivity.class.getName(), intent.getComponent().getClassName());
        UserLevelUpActivity popup = Robolectric.buildActivity(UserLevelUpActivity.class, intent).setup().get();
        // levels 5 to 8 share the second badge
        assertEquals(R.drawable.lv2, shadowOf(((android.widget.ImageView) popup.findViewById(R.id.lv_view)).getDrawable())
                .getCreatedFromResId());
    }

    @Test
    public void anotherUsersPageMenuPutsThatUserOnTheBlacklist() throws Exception {
        ProfileInfoFragmentActivity.start(app, "20");
        final ProfileInfoFragmentActivity page = Robolectric.buildActivity(ProfileInfoFragmentActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        await(() -> "Bob".equals(text(page, R.id.tv_name)));
        // the title bar's button (the achievements page has a view of the same id)
        ((View) page.findViewById(R.id.iv_share_profile).getParent()).findViewById(R.id.iv_more).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.black_list).performClick();
        await(() -> store.where("blacklist", "user_id", "10").size() == 1);
        assertEquals("20", store.first("blacklist", "user_id", "10").get("black_user_id").getAsString());
    }
}
