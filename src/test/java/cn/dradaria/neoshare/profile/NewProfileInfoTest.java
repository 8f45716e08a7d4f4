package cn.dradaria.neoshare.profile;

import static cn.dradaria.neoshare.TestSupport.await;
import static cn.dradaria.neoshare.TestSupport.row;
import static cn.dradaria.neoshare.TestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import cn.dradaria.apiserver.ApiServer;
import cn.dradaria.apiserver.Store;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.im.WorkingMessageListActivity;
import cn.dradaria.neoshare.message.data.MessageManager;
import cn.dradaria.neoshare.profile.view.ProfileSettingActivity;
import cn.dradaria.neoshare.utils.ConfirmDialog;
import cn.dradaria.neoshare.view.BTViewPager;
import cn.dradaria.neoshare.view.TabView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The user page NewProfileInfoActivity, started with the extras that its opener (the user search's
 * result) gives, on the users, posts and follows that the API server stand-in holds.
 */
@RunWith(RobolectricTestRunner.class)
public class NewProfileInfoTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private Store store;

    /** Ann (10) is signed in and follows Bob (20); Bob has two posts, likes one, follows Cid (30). */
    @Before
    public void usersWithPostsAndFollows() throws Exception {
        ApiServer.start();
        store = ApiServer.store();
        store.clear();
        store.add("session", row("token_id", "t-10", "user_id", "10"));
        store.add("user", row("user_id", "10", "nickname", "Ann"));
        store.add("user", row("user_id", "20", "nickname", "Bob"));
        store.add("user", row("user_id", "30", "nickname", "Cid"));
        store.add("post", row("user_id", "20", "create_time", "1000"));
        String liked = store.add("post", row("user_id", "20", "create_time", "2000")).get("id").getAsString();
        store.add("favorite", row("user_id", "20", "photo_id", liked));
        store.add("collection", row("user_id", "10", "photo_id", liked));
        store.add("follow", row("user_id", "10", "follow_user_id", "20"));
        store.add("follow", row("user_id", "20", "follow_user_id", "30"));
        User me = new User();
        me.setUserId("10");
        me.setNickname("Ann");
        signIn(app, "t-10", me);
    }

    private NewProfileInfoActivity open(Intent intent) {
        return Robolectric.buildActivity(NewProfileInfoActivity.class,
                intent.setClass(app, NewProfileInfoActivity.class)).setup().get();
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static String tab(NewProfileInfoActivity page, int id, int index) {
        return text(((TabView) page.findViewById(id)).getChildAt(index));
    }

    /** The page of the pager's tab, once it shows count rows. */
    private static AdapterView<?> page(NewProfileInfoActivity page, int index, int count) throws Exception {
        ((BTViewPager) page.findViewById(R.id.view_pager)).setCurrentItem(index);
        String tag = "android:switcher:" + R.id.view_pager + ":" + index;
        await("page " + index, () -> {
            ProfileTab tab = (ProfileTab) page.getSupportFragmentManager().findFragmentByTag(tag);
            return tab != null && tab.getContentView() != null
                    && ((AdapterView<?>) tab.getContentView()).getAdapter().getCount() == count;
        });
        return (AdapterView<?>) ((ProfileTab) page.getSupportFragmentManager().findFragmentByTag(tag)).getContentView();
    }

    @Test
    public void anotherUsersPageShowsTheUserTheCountsThePostsAndTheFollowsAndOpensTheLetterAndSettings() throws Exception {
        NewProfileInfoActivity page = open(new Intent().putExtra("userId", "20"));
        await("the user", () -> "Bob".equals(text(page.findViewById(R.id.nickname))));
        assertEquals("2", tab(page, R.id.up_tabs, 0));
        assertEquals("1", tab(page, R.id.up_tabs, 1));
        assertEquals("1", tab(page, R.id.up_tabs, 2));
        assertEquals("1", tab(page, R.id.up_tabs, 3));
        View follow = page.findViewById(R.id.follow_action);
        await("the follow state", () -> follow.getVisibility() == View.VISIBLE);
        assertEquals(1, follow.getTag());

        page(page, 0, 2);
        page(page, 1, 1);
        assertEquals("Cid", page(page, 2, 1).getAdapter().getItem(0));
        assertEquals("Ann", page(page, 3, 1).getAdapter().getItem(0));

        page.findViewById(R.id.privateLetter).performClick();
        Intent letter = shadowOf(page).getNextStartedActivity();
        assertEquals(WorkingMessageListActivity.class.getName(), letter.getComponent().getClassName());
        assertEquals("20", ((User) letter.getParcelableExtra("talker")).getUserId());

        page.findViewById(R.id.info_layout).performClick();
        Intent settings = shadowOf(page).getNextStartedActivity();
        assertEquals(ProfileSettingActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals("20", settings.getStringExtra("userId"));
        assertFalse(settings.getBooleanExtra("isMe", true));
        assertEquals("Bob", settings.getStringExtra("nickName"));
    }

    @Test
    public void theOwnPageByNicknameTakesTheIdFromTheAnswerAndListsTheStoredPostsAndTheFollows() throws Exception {
        MessageManager.INSTANCE.saveStatus("pre_key_has_new_fans", true);
        NewProfileInfoActivity page = open(new Intent().putExtra("data", 1).putExtra("nickName", "Ann"));
        await("the user", () -> "1".equals(tab(page, R.id.up_tabs, 1)));
        assertEquals(5, ((TabView) page.findViewById(R.id.down_tabs)).getChildCount());
        assertTrue(tab(page, R.id.down_tabs, 4).endsWith("\u2022"));
        assertEquals("Ann", text(page.findViewById(R.id.nickname)));
        assertEquals("1", tab(page, R.id.up_tabs, 3));
        assertEquals(View.GONE, page.findViewById(R.id.follow_action).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.privateLetter).getVisibility());
        page(page, 1, 1);
        assertEquals("Bob", page(page, 3, 1).getAdapter().getItem(0));
    }

    @Test
    public void openedOnTheFansTabUnfollowingAsksFirstAndFollowingAgainDoesNot() throws Exception {
        NewProfileInfoActivity page = open(new Intent().putExtra("userId", "20").putExtra("type", 0));
        assertEquals(3, ((BTViewPager) page.findViewById(R.id.view_pager)).getCurrentItem());
        View follow = page.findViewById(R.id.follow_action);
        await("the follow state", () -> follow.getVisibility() == View.VISIBLE);

        follow.performClick();
        page.getFragmentManager().executePendingTransactions();
        ConfirmDialog confirm = (ConfirmDialog) page.getFragmentManager().findFragmentByTag("dialog");
        ((AlertDialog) confirm.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await("the unfollow", () -> Integer.valueOf(0).equals(follow.getTag())
                && follow.getVisibility() == View.VISIBLE && "0".equals(tab(page, R.id.up_tabs, 3)));
        assertTrue(store.where("follow", "user_id", "10").isEmpty());

        follow.performClick();
        await("the follow", () -> Integer.valueOf(1).equals(follow.getTag())
                && follow.getVisibility() == View.VISIBLE && "1".equals(tab(page, R.id.up_tabs, 3)));
        assertEquals("20", store.first("follow", "user_id", "10").get("follow_user_id").getAsString());
    }

    @Test
    public void aFailedLoadShowsTheUserLastShownAndOpensNoSettings() throws Exception {
        ActivityController<NewProfileInfoActivity> first = Robolectric.buildActivity(NewProfileInfoActivity.class,
                new Intent(app, NewProfileInfoActivity.class).putExtra("userId", "20")).setup();
        await("the user", () -> "Bob".equals(text(first.get().findViewById(R.id.nickname))));
        first.pause().stop().destroy();
        store.remove("user", "user_id", "20");

        NewProfileInfoActivity page = open(new Intent().putExtra("userId", "20"));
        await("the kept user", () -> "Bob".equals(text(page.findViewById(R.id.nickname))));
        assertEquals("2", tab(page, R.id.up_tabs, 0));
        page.findViewById(R.id.info_layout).performClick();
        assertNull(shadowOf(page).getNextStartedActivity());
    }
}
