package cn.dradaria.neoshare.feed.view;

import static cn.dradaria.neoshare.TestSupport.await;
import static cn.dradaria.neoshare.TestSupport.row;
import static cn.dradaria.neoshare.TestSupport.signIn;
import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import cn.dradaria.apiserver.ApiServer;
import cn.dradaria.apiserver.Store;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.discovery.model.SimplePost;
import cn.dradaria.neoshare.feed.model.User;

import com.google.gson.JsonObject;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The photo authorization page, as the income page opens it: a certified user sees the posts whose
 * photos are authorized for sale; an uncertified one is offered the certification.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoAuthorizationActivityTest {

    private Store store;

    @Before
    public void signedInUser() throws Exception {
        ApiServer.start();
        store = ApiServer.store();
        store.clear();
        store.add("session", row("token_id", "t-10", "user_id", "10"));
        store.add("user", row("user_id", "10", "nickname", "ten"));
        User me = new User();
        me.setUserId("10");
        signIn(RuntimeEnvironment.getApplication(), "t-10", me);
    }

    @Test
    public void aCertifiedUserSeesThePostsAuthorizedForSale() throws Exception {
        JsonObject certificate = row("user_id", "10");
        certificate.addProperty("authState", 1);
        certificate.addProperty("vType", 2);
        store.add("certificate", certificate);
        JsonObject authorized = row("id", "101", "user_id", "10", "create_time", "1500000000");
        authorized.addProperty("authorized", true);
        store.add("post", authorized);
        store.add("post", row("id", "102", "user_id", "10", "create_time", "1500000100"));

        PhotoAuthorizationActivity page = Robolectric.buildActivity(PhotoAuthorizationActivity.class).setup().get();
        RecyclerView photos = (RecyclerView) page.findViewById(R.id.recyclerview);
        await("the authorized posts", () -> photos.getAdapter().getItemCount() > 0);

        List<SimplePost> shown = ReflectionHelpers.getField(photos.getAdapter(), "items");
        assertEquals(1, shown.size());
        assertEquals(101, shown.get(0).getFeedId());
        assertEquals(View.VISIBLE, page.findViewById(R.id.authorize_content_layout).getVisibility());
    }

    @Test
    public void anUncertifiedUserIsOfferedTheCertification() throws Exception {
        PhotoAuthorizationActivity page = Robolectric.buildActivity(PhotoAuthorizationActivity.class).setup().get();
        View offer = page.findViewById(R.id.signing_authorized_layout);
        await("the offer", () -> offer.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, page.findViewById(R.id.authorize_content_layout).getVisibility());
    }
}
