package cn.dradaria.neoshare.share;

import static cn.dradaria.neoshare.TestSupport.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import cn.dradaria.apiserver.ApiServer;
import cn.dradaria.apiserver.Store;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.TestSupport;
import cn.dradaria.neoshare.feed.model.User;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Authorizing past photos: the user's posts not yet authorized are listed, and with none picked
 * the button authorizes them all at the server; picks made before a pull go with the list it replaces.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryPhotoAuthorizeActivityTest {

    /** XApplication's start makes the upgrade manager, a process-wide singleton: later tests make their own. */
    @After
    public void forgetTheUpgradeManager() throws Exception {
        java.lang.reflect.Field instance =
                cn.dradaria.upgrade.api.NubiaUpgradeManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void withNonePickedAllTheUsersUnauthorizedPostsAreAuthorized() throws Exception {
        Store store = aUserWithTwoPosts();
        JsonObject done = store.add("post", row("id", "3", "user_id", "10"));
        done.addProperty("authorized", true);
        store.add("post", row("id", "4", "user_id", "20"));

        HistoryPhotoAuthorizeActivity screen = Robolectric.buildActivity(HistoryPhotoAuthorizeActivity.class).setup().get();
        RecyclerView photos = (RecyclerView) screen.findViewById(R.id.recyclerview);
        TestSupport.await("the posts", () -> photos.getAdapter().getItemCount() >= 2);
        // the two posts not yet authorized (and the list's footer)
        assertEquals(3, photos.getAdapter().getItemCount());

        screen.findViewById(R.id.authorize_tv).performClick();
        TestSupport.await("the authorization", screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(store.first("post", "id", "1").has("authorized"));
        assertTrue(store.first("post", "id", "2").has("authorized"));
        assertTrue(!store.first("post", "id", "4").has("authorized"));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void aPickMadeBeforeAPullIsNotAuthorizedWithTheNextOne() throws Exception {
        Store store = aUserWithTwoPosts();
        HistoryPhotoAuthorizeActivity screen = Robolectric.buildActivity(HistoryPhotoAuthorizeActivity.class).setup().get();
        RecyclerView photos = (RecyclerView) screen.findViewById(R.id.recyclerview);
        TestSupport.await("the posts", () -> photos.getChildCount() >= 2);
        TestSupport.tap(screen.getWindow(), pick(photos, 0));

        TestSupport.pull(screen.findViewById(R.id.pull_refresh_layout));
        TestSupport.await("the list again", () -> photos.getChildCount() >= 2 && !pick(photos, 0).isSelected());
        TestSupport.tap(screen.getWindow(), pick(photos, 1));
        TestSupport.tap(screen.getWindow(), screen.findViewById(R.id.authorize_tv));
        TestSupport.await("the authorization", () -> authorized(store) > 0);
        assertEquals("only the post picked after the pull", 1, authorized(store));
    }

    /** User 10, signed in, with posts 1 and 2 not yet authorized. */
    private static Store aUserWithTwoPosts() throws Exception {
        ApiServer.start();
        Store store = ApiServer.store();
        store.clear();
        store.add("session", row("token_id", "t-10", "user_id", "10"));
        store.add("post", row("id", "1", "user_id", "10"));
        store.add("post", row("id", "2", "user_id", "10"));
        User me = new User();
        me.setUserId("10");
        TestSupport.signIn(RuntimeEnvironment.getApplication(), "t-10", me);
        return store;
    }

    private static View pick(RecyclerView photos, int position) {
        return ((cn.dradaria.neoshare.view.GridItemView) photos.getChildAt(position)).getAuthorizeView();
    }

    private static long authorized(Store store) {
        return store.rows("post").stream().filter(post -> post.has("authorized")).count();
    }

}
