package cn.dradaria.neoshare.message;

import static cn.dradaria.neoshare.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.dradaria.apiserver.ApiServer;
import cn.dradaria.apiserver.Store;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.circle.view.CircleDetailActivity;
import cn.dradaria.neoshare.feed.model.User;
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
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Each kind of message that the message tab lists: the tab's entry opens its screen, which shows
 * the signed-in user's messages of that kind as the app's server holds them.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageScreensTest {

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
        User me = new User();
        me.setUserId("10");
        AccountInfo account = new AccountInfo();
        account.setTokenId("t-10");
        account.setAccessKey("k-10");
        account.setSecretKey("s-10");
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

    private void userMessage(String kind, String id, String from, String content) {
        store.add("p5_user_message", json("{\"kind\":\"" + kind + "\",\"msgId\":\"" + id + "\",\"to_user_id\":\"10\","
                + "\"from_user_id\":\"" + from + "\",\"type\":\"1\",\"content\":\"" + content + "\","
                + "\"createTime\":\"1700000000\",\"relation\":\"1\",\"feed\":{\"postId\":\"55\",\"type\":1},"
                + "\"user\":{\"userId\":\"" + from + "\",\"nickname\":\"u" + from + "\"}}"));
    }

    /** User {@code id} (signed in on a phone of its own) calls the server as its app does. */
    private void asUser(String id, String call) throws Exception {
        if (store.first("session", "user_id", id) == null) {
            store.add("session", json("{\"token_id\":\"t-" + id + "\",\"user_id\":\"" + id + "\"}"));
            store.add("user", json("{\"user_id\":\"" + id + "\",\"nickname\":\"u" + id + "\"}"));
        }
        new java.net.URL(System.getProperty("neoshare.api.base") + call + "&tokenid=t-" + id).openStream().close();
    }

    /** The signed-in user's post 55 and user 20's post 56. */
    private void twoPosts() {
        store.add("post", json("{\"id\":\"55\",\"user_id\":\"10\",\"create_time\":1}"));
        store.add("post", json("{\"id\":\"56\",\"user_id\":\"20\",\"create_time\":2}"));
    }

    @Test
    public void commentsToTheUser() throws Exception {
        twoPosts();
        asUser("20", "comment/addComment.action?photoid=55&commentcontent=nice+light");
        asUser("10", "comment/addComment.action?photoid=56&commentcontent=my+own+comment+elsewhere");
        CommentMessageActivity screen = open(R.id.comment_item, CommentMessageActivity.class);

        Adapter comments = loaded((ListView) screen.findViewById(R.id.news_view));
        assertEquals(1, comments.getCount());
        assertEquals("nice light", ((MessageItem) comments.getItem(0)).getContent());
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
        while ((store.first("p5_user_message", "msgId", "5") != null || comments.getCount() != 1)
                && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        assertEquals(null, store.first("p5_user_message", "msgId", "5"));
        assertEquals("first", ((MessageItem) comments.getItem(0)).getContent());
    }

    @Test
    public void mentionsOfTheUser() throws Exception {
        twoPosts();
        store.add("user", json("{\"user_id\":\"10\",\"nickname\":\"u10\"}"));
        asUser("21", "comment/addComment.action?photoid=56&commentcontent=%40u10+look");
        AtMessageActivity screen = open(R.id.atmessage_item, AtMessageActivity.class);

        Adapter mentions = loaded((ListView) screen.findViewById(R.id.news_view));
        assertEquals("@u10 look", ((MessageItem) mentions.getItem(0)).getContent());
    }

    @Test
    public void likesOfTheUsersPhotos() throws Exception {
        twoPosts();
        asUser("22", "favorite/addFavorite.action?photoid=55");
        asUser("23", "favorite/addFavorite.action?photoid=55");
        FavorMessageActivity screen = open(R.id.favorite_item, FavorMessageActivity.class);

        Adapter likes = loaded((ListView) screen.findViewById(R.id.news_view));
        assertEquals(2, likes.getCount());
        assertEquals("u23", ((MessageItem) likes.getItem(0)).getUser().getNickname());
    }

    @Test
    public void newFollowers() throws Exception {
        store.add("user", json("{\"user_id\":\"10\",\"nickname\":\"u10\"}"));
        asUser("24", "system/user/add_follow.action?user_id=10");
        FollowMessageActivity screen = open(R.id.follow_item, FollowMessageActivity.class);

        Adapter followers = loaded((ListView) screen.findViewById(R.id.news_view));
        assertEquals("24", ((MessageHolder) followers.getItem(0)).getUser().getUserId());
    }

    @Test
    public void circleMessages() throws Exception {
        store.add("p5_circle_message", json("{\"msg_id\":\"11\",\"to_user_id\":\"10\",\"circle_id\":\"42\","
                + "\"sub_type\":2,\"content\":\"welcome to the circle\",\"user\":{\"id\":\"25\",\"nickname\":\"u25\"}}"));
        CircleMessageActivity screen = open(R.id.circl_item, CircleMessageActivity.class);

        Adapter messages = loaded((ListView) screen.findViewById(R.id.circle_list_view));
        CircleMessage message = (CircleMessage) messages.getItem(0);
        assertEquals("42", message.getCircleId());
        assertEquals("welcome to the circle", message.getContent());
    }

    @Test
    public void aCircleMessageOpensItsCircle() throws Exception {
        store.add("p5_circle", json("{\"id\":\"42\",\"name\":\"Night skies\",\"intro\":\"stars\"}"));
        store.add("p5_circle_member", json("{\"circle_id\":\"42\",\"user_id\":\"25\",\"role\":1}"));
        store.add("p5_circle_member", json("{\"circle_id\":\"42\",\"user_id\":\"10\",\"role\":3}"));
        store.add("p5_circle_message", json("{\"msg_id\":\"11\",\"to_user_id\":\"10\",\"circle_id\":\"42\","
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
        store.add("p5_letter", json("{\"msg_id\":31,\"session_id\":30,\"sender_id\":\"24\",\"receiver_id\":\"10\","
                + "\"type\":0,\"content\":\"see you at the pier\",\"create_time\":1700000000000}"));
        store.add("p5_letter", json("{\"msg_id\":32,\"session_id\":30,\"sender_id\":\"24\",\"receiver_id\":\"10\","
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
        store.add("p5_letter", json("{\"msg_id\":31,\"session_id\":30,\"sender_id\":\"24\",\"receiver_id\":\"10\","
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
        await(() -> store.first("p5_letter", "msg_id", "31").has("read"));
        assertEquals(true, store.first("p5_letter", "msg_id", "31").get("read").getAsBoolean());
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
    }

    @Test
    public void aSessionTheServerCleanedLeavesTheTab() throws Exception {
        store.add("user", json("{\"user_id\":\"24\",\"nickname\":\"Mia\"}"));
        store.add("p5_letter", json("{\"msg_id\":31,\"session_id\":30,\"sender_id\":\"24\",\"receiver_id\":\"10\","
                + "\"type\":0,\"content\":\"see you at the pier\",\"create_time\":1700000000000}"));
        showTab();
        loaded((ListView) tab.getView().findViewById(R.id.conversation_list));
        assertEquals(30, ConversationDao.getConversationBySessionId(host, 30).getSessionId());

        // the server removes the session; the tab, shown again, drops it
        store.remove("p5_letter", "session_id", "30");
        store.add("p5_clean_session", json("{\"user_id\":\"10\",\"session_id\":30,\"clean_code\":2}"));
        showTab();
        await(() -> ConversationDao.getConversationBySessionId(host, 30) == null);
    }

    @Test
    public void systemMessagesOnTheTabsSecondPage() throws Exception {
        store.add("p5_message", json("{\"type\":6,\"msg_id\":\"7\",\"sub_type\":7,\"text\":\"Your circle was approved\","
                + "\"uri\":\"content://circle/circles/42\"}"));
        showTab();
        tab.getView().findViewById(R.id.message_tab_system).performClick();

        ListView list = (ListView) tab.getView().findViewById(R.id.system_msg_view);
        View row = loaded(list).getView(0, null, list);
        assertEquals("Your circle was approved", ((TextView) row.findViewById(R.id.news_content)).getText().toString());
    }

    @Test
    public void theRefreshBroadcastForTheSystemPageLoadsItsNewMessages() throws Exception {
        store.add("p5_message", json("{\"type\":6,\"msg_id\":\"7\",\"sub_type\":7,\"text\":\"Your circle was approved\","
                + "\"uri\":\"content://circle/circles/42\"}"));
        showTab();
        tab.getView().findViewById(R.id.message_tab_system).performClick();
        ListView list = (ListView) tab.getView().findViewById(R.id.system_msg_view);
        Adapter messages = loaded(list);
        assertEquals(1, messages.getCount());

        store.add("p5_message", json("{\"type\":6,\"msg_id\":\"8\",\"sub_type\":7,\"text\":\"Your topic was approved\","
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
