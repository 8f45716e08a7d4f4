package cn.dradaria.neoshare.repository;

import static cn.dradaria.neoshare.TestSupport.await;
import static cn.dradaria.neoshare.TestSupport.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.dradaria.apiserver.ApiServer;
import cn.dradaria.apiserver.Store;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TextRepositoryTest {

    private final List<Object> results = new ArrayList<>();
    private Store store;

    @Before
    public void heldPhoto() throws Exception {
        ApiServer.start();
        store = ApiServer.store();
        store.clear();
        store.add("session", row("token_id", "t-10", "user_id", "10"));
        store.add("post", row("id", "p-1", "user_id", "20", "create_time", "1"));
    }

    @Test
    public void aForwardOfAHeldPhotoIsKeptWithItsText() throws Exception {
        TextRepository.getInstance().requestText("t-10", "look at this", "p-1", 1, "weibo-token", callback());

        assertEquals("1", awaitResult());
        JsonObject repost = store.first("repost", "photo_id", "p-1");
        assertEquals("10", repost.get("user_id").getAsString());
        assertEquals("look at this", repost.get("status").getAsString());
    }

    @Test
    public void aForwardOfAnUnknownPhotoGetsTheServersCode() throws Exception {
        TextRepository.getInstance().requestText("t-10", "look", "p-9", 1, "weibo-token", callback());

        assertEquals("1101", awaitResult());
        assertTrue(store.rows("repost").isEmpty());
    }

    private DataCallback<String> callback() {
        return new DataCallback<String>() {
            @Override
            public void onSuccess3(String data) {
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
