package cn.dradaria.neoshare.discovery.view;

import cn.dradaria.neoshare.TestSupport;
import static cn.dradaria.neoshare.TestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import cn.dradaria.apiserver.ApiServer;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.view.recyclerview.HeaderAndFooterRecyclerViewAdapter;
import cn.dradaria.neoshare.yachang.ThirdMallUrls;

import com.google.gson.JsonObject;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The mall screen lists the mall's products, and its orders entry opens the mall's order page. */
@RunWith(RobolectricTestRunner.class)
public class YaChangMallActivityTest {

    @Before
    public void signedInUserAndThreeProducts() throws Exception {
        ApiServer.start();
        ApiServer.store().clear();
        JsonObject session = new JsonObject();
        session.addProperty("token_id", "t-10");
        session.addProperty("user_id", "10");
        ApiServer.store().add("session", session);
        for (int i = 1; i <= 3; i++) {
            JsonObject goods = new JsonObject();
            goods.addProperty("id", "" + i);
            goods.addProperty("goodsName", "print " + i);
            goods.addProperty("goodsDetailUrl", "http://mall.test/goods/" + i);
            ApiServer.store().add("mall_goods", goods);
        }
        User me = new User();
        me.setUserId("10");
        signIn(RuntimeEnvironment.getApplication(), "t-10", me);
        ThirdMallUrls.userToken = "mall-token";
        ThirdMallUrls.cachedOrderUrl = "http://mall.test/order";
    }

    @After
    public void forgetTheTrackerAndTheMallToken() throws Exception {
        cn.dradaria.neoshare.discovery.TrackerState.forget();
        ThirdMallUrls.userToken = null;
    }

    @Test
    public void theMallListsItsProductsAndOpensTheOrders() throws Exception {
        YaChangMallActivity mall = Robolectric.buildActivity(YaChangMallActivity.class).setup().get();
        RecyclerView list = (RecyclerView) mall.findViewById(R.id.recyclerview);
        RecyclerView.Adapter products = list.getAdapter() instanceof HeaderAndFooterRecyclerViewAdapter
                ? TestSupport.innerAdapter(list.getAdapter()) : list.getAdapter();
        for (int i = 0; i < 1000 && products.getItemCount() == 0; i++) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        assertEquals(3, products.getItemCount());

        mall.findViewById(R.id.my_order).performClick();
        Intent orders = shadowOf(mall).getNextStartedActivity();
        assertEquals(ThirdMallWebViewActivity.class.getName(), orders.getComponent().getClassName());
        assertEquals("http://mall.test/order?utoken=mall-token", orders.getStringExtra("url"));
    }
}
