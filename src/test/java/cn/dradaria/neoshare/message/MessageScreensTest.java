package cn.dradaria.neoshare.message;

import static cn.dradaria.neoshare.TestSupport.await;
import static cn.dradaria.neoshare.TestSupport.jpeg;
import static cn.dradaria.neoshare.TestSupport.shownPhoto;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.dradaria.apiserver.ApiServer;
import cn.dradaria.apiserver.Store;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.circle.view.CircleDetailActivity;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.feed.view.FeedDetailActivity;
import cn.dradaria.neoshare.im.WorkingMessageListActivity;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.login.model.AccountInfo;
import cn.dradaria.neoshare.message.model.CircleMessage;
import cn.dradaria.neoshare.message.model.MessageHolder;
import cn.dradaria.neoshare.message.model.MessageItem;
import cn.dradaria.neoshare.message.view.AtMessageActivity;
import cn.dradaria.neoshare.message.view.CircleMessageActivity;
import cn.dradaria.neoshare.message.view.CommentMessageActivity;
import cn.dradaria.neoshare.message.view.FavorMessageActivity;
import cn.dradaria.neoshare.message.view.FollowMessageActivity;
import cn.dradaria.neoshare.service.db.ConversationDao;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Each kind of message that the message tab lists: the tab's entry opens its screen, which shows
 * the signed-in user's messages of that kind as the app's server holds them.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageScreensTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Store store;
    private FragmentActivity host;
    private MessageFragment tab;

    private static JsonObject json(String text) {
        return (JsonObject) new JsonParser().parse(text);
    }

    @Before
    public void signedInUserOnTheMessageTab() throws Exception {
        ApiServer.start();
        store = ApiServer.store();
        store.clear();
        store.add("session", json("{\"token_id\":\"t-10\",\"access_key\":\"k-10\",\"user_id\":\"10\"}"));
        signIn("10");
    }

    /** User {@code id} is the one signed in on this phone. */
    private static void signIn(String id) {
        User me = new User();
        me.setUserId(id);
        AccountInfo account = new AccountInfo();
        account.setTokenId("t-" + id);
        account.setAccessKey("k-" + id);
        account.setSecretKey("s-" + id);
        account.setUser(me);
        AccountPrefs.saveAccountInfo(RuntimeEnvironment.getApplication(), account);
    }

    /** The message tab, on the server's messages. */
    private void showTab() {
        host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        tab = new MessageFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commitNow();
        ShadowLooper.idleMainLooper();
    }

    @After
    public void clearTheServer() {
        store.clear();
    }

    /** Presses the tab's entry and starts the screen it asks for, as Android would. */
    private <T extends Activity> T open(int entry, Class<T> screen) {
        showTab();
        tab.getView().findViewById(entry).performClick();
        Intent opened = shadowOf(host).getNextStartedActivity();
        assertEquals(screen.getName(), opened.getComponent().getClassName());
        return Robolectric.buildActivity(screen, opened).setup().get();
    }

    /** The list's own adapter, once the server's answer has reached it. */
    private static Adapter loaded(ListView list) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Adapter adapter = list.getAdapter();
            if (adapter instanceof HeaderViewListAdapter) {
                adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
            }
            if (adapter != null && adapter.getCount() > 0) {
                return adapter;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("the list stayed empty");
    }

    /** A photo (a JPEG at hand), by its address. */
    private String photo() throws Exception {
        return jpeg(folder.newFile()).toURI().toString();
    }

    private void userMessage(String kind, String id, String from, String content) {
        userMessage(kind, id, from, "10", content);
    }

    private void userMessage(String kind, String id, String from, String to, String content) {
        store.add("user_message", json("{\"kind\":\"" + kind + "\",\"msgId\":\"" + id + "\",\"to_user_id\":\"" + to + "\","
                + "\"from_user_id\":\"" + from + "\",\"type\":\"1\",\"content\":\"" + content + "\","
                + "\"createTime\":\"1700000000\",\"relation\":\"1\",\"feed\":{\"postId\":\"55\",\"type\":1},"
                + "\"user\":{\"userId\":\"" + from + "\",\"nickname\":\"u" + from + "\"}}"));
    }

    @Test
    public void commentsToTheUser() throws Exception {
        userMessage("comment", "4", "20", "nice light");
        userMessage("comment", "5", "10", "20", "my own comment elsewhere");
        // a comment on a post (type 0) carries the post's photo
        JsonObject comment = store.first("user_message", "msgId", "4");
        comment.addProperty("type", "0");
        comment.getAsJsonObject("feed").addProperty("thumbnailUrl", photo());
        CommentMessageActivity screen = open(R.id.comment_item, CommentMessageActivity.class);

        ListView list = (ListView) screen.findViewById(R.id.news_view);
        Adapter comments = loaded(list);
        assertEquals(1, comments.getCount());
        assertEquals("nice light", ((MessageItem) comments.getItem(0)).getContent());
        View row = list.getChildAt(list.getHeaderViewsCount());
        ImageView photo = ((cn.dradaria.neoshare.view.GridItemView) row.findViewById(R.id.associated_photo)).getThumbnail();
        await("the commented photo", () -> shownPhoto(photo));
    }

    @Test
    public void aCommentDeletedFromItsLongPressMenuLeavesTheServerAndTheList() throws Exception {
        userMessage("comment", "4", "20", "first");
        userMessage("comment", "5", "21", "second");
        CommentMessageActivity screen = open(R.id.comment_item, CommentMessageActivity.class);
        ListView list = (ListView) screen.findViewById(R.id.news_view);
        Adapter comments = loaded(list);
        assertEquals(2, comments.getCount());

        int newest = list.getHeaderViewsCount();
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), newest, 0);
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        menu.getContentView().findViewById(R.id.message_delete).performClick();

        long end = System.currentTimeMillis() + 10000;
        while ((store.first("user_message", "msgId", "5") != null || comments.getCount() != 1)
                && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        assertEquals(null, store.first("user_message", "msgId", "5"));
        assertEquals("first", ((MessageItem) comments.getItem(0)).getContent());
    }

    @Test
    public void mentionsOfTheUser() throws Exception {
        userMessage("at", "6", "21", "@u10 look");
        // a mention in a comment on a post carries the post's photo
        store.first("user_message", "msgId", "6").getAsJsonObject("feed").addProperty("thumbnailUrl", photo());
        AtMessageActivity screen = open(R.id.atmessage_item, AtMessageActivity.class);

        ListView list = (ListView) screen.findViewById(R.id.news_view);
        Adapter mentions = loaded(list);
        assertEquals("@u10 look", ((MessageItem) mentions.getItem(0)).getContent());
        View row = list.getChildAt(list.getHeaderViewsCount());
        ImageView photo = ((cn.dradaria.neoshare.view.GridItemView) row.findViewById(R.id.associated_photo)).getThumbnail();
        await("the photo of the post", () -> shownPhoto(photo));
    }

    @Test
    public void mentionsOpenedSignedOutLeadToTheLogin() {
        AccountPrefs.clearAccountInfo(RuntimeEnvironment.getApplication());
        org.robolectric.android.controller.ActivityController<AtMessageActivity> screen =
                Robolectric.buildActivity(AtMessageActivity.class).setup();
        assertEquals(cn.dradaria.neoshare.login.view.NubiaLoginActivity.class.getName(),
                shadowOf(screen.get()).getNextStartedActivity().getComponent().getClassName());
        screen.pause().stop().destroy();
    }

    @Test
    public void likesOfTheUsersPhotos() throws Exception {
        // user 22, signed in on its own phone, likes the user's post 55 with the like button of its detail
        store.add("post", json("{\"id\":\"55\",\"user_id\":\"10\",\"create_time\":1,\"photos\":[\"" + photo() + "\"]}"));
        store.add("session", json("{\"token_id\":\"t-22\",\"access_key\":\"k-22\",\"user_id\":\"22\"}"));
        store.add("user", json("{\"user_id\":\"22\",\"nickname\":\"u22\"}"));
        signIn("22");
        FeedDetailActivity detail = Robolectric.buildActivity(FeedDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FeedDetailActivity.class).putExtra("feed_id", "55"))
                .setup().get();
        await("the detail's like button", () -> detail.findViewById(R.id.content_list).findViewById(R.id.fav_view) != null);
        detail.findViewById(R.id.content_list).findViewById(R.id.fav_view).performClick();
        await("the like", () -> store.first("favorite", "photo_id", "55") != null);

        // the owner, signed in again, finds it among the likes of its photos
        signIn("10");
        FavorMessageActivity screen = open(R.id.favorite_item, FavorMessageActivity.class);

        Adapter likes = loaded((ListView) screen.findViewById(R.id.news_view));
        assertEquals(1, likes.getCount());
        assertEquals("u22", ((MessageItem) likes.getItem(0)).getUser().getNickname());
        // its row reads as a like of the photo, made just now, and the photo opens the post
        ListView list = (ListView) screen.findViewById(R.id.news_view);
        View row = list.getChildAt(list.getHeaderViewsCount());
        assertEquals("u22 " + screen.getString(R.string.news_item_like),
                ((TextView) row.findViewById(R.id.news_content)).getText().toString());
        assertEquals(screen.getString(R.string.publish_just_now), ((TextView) row.findViewById(R.id.news_time)).getText().toString());
        ImageView photo = ((cn.dradaria.neoshare.view.GridItemView) row.findViewById(R.id.associated_photo)).getThumbnail();
        await("the liked photo", () -> shownPhoto(photo));
        photo.performClick();
        assertEquals("55", shadowOf(screen).getNextStartedActivity().getStringExtra("feed_id"));
    }

    @Test
    public void newFollowers() throws Exception {
        userMessage("follow", "9", "24", "");
        FollowMessageActivity screen = open(R.id.follow_item, FollowMessageActivity.class);

        Adapter followers = loaded((ListView) screen.findViewById(R.id.news_view));
        assertEquals("24", ((MessageHolder) followers.getItem(0)).getUser().getUserId());
    }

    @Test
    public void circleMessages() throws Exception {
        store.add("circle_message", json("{\"msg_id\":\"11\",\"to_user_id\":\"10\",\"circle_id\":\"42\","
                + "\"sub_type\":2,\"content\":\"welcome to the circle\",\"user\":{\"id\":\"25\",\"nickname\":\"u25\"}}"));
        CircleMessageActivity screen = open(R.id.circl_item, CircleMessageActivity.class);

        Adapter messages = loaded((ListView) screen.findViewById(R.id.circle_list_view));
        CircleMessage message = (CircleMessage) messages.getItem(0);
        assertEquals("42", message.getCircleId());
        assertEquals("welcome to the circle", message.getContent());
    }

    @Test
    public void aCircleMessageOpensItsCircle() throws Exception {
        store.add("circle", json("{\"id\":\"42\",\"name\":\"Night skies\",\"intro\":\"stars\"}"));
        store.add("circle_member", json("{\"circle_id\":\"42\",\"user_id\":\"25\",\"role\":1}"));
        store.add("circle_member", json("{\"circle_id\":\"42\",\"user_id\":\"10\",\"role\":3}"));
        store.add("circle_message", json("{\"msg_id\":\"11\",\"to_user_id\":\"10\",\"circle_id\":\"42\","
                + "\"content\":\"welcome\",\"user\":{\"id\":\"25\",\"nickname\":\"u25\"}}"));
        CircleMessageActivity messages = open(R.id.circl_item, CircleMessageActivity.class);
        ListView list = (ListView) messages.findViewById(R.id.circle_list_view);
        loaded(list);
        list.performItemClick(null, list.getHeaderViewsCount(), 0);

        Intent opened = shadowOf(messages).getNextStartedActivity();
        assertEquals(CircleDetailActivity.class.getName(), opened.getComponent().getClassName());
        CircleDetailActivity circle = Robolectric.buildActivity(CircleDetailActivity.class, opened).setup().get();
        TextView name = (TextView) circle.findViewById(R.id.circle_name);
        long end = System.currentTimeMillis() + 10000;
        while (name.getText().length() == 0 && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        assertEquals("Night skies", name.getText().toString());
    }

    /** Mia's two letters to the signed-in user, unread, in one session. */
    private void twoLettersFromMia() {
        store.add("user", json("{\"user_id\":\"24\",\"nickname\":\"Mia\"}"));
        store.add("letter", json("{\"msg_id\":31,\"session_id\":30,\"sender_id\":\"24\",\"receiver_id\":\"10\","
                + "\"type\":0,\"content\":\"see you at the pier\",\"create_time\":1700000000000}"));
        store.add("letter", json("{\"msg_id\":32,\"session_id\":30,\"sender_id\":\"24\",\"receiver_id\":\"10\","
                + "\"type\":0,\"content\":\"bring the tripod\",\"create_time\":1700000060000}"));
    }

    @Test
    public void unreadLettersShowAsTheirConversationOnTheTabsFirstPage() throws Exception {
        twoLettersFromMia();
        showTab();

        ListView list = (ListView) tab.getView().findViewById(R.id.conversation_list);
        View row = loaded(list).getView(0, null, list);
        assertEquals("bring the tripod", ((TextView) row.findViewById(R.id.body)).getText().toString());
        assertEquals("Mia", ((TextView) row.findViewById(R.id.from)).getText().toString());
        assertEquals("2", ((TextView) row.findViewById(R.id.message_num)).getText().toString());
    }

    @Test
    public void aConversationOpensItsChatAndADeletedOneIsReadOnTheServer() throws Exception {
        store.add("user", json("{\"user_id\":\"24\",\"nickname\":\"Mia\"}"));
        store.add("letter", json("{\"msg_id\":31,\"session_id\":30,\"sender_id\":\"24\",\"receiver_id\":\"10\","
                + "\"type\":0,\"content\":\"see you at the pier\",\"create_time\":1700000000000}"));
        showTab();
        ListView list = (ListView) tab.getView().findViewById(R.id.conversation_list);
        loaded(list);
        int first = list.getHeaderViewsCount();
        list.performItemClick(list.getAdapter().getView(first, null, list), first, first);
        Intent chat = shadowOf(host).getNextStartedActivity();
        assertEquals(WorkingMessageListActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("24", ((User) chat.getParcelableExtra("talker")).getUserId());
        assertEquals(30, ConversationDao.getConversationBySessionId(host, 30).getSessionId());

        list.getOnItemLongClickListener().onItemLongClick(list, null, first, first);
        ShadowLooper.idleMainLooper();
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_positive).performClick();
        await(() -> store.first("letter", "msg_id", "31").has("read"));
        assertEquals(true, store.first("letter", "msg_id", "31").get("read").getAsBoolean());
        await(() -> ConversationDao.getConversationBySessionId(host, 30) == null);
    }

    @Test
    public void aConversationsUnreadLettersArePulledIntoItsChat() throws Exception {
        twoLettersFromMia();
        showTab();
        ListView list = (ListView) tab.getView().findViewById(R.id.conversation_list);
        loaded(list);
        int first = list.getHeaderViewsCount();
        list.performItemClick(list.getAdapter().getView(first, null, list), first, first);
        WorkingMessageListActivity chat = Robolectric.buildActivity(WorkingMessageListActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        await("the two letters", () -> chat.getAdapter().getCount() == 2);

        // a long press on a letter offers to copy or report it, and copy puts its text on the clipboard
        View letter = chat.getAdapter().getView(0, null, (ListView) chat.findViewById(R.id.list));
        letter.findViewById(R.id.left_tv_chatcontent).performLongClick();
        android.app.AlertDialog shown = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListView menu = (ListView) shadowOf(shown).getView();
        assertEquals(chat.getString(R.string.copy), ((TextView) menu.getAdapter().getView(0, null, menu)
                .findViewById(R.id.share_title)).getText().toString());
        assertEquals(chat.getString(R.string.report), ((TextView) menu.getAdapter().getView(1, null, menu)
                .findViewById(R.id.share_title)).getText().toString());
        menu.performItemClick(null, 0, 0);
        assertEquals("see you at the pier", ((android.content.ClipboardManager) chat.getSystemService(
                android.content.Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(false, shown.isShowing());

        // report, once confirmed, is kept on the server as the caller's report of that letter
        letter.findViewById(R.id.left_tv_chatcontent).performLongClick();
        ((ListView) shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getView()).performItemClick(null, 1, 1);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        await("the report", () -> store.first("letter_report", "user_id", "10") != null);
        assertEquals("31", store.first("letter_report", "user_id", "10").get("msg_id").getAsString());
    }

    @Test
    public void aSessionTheServerCleanedLeavesTheTab() throws Exception {
        store.add("user", json("{\"user_id\":\"24\",\"nickname\":\"Mia\"}"));
        store.add("letter", json("{\"msg_id\":31,\"session_id\":30,\"sender_id\":\"24\",\"receiver_id\":\"10\","
                + "\"type\":0,\"content\":\"see you at the pier\",\"create_time\":1700000000000}"));
        showTab();
        loaded((ListView) tab.getView().findViewById(R.id.conversation_list));
        assertEquals(30, ConversationDao.getConversationBySessionId(host, 30).getSessionId());

        // the server removes the session; the tab, shown again, drops it
        store.remove("letter", "session_id", "30");
        store.add("clean_session", json("{\"user_id\":\"10\",\"session_id\":30,\"clean_code\":2}"));
        showTab();
        await(() -> ConversationDao.getConversationBySessionId(host, 30) == null);
    }

    @Test
    public void systemMessagesOnTheTabsSecondPage() throws Exception {
        store.add("message", json("{\"type\":6,\"msg_id\":\"7\",\"sub_type\":7,\"text\":\"Your circle was approved\","
                + "\"uri\":\"content://circle/circles/42\"}"));
        showTab();
        tab.getView().findViewById(R.id.message_tab_system).performClick();

        ListView list = (ListView) tab.getView().findViewById(R.id.system_msg_view);
        View row = loaded(list).getView(0, null, list);
        assertEquals("Your circle was approved", ((TextView) row.findViewById(R.id.news_content)).getText().toString());
    }

    @Test
    public void theRefreshBroadcastForTheSystemPageLoadsItsNewMessages() throws Exception {
        store.add("message", json("{\"type\":6,\"msg_id\":\"7\",\"sub_type\":7,\"text\":\"Your circle was approved\","
                + "\"uri\":\"content://circle/circles/42\"}"));
        showTab();
        tab.getView().findViewById(R.id.message_tab_system).performClick();
        ListView list = (ListView) tab.getView().findViewById(R.id.system_msg_view);
        Adapter messages = loaded(list);
        assertEquals(1, messages.getCount());

        store.add("message", json("{\"type\":6,\"msg_id\":\"8\",\"sub_type\":7,\"text\":\"Your topic was approved\","
                + "\"uri\":\"content://circle/circles/42\"}"));
        host.sendBroadcast(new Intent("cn.dradaria.neoshare.pagerefresh").putExtra("index", 1).putExtra("force", true));
        long end = System.currentTimeMillis() + 10000;
        while (messages.getCount() < 2 && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        assertEquals(2, messages.getCount());
    }
}
