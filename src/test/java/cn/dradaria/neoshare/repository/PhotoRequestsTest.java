package cn.dradaria.neoshare.repository;

import static cn.dradaria.neoshare.TestSupport.await;
import static cn.dradaria.neoshare.TestSupport.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import cn.dradaria.apiserver.ApiServer;
import cn.dradaria.apiserver.Store;
import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.network.core.NetworkException;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.feed.GetPagedDataRequest;
import cn.dradaria.neoshare.service.parser.UserListParser;


import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Requests of the photo screens against the API server: deleting one's own photo, a post's
 * detail, and the followed users offered for an @ mention.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoRequestsTest {

    private final List<Object> results = new ArrayList<>();
    private Store store;

    @Before
    public void photos() throws Exception {
        ApiServer.start();
        store = ApiServer.store();
        store.clear();
        store.add("session", row("token_id", "t-10", "user_id", "10"));
        store.add("post", row("id", "p-1", "postId", "p-1", "user_id", "10", "tags", "sea"));
        store.add("post", row("id", "p-2", "user_id", "20"));
    }

    @Test
    public void onlyOnesOwnPhotoIsDeleted() throws Exception {
        DataRepository.getInstance().fetchText("t-10", "p-2", callback());
        assertEquals("1002", awaitResult());
        assertNotNull(store.first("post", "id", "p-2"));

        results.clear();
        DataRepository.getInstance().fetchText("t-10", "p-1", callback());
        assertEquals("1", awaitResult());
        assertNull(store.first("post", "id", "p-1"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aPostsDetailIsItsFeed() throws Exception {
        DataRepository.getInstance().loadFeedExtras("p-1", callback());
        Map<String, Object> detail = (Map<String, Object>) awaitResult();
        assertEquals("1", detail.get("code"));
        Feed feed = (Feed) detail.get("data");
        assertEquals("p-1", feed.getPostId());
        assertEquals("sea", feed.getTags());
    }

    @Test
    public void theFollowedUsersAreOfferedForAMention() throws Exception {
        store.add("user", row("user_id", "20", "nickname", "ann"));
        store.add("user", row("user_id", "30", "nickname", "bob"));
        store.add("follow", row("user_id", "10", "follow_user_id", "20"));
        store.add("follow", row("user_id", "10", "follow_user_id", "30"));

        new GetPagedDataRequest("t-10", 2, 1, new ResultCallback<UserListParser>() {
            @Override
            public void onSuccess(UserListParser parser) {
                results.add(parser.getUsers());
            }

            @Override
            public void onFail(NetworkException e) {
                results.add(e);
            }
        }).execute();
        List<?> page = (List<?>) awaitResult();
        assertEquals(1, page.size());
        assertEquals("bob", ((cn.dradaria.neoshare.feed.model.User) page.get(0)).getName());
    }

    private <T> DataCallback<T> callback() {
        return new DataCallback<T>() {
            @Override
            public void onSuccess3(T data) {
                results.add(data);
            }

            @Override
            public void onFailure(Exception e) {
                results.add(e);
            }
        };
    }

    private Object awaitResult() throws Exception {
        await("a result", () -> !results.isEmpty());
        assertEquals(1, results.size());
        return results.get(0);
    }
}
