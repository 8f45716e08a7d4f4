package cn.dradaria.neoshare.service.db;

import static cn.dradaria.neoshare.TestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.im.Conversation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's local tables behind their content providers, as the app's DAOs use them: cached
 * users with their follow state, and the chat conversation list.
 */
@RunWith(RobolectricTestRunner.class)
public class ProvidersTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private static User user(String id, String nickname) {
        User user = new User();
        user.setUserId(id);
        user.setNickname(nickname);
        return user;
    }

    @Test
    public void followingAUserIsKeptAndCountedForTheSignedInUser() {
        signIn(app, "t-10", user("10", "me"));
        UserDao.saveUserInfo(app, user("10", "me"));
        UserDao.saveUserInfo(app, user("20", "ann"));

        UserDao.updateRelation(app, "20", "1");

        assertEquals("ann", UserDao.queryUserById(app, "20").getNickname());
        assertEquals("1", UserDao.queryUserById(app, "20").getRelation());
        assertEquals(1, UserDao.queryUserById(app, "10").getFollowers());
        assertNull(UserDao.queryUserById(app, "30"));
    }

    @Test
    public void aConversationIsSavedOnceReadAndDeleted() {
        Conversation conversation = new Conversation();
        conversation.setTalker(user("20", "ann"));
        conversation.setSnippet("hello");
        conversation.setUnreadCount(2);
        conversation.setSessionId(5);
        ConversationDao.saveConversation(app, conversation);
        conversation.setSnippet("hello again");
        conversation.setUnreadCount(3);
        ConversationDao.saveConversation(app, conversation);

        Conversation stored = ConversationDao.getConversationByTalkerId(app, "20");
        assertEquals("hello again", stored.getSnippet());
        assertEquals(3, ConversationDao.getTotalUnreadCount());
        assertEquals(5, ConversationDao.getSessionId(app, "20"));

        ConversationDao.clearUnreadByTalkerId(app, "20");
        assertEquals(0, ConversationDao.getTotalUnreadCount());
        ConversationDao.deleteByTalkerId("20");
        assertNull(ConversationDao.getConversationByTalkerId(app, "20"));
    }
}
