package cn.dradaria.neoshare.service.db;

import static cn.dradaria.neoshare.TestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import cn.dradaria.neoshare.circle.model.Circle;
import cn.dradaria.neoshare.circle.model.CircleItem;
import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.feed.model.Photo;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.im.Conversation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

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

    @Test
    public void feedsPhotosCirclesTopicsAndInvitesAreStoredReadChangedAndDeleted() {
        signIn(app, "t-10", user("10", "me"));
        Photo photo = new Photo();
        photo.setPhotoId("p-1");
        photo.setUrl("/sdcard/moon.jpg");
        Feed feed = new Feed();
        feed.setFeedId("100");
        feed.setAuthor(user("20", "ann"));
        feed.setCreateTime("2026-12-14 10:00:00");
        feed.setRemark(Feed.Remark.NEWS.name());
        feed.setPhotos(Collections.singletonList(photo));
        FeedDao.saveFeeds(app, Collections.singletonList(feed), false);

        assertEquals("p-1", PhotoDao.queryPhotosByFeed(app, "100").get(0).getPhotoId());
        FeedDao.setCommentCount(app, "100", 4);
        assertEquals(4, FeedDao.getFeed(app, "100").getCommentCount());
        assertEquals("100", FeedDao.getLowThresholdFeedId(app));
        FeedDao.deleteFeed(app, "100", false);
        PhotoDao.deletePhotosByFeed(app, "100");
        assertNull(FeedDao.getFeed(app, "100"));
        assertFalse(PhotoDao.hasPhoto(app, "p-1"));

        Circle circle = new Circle();
        circle.setCircleId("7");
        circle.setUnreadCount(2);
        CircleDao.insertCircle(app, circle);
        assertTrue(CircleDao.isCircleStored(app, circle));
        circle.setUnreadCount(5);
        CircleDao.updateCircle(app, circle);
        CircleItem item = new CircleItem();
        Circle shown = new Circle();
        shown.setCircleId("7");
        item.setCircle(shown);
        CircleDao.fillUnreadCounts(app, Collections.singletonList(item));
        assertEquals(5, shown.getUnreadCount());

        ContentValues topic = new ContentValues();
        topic.put("subject_id", "s-1");
        topic.put("circle_id", "7");
        topic.put("name", "night sky");
        Uri row = app.getContentResolver().insert(CircleTopicTable.CircleTopicColumns.CONTENT_URI, topic);
        topic.put("name", "stars");
        assertEquals(1, app.getContentResolver().update(row, topic, null, null));
        Cursor topics = app.getContentResolver().query(CircleTopicTable.CircleTopicColumns.CONTENT_URI,
                new String[] {"name"}, "circle_id=?", new String[] {"7"}, null);
        topics.moveToFirst();
        assertEquals("stars", topics.getString(0));
        topics.close();
        assertEquals(1, app.getContentResolver().delete(row, null, null));

        CircleInviteHelper.recordInvite(app, "7", "20");
        CircleInviteHelper.recordInvite(app, "7", "20");
        assertTrue(CircleInviteHelper.isUserInvited(app, "7", "20"));
        assertFalse(CircleInviteHelper.isUserInvited(app, "7", "30"));
        assertEquals(1, app.getContentResolver().delete(
                InvitedCircleUserTable.InvitedCircleUserColumns.CONTENT_URI, "circle_id=?", new String[] {"7"}));
    }
}
