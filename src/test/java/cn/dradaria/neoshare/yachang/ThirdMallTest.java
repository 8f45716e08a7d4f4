package cn.dradaria.neoshare.yachang;

import static cn.dradaria.neoshare.TestSupport.await;
import static cn.dradaria.neoshare.TestSupport.signIn;
import static cn.dradaria.neoshare.TestSupport.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import cn.dradaria.apiserver.ApiServer;
import cn.dradaria.apiserver.Store;
import cn.dradaria.neoshare.discovery.model.Product;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.network.core.NetworkException;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.request5.GoodsListRequest;


import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The third-party mall: the signed-in user logs in to the mall through the app's server, and the
 * mall's pages open with the mall token that the server keeps for the user.
 */
@RunWith(RobolectricTestRunner.class)
public class ThirdMallTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Object> results = new ArrayList<>();
    private Store store;

    @Before
    public void signedInUser() throws Exception {
        ApiServer.start();
        store = ApiServer.store();
        store.clear();
        store.add("session", row("token_id", "t-10", "user_id", "10"));
        User me = new User();
        me.setUserId("10");
        signIn(context, "t-10", me);
        ThirdMallUrls.userToken = null;
        ThirdMallUrls.cachedOrderUrl = "http://mall.test/order";
        ThirdMallUrls.cachedCartUrl = "http://mall.test/cart";
    }

    @Test
    public void theMallPagesOpenWithTheTokenTheServerKeepsForTheUser() throws Exception {
        ThirdMallManager.loginThirdMall(loginCallback());
        String token = (String) awaitResult();
        results.clear();
        ThirdMallManager.loginThirdMall(loginCallback());

        assertEquals(token, awaitResult());
        assertEquals(token, store.first("mall_token", "user_id", "10").get("token").getAsString());
        assertEquals("http://mall.test/order?utoken=" + token, ThirdMallUrls.buildOrderUrl());
        // After a restart the token comes back from the store.
        ThirdMallUrls.userToken = null;
        assertEquals("http://mall.test/cart?utoken=" + token, ThirdMallUrls.buildCartUrl());
    }

    @Test
    public void anExpiredSessionGetsNoMallToken() throws Exception {
        store.remove("session", "token_id", "t-10");
        ThirdMallManager.loginThirdMall(loginCallback());

        assertEquals(Boolean.FALSE, awaitResult());
        assertTrue(store.rows("mall_token").isEmpty());
        assertFalse(ThirdMallTokenStore.loadToken().length() > 0);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void theMallListsItsProductsPageByPage() throws Exception {
        for (int i = 1; i <= 3; i++) {
            store.add("mall_goods", row("id", "" + i, "goodsName", "print " + i,
                    "goodsDetailUrl", "http://mall.test/goods/" + i));
        }
        new GoodsListRequest("t-10", 2, 2, new ResultCallback<List<Product>>() {
            @Override
            public void onSuccess(List<Product> value) {
                results.add(value);
            }

            @Override
            public void onFail(NetworkException e) {
                results.add(e);
            }
        }).execute();
        List<Product> page = (List<Product>) awaitResult();

        assertEquals(1, page.size());
        assertEquals("print 3", page.get(0).getName());
    }

    private ThirdMallManager.LoginCallback loginCallback() {
        return new ThirdMallManager.LoginCallback() {
            @Override
            public void onSuccess(String loginData) {
                results.add(loginData);
            }

            @Override
            public void onFailure() {
                results.add(Boolean.FALSE);
            }
        };
    }

    private Object awaitResult() throws Exception {
        await("a result", () -> !results.isEmpty());
        assertEquals(1, results.size());
        return results.get(0);
    }
}
