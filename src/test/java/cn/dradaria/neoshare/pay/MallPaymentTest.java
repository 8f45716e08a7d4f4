package cn.dradaria.neoshare.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import cn.dradaria.accountsdk.stub.AccountServer;
import cn.dradaria.apiserver.ApiServer;
import cn.dradaria.componentsdk.pay.PayActivity;
import cn.dradaria.componentsdk.pay.PayServerStandIn;
import cn.dradaria.neoshare.discovery.view.ThirdMallWebViewActivity;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.TestSupport;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.constants.ApiConfig;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.oauth.LoginCallback;
import cn.dradaria.neoshare.pay.sign.PaySigner;
import cn.dradaria.oauthsdk.stub.OAuthServer;
import cn.dradaria.oauthsdk.ui.WebOAuthActivity;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Paying in the third-party mall: the mall page's order, handed to the app through its script
 * bridge, opens the pay component with the order, its signature and the user's mall sign-in;
 * without a saved sign-in, the user first signs in on the authorize page of the OAuth server
 * stand-in, or refuses there.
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

    private static final String ORDER = "{\"cp_order_id\":\"o-1\",\"product_name\":\"print\",\"product_des\":\"A3 print\","
            + "\"amount\":30.0,\"product_num\":2,\"data_timestamp\":\"1700000000\"}";

    /** The API server knows the signed-in user's session: a screen's resume sends the day's login task with it. */
    private static void signInUser10() throws Exception {
        ApiServer.store().add("session", TestSupport.row("token_id", "t-10", "user_id", "10"));
        User me = new User();
        me.setUserId("10");
        TestSupport.signIn(RuntimeEnvironment.getApplication(), "t-10", me);
    }

    /** Opens the mall page, whose script then hands the app the order: YaChang.onSumResult(order). */
    private static ThirdMallWebViewActivity orderInTheMall() throws Exception {
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ThirdMallWebViewActivity.class)
                .putExtra("url", "http://mall.test/order");
        ThirdMallWebViewActivity mall = Robolectric.buildActivity(ThirdMallWebViewActivity.class, open).setup().get();
        WebView page = findWebView(mall.getWindow().getDecorView());
        Object bridge = shadowOf(page).getJavascriptInterface("YaChang");
        Method onSumResult = bridge.getClass().getMethod("onSumResult", String.class);
        onSumResult.setAccessible(true);
        onSumResult.invoke(bridge, ORDER);
        ShadowLooper.idleMainLooper();
        return mall;
    }

    @Test
    public void theMallPagesOrderOpensThePayComponent() throws Exception {
        ApiServer.start();
        ApiServer.store().clear();
        signInUser10();
        // the user signed in to the mall earlier, and that sign-in holds for another hour
        LoginCallback mallSignIn = new LoginCallback();
        mallSignIn.setAccessToken("mall-access-1");
        mallSignIn.setExpiresIn(3600);
        ThirdMallPayHelper.saveToken(mallSignIn);

        ThirdMallWebViewActivity mall = orderInTheMall();

        Intent pay = TestSupport.startedTo(mall, PayActivity.class);
        assertEquals(PayActivity.class.getName(), pay.getComponent().getClassName());
        @SuppressWarnings("unchecked")
        Map<String, String> info = (Map<String, String>) pay.getSerializableExtra(PayActivity.EXTRA_PAY_INFO);
        assertEquals("mall-access-1", info.get("token_id"));
        assertEquals("o-1", info.get("cp_order_id"));
        assertEquals("30.0", info.get("amount"));
        assertEquals("15.0", info.get("price"));
        assertEquals(PaySigner.sign("10", "o-1", "print", "A3 print", "2", "30.0", "1700000000"), info.get("cp_order_sign"));

        // the pay component orders it from the billing server under the mall's app id
        PayServerStandIn.start();
        try {
            PayActivity component = Robolectric.buildActivity(PayActivity.class, pay).setup().get();
            ViewGroup root = (ViewGroup) ((ViewGroup) component.findViewById(android.R.id.content)).getChildAt(0);
            Thread.sleep(1001); // a tap within a second of the last one is dropped (ClickThrottle)
            root.getChildAt(root.getChildCount() - 1).performClick();
            TestSupport.await("the order", () -> PayServerStandIn.orders().containsKey(ApiConfig.secondaryAppId + "/o-1"));
        } finally {
            PayServerStandIn.stop();
        }
    }

    @Test
    public void withoutAMallSignInTheUserSignsInOnTheOAuthPage() throws Exception {
        AccountServer accounts = TestSupport.startServers();
        OAuthServer oauth = new OAuthServer(ApiConfig.CLIENT_KEY, ApiConfig.SIGN_KEY).start();
        try {
            // the user's account at the account server, to which the OAuth page signs in
            final AtomicReference<Object> done = new AtomicReference<Object>();
            XApplication.getAccountFullClient().fetchRegisterSmsCode("13800000071", r -> done.set(r));
            TestSupport.await("the register code", () -> done.get() != null);
            done.set(null);
            XApplication.getAccountFullClient().createPhoneAccount("13800000071", "pass1234",
                    accounts.lastSmsCode("13800000071", 1), r -> done.set(r));
            TestSupport.await("the account", () -> done.get() != null);
            signInUser10();

            ThirdMallWebViewActivity mall = orderInTheMall();
            // the account app is not on the device: the SDK opens its authorize page
            WebOAuthActivity authorize = Robolectric.buildActivity(WebOAuthActivity.class,
                    TestSupport.startedTo(mall, WebOAuthActivity.class)).setup().get();
            redirect(authorize, signInOnThePage(authorize, "13800000071", "pass1234", "allow"));

            AtomicReference<Intent> pay = new AtomicReference<Intent>();
            TestSupport.await("the pay component", () -> {
                pay.set(TestSupport.startedTo(mall, PayActivity.class));
                return pay.get() != null;
            });
            @SuppressWarnings("unchecked")
            Map<String, String> info = (Map<String, String>) pay.get().getSerializableExtra(PayActivity.EXTRA_PAY_INFO);
            String token = info.get("token_id");
            assertEquals(AccountServer.uniqueCodeOf("13800000071", "pass1234"), oauth.accountOf(token));
            assertEquals("o-1", info.get("cp_order_id"));
            assertTrue(authorize.isFinishing());
            // the next order uses this sign-in
            assertEquals(token, ThirdMallPayHelper.getToken());
        } finally {
            oauth.stop();
            TestSupport.stopAccountServer(accounts);
        }
    }

    @Test
    public void refusingOnTheOAuthPageFailsTheOrder() throws Exception {
        ApiServer.start();
        ApiServer.store().clear();
        OAuthServer oauth = new OAuthServer(ApiConfig.CLIENT_KEY, ApiConfig.SIGN_KEY).start();
        try {
            signInUser10();
            ThirdMallWebViewActivity mall = orderInTheMall();
            WebOAuthActivity authorize = Robolectric.buildActivity(WebOAuthActivity.class,
                    TestSupport.startedTo(mall, WebOAuthActivity.class)).setup().get();
            redirect(authorize, signInOnThePage(authorize, null, null, "deny"));

            // the mall tells the failure and opens its order page again, with no payment
            TestSupport.await("the failure", () -> mall.isFinishing());
            ShadowLooper.idleMainLooper();
            String told = ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.message)).getText().toString();
            assertTrue(told, told.endsWith("ErrorCode: 10006"));
            assertNotNull(TestSupport.startedTo(mall, ThirdMallWebViewActivity.class));
            assertNull(TestSupport.startedTo(mall, PayActivity.class));
            assertNull(ThirdMallPayHelper.getToken());
        } finally {
            oauth.stop();
        }
    }

    /**
     * Plays the browser on the page that the authorize screen loaded: gets the sign-in page, then sends its form
     * (the page's fields, the name and password, allow or deny); returns where the server redirects.
     */
    private static String signInOnThePage(WebOAuthActivity authorize, String name, String password, String decision)
            throws IOException {
        URL page = new URL(shadowOf(findWebView(authorize.getWindow().getDecorView())).getLastLoadedUrl());
        HttpURLConnection get = (HttpURLConnection) page.openConnection();
        assertEquals(200, get.getResponseCode());
        get.disconnect();
        HttpURLConnection form = (HttpURLConnection) new URL(page, page.getPath()).openConnection();
        form.setInstanceFollowRedirects(false);
        form.setDoOutput(true);
        String body = page.getQuery() + "&decision=" + decision
                + (name == null ? "" : "&name=" + URLEncoder.encode(name, "UTF-8")
                        + "&password=" + URLEncoder.encode(password, "UTF-8"));
        try (OutputStream out = form.getOutputStream()) {
            out.write(body.getBytes("UTF-8"));
        }
        assertEquals(302, form.getResponseCode());
        return form.getHeaderField("Location");
    }

    /** The redirect reaches the authorize screen's WebView as a page it is about to load. */
    private static void redirect(WebOAuthActivity authorize, String location) {
        WebView web = findWebView(authorize.getWindow().getDecorView());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, location);
        ShadowLooper.idleMainLooper();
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
