package cn.dradaria.neoshare.ad;

import static cn.dradaria.neoshare.TestSupport.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import cn.dradaria.apiserver.ApiServer;
import cn.dradaria.apiserver.Store;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.TestSupport;
import cn.dradaria.neoshare.feed.FirstPageFragment;
import cn.dradaria.neoshare.feed.follow.FollowingFragment;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.utils.ADInstance;

import com.google.gson.JsonObject;
import com.zendalia.ssp.FakeAdServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The home tab's following list: an ad card among the posts (type 5, its content the ad slot)
 * shows the ad SDK's native ad for that slot, its title and description.
 */
@RunWith(RobolectricTestRunner.class)
public class FollowingNativeAdTest {

    @Test
    public void anAdCardInTheFollowingListShowsTheNativeAdOfItsSlot() throws Exception {
        showsAdCard(1, "Autumn lenses", "New in the shop");
    }

    @Test
    public void anAdOfAnotherClickTypeStillShowsItsTitle() throws Exception {
        showsAdCard(4, "Winter lenses", "Soon");
    }

    /**
     * The home tab's following list of a user whose feed holds an ad card of slot "slot-f", the ad server answering
     * that slot with a native ad of this type, title and description: the card shows them, from the ad server asked.
     */
    private static void showsAdCard(int nativeType, String title, String subTitle) throws Exception {
        ApiServer.start();
        Store store = ApiServer.store();
        store.clear();
        store.add("session", row("token_id", "t-10", "user_id", "10"));
        JsonObject card = row("id", "ad-1", "user_id", "10", "create_time", "1500000000", "content", "slot-f");
        card.addProperty("type", 5);
        store.add("post", card);
        User me = new User();
        me.setUserId("10");
        TestSupport.signIn(RuntimeEnvironment.getApplication(), "t-10", me);

        try (FakeAdServer ads = new FakeAdServer("{\"request_id\":\"r9\",\"error_code\":0,\"expiration_time\":0,"
                + "\"get_ad_in_same_view_interval\":0,\"adms\":[{\"adslot_id\":\"slot-f\",\"ad_type\":4,"
                + "\"interaction_type\":1,\"w\":640,\"h\":320,\"rqto\":30,\"rdto\":3,\"ctop\":1,\"creative_type\":5,"
                + "\"nativ\":{\"type\":" + nativeType + ",\"title\":\"" + title + "\",\"sub_title\":\"" + subTitle + "\","
                + "\"imgurl\":[\"http://127.0.0.1:1/a.jpg\"],\"source\":\"neo\"},\"clkurl\":\"http://127.0.0.1:1/land\","
                + "\"imptrackers\":[],\"clktrackers\":[]}]}")) {
            FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
            // the consent, given at the first run, attaches the ad SDK
            ADInstance.INSTANCE.init(host.getApplication());
            FirstPageFragment firstPage = new FirstPageFragment();
            host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, firstPage).commitNow();
            ShadowLooper.idleMainLooper();
            FollowingFragment page = (FollowingFragment) firstPage.getChildFragmentManager().getFragments().get(0);
            RecyclerView list = (RecyclerView) page.getView().findViewById(R.id.recycler_view);

            TestSupport.await("the ad card's title", () -> {
                list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
                list.layout(0, 0, 1080, 5000);
                TextView shown = (TextView) list.findViewById(R.id.tv_card_ad_title);
                return shown != null && shown.getText().length() > 0;
            });
            assertEquals(title, ((TextView) list.findViewById(R.id.tv_card_ad_title)).getText().toString());
            assertEquals(subTitle, ((TextView) list.findViewById(R.id.tv_card_ad_sub_title)).getText().toString());
            assertTrue(ads.requests.toString(), ads.requests.stream().anyMatch(r -> r.startsWith("/ssp/ad/request")));
        }
    }

}
