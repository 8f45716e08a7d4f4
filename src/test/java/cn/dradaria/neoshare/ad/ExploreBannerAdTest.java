package cn.dradaria.neoshare.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zendalia.ssp.FakeAdServer;
import com.zendalia.ssp.sdk.ad.BannerAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.dradaria.apiserver.ApiServer;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.discovery.view.NeoBannerView;
import cn.dradaria.neoshare.utils.ADInstance;

/**
 * The explore page's banner carousel: where the server puts an ad slot among the banners, the
 * carousel shows the ad SDK's banner for that slot.
 */
@RunWith(RobolectricTestRunner.class)
public class ExploreBannerAdTest {

    @Test
    public void theAdSlotAmongTheBannersShowsTheAdSdksBanner() throws Exception {
        ApiServer.start();
        ApiServer.store().clear();
        JsonObject banner = new JsonObject();
        banner.addProperty("type", 2);
        banner.addProperty("coverUrl", "http://127.0.0.1:1/cover.png");
        banner.addProperty("objectValue", "7");
        ApiServer.store().add("banner", banner);
        JsonObject slot = new JsonObject();
        slot.addProperty("adcode", "slot-b");
        slot.addProperty("adtype", "1");
        slot.addProperty("plateSequence", 1);
        ApiServer.store().add("banner_ad", slot);
        try (FakeAdServer ads = new FakeAdServer("")) {
            ads.routes.put("/ad.png", android.util.Base64.decode(
                    "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR4nGP4z8DwHwAFAAH/iZk9HQAAAABJRU5ErkJggg==", 0));
            ads.routes.put("/ssp/ad/request", ("{\"request_id\":\"r7\",\"error_code\":0,\"expiration_time\":0,"
                    + "\"get_ad_in_same_view_interval\":0,\"adms\":[{\"adslot_id\":\"slot-b\",\"ad_type\":1,"
                    + "\"interaction_type\":1,\"w\":600,\"h\":260,\"rqto\":30,\"rdto\":30,\"ctop\":1,\"creative_type\":2,"
                    + "\"imgurl\":\"" + ads.url("/ad.png") + "\",\"clkurl\":\"" + ads.url("/landing") + "\","
                    + "\"imptrackers\":[],\"clktrackers\":[]}]}").getBytes("UTF-8"));
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            // the consent, given at the first run, attaches the ad SDK
            ADInstance.INSTANCE.init(activity.getApplication());
            NeoBannerView carousel = new NeoBannerView(activity);
            carousel.setActivity(activity);
            activity.setContentView(carousel);
            carousel.getData();

            ViewPager pager = (ViewPager) carousel.findViewById(R.id.robot_topic_viewpager);
            View page = null;
            for (int i = 0; i < 500 && !(page instanceof BannerAd.BannerView && ads.requests.contains("/ad.png")); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
                page = pager.getChildCount() > 0 ? pager.getChildAt(0) : null;
            }
            assertEquals(1, carousel.getRealCount());
            assertTrue(String.valueOf(page), page instanceof BannerAd.BannerView);
            assertTrue(ads.requests.toString(), ads.requests.contains("/ad.png"));
            assertTrue(ads.requests.toString(), ads.requests.stream().anyMatch(r -> r.startsWith("/ssp/ad/request")));
            assertEquals(activity.getString(R.string.ad),
                    ((TextView) carousel.findViewById(R.id.tv_label_type)).getText().toString());
        }
    }
}
