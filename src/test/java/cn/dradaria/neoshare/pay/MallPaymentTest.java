package cn.dradaria.neoshare.pay;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import cn.dradaria.apiserver.ApiServer;
import cn.dradaria.componentsdk.pay.PayActivity;
import cn.dradaria.neoshare.discovery.view.ThirdMallWebViewActivity;
import cn.dradaria.neoshare.TestSupport;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.oauth.LoginCallback;
import cn.dradaria.neoshare.pay.sign.PaySigner;

import java.lang.reflect.Method;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Paying in the third-party mall: the mall page's order, handed to the app through its script
 * bridge, opens the pay component with the order, its signature and the user's mall sign-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MallPaymentTest {

    /** XApplication's start makes the upgrade manager, a process-wide singleton: later tests make their own. */
    @After
    public void forgetTheUpgradeManager() throws Exception {
        java.lang.reflect.Field instance =
                cn.dradaria.upgrade.api.NubiaUpgradeManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void theMallPagesOrderOpensThePayComponent() throws Exception {
        // a screen's resume sends the day's login task with the user's token: the server knows the session
        ApiServer.start();
        ApiServer.store().clear();
        ApiServer.store().add("session", TestSupport.row("token_id", "t-10", "user_id", "10"));
        User me = new User();
        me.setUserId("10");
        TestSupport.signIn(RuntimeEnvironment.getApplication(), "t-10", me);
        // the user signed in to the mall earlier, and that sign-in holds for another hour
        LoginCallback mallSignIn = new LoginCallback();
        mallSignIn.setAccessToken("mall-access-1");
        mallSignIn.setExpiresIn((int) (System.currentTimeMillis() / 1000) + 3600);
        ThirdMallPayHelper.saveToken(mallSignIn);

        Intent open = new Intent(RuntimeEnvironment.getApplication(), ThirdMallWebViewActivity.class)
                .putExtra("url", "http://mall.test/order");
        ThirdMallWebViewActivity mall = Robolectric.buildActivity(ThirdMallWebViewActivity.class, open).setup().get();
        WebView page = findWebView(mall.getWindow().getDecorView());
        // the page's script: YaChang.onSumResult(order)
        Object bridge = shadowOf(page).getJavascriptInterface("YaChang");
        Method onSumResult = bridge.getClass().getMethod("onSumResult", String.class);
        onSumResult.setAccessible(true);
        onSumResult.invoke(bridge, "{\"cp_order_id\":\"o-1\",\"product_name\":\"print\",\"product_des\":\"A3 print\","
                + "\"amount\":30.0,\"product_num\":2,\"data_timestamp\":\"1700000000\"}");
        ShadowLooper.idleMainLooper();

        Intent pay = TestSupport.startedTo(mall, PayActivity.class);
        assertEquals(PayActivity.class.getName(), pay.getComponent().getClassName());
        @SuppressWarnings("unchecked")
        Map<String, String> info = (Map<String, String>) pay.getSerializableExtra(PayActivity.EXTRA_PAY_INFO);
        assertEquals("mall-access-1", info.get("token_id"));
        assertEquals("o-1", info.get("cp_order_id"));
        assertEquals("30.0", info.get("amount"));
        assertEquals("15.0", info.get("price"));
        assertEquals(PaySigner.sign("10", "o-1", "print", "A3 print", "2", "30.0", "1700000000"), info.get("cp_order_sign"));
    }

    private static WebView findWebView(android.view.View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
