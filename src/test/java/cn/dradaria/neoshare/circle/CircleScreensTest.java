package cn.dradaria.neoshare.circle;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import cn.dradaria.apiserver.ApiServer;
import cn.dradaria.apiserver.Store;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.circle.model.CircleItem;
import cn.dradaria.neoshare.circle.view.CircleAggregationActivity;
import cn.dradaria.neoshare.circle.view.SelectCircleTypeActivity;
import cn.dradaria.neoshare.credit.adapter.BaseRecyclerAdapter;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.login.model.AccountInfo;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;
import java.util.concurrent.Callable;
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

    @After
    public void clearTheServer() {
        store.clear();
    }

    private void circle(String id, String name, String... members) {
        store.add("p5_circle", json("{\"id\":\"" + id + "\",\"name\":\"" + name + "\",\"intro\":\"about " + name + "\"}"));
        for (int i = 0; i < members.length; i++) {
            store.add("p5_circle_member", json("{\"circle_id\":\"" + id + "\",\"user_id\":\"" + members[i]
                    + "\",\"role\":" + (i == 0 ? 1 : 3) + "}"));
        }
    }

    /** Runs the main looper until the condition holds (the server's answer has arrived). */
    private static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no answer from the server");
            }
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
    }

    @Test
    public void theAggregationsHotTabListsCirclesByMembersAndCreatingOneStartsWithItsCategory() throws Exception {
        store.add("p5_circle_category", json("{\"id\":\"5\",\"name\":\"Places\"}"));
        circle("1", "Quiet streets", "20");
        circle("2", "Night skies", "21", "22", "10");
        CircleAggregationActivity aggregation = Robolectric.buildActivity(CircleAggregationActivity.class).setup().get();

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
}
