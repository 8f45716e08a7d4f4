package cn.dradaria.oauthsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import cn.dradaria.oauthsdk.response.OAuthTokenCallBack;
import cn.dradaria.oauthsdk.ui.WebOAuthActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The oauth SDK's web flows: OAuthManager opens the authorize page, which reports through the binder callback. */
@RunWith(RobolectricTestRunner.class)
public class OAuthFlowTest {

    private static final String REDIRECT = "https://app.example/callback";

    private final List<Object> results = new ArrayList<>();

    private final OAuthTokenCallBack callback = new OAuthTokenCallBack() {
        @Override
        public void onError(OAuthError error) {
            results.add(error);
        }

        @Override
        public void onSuccess(OAuthToken token) {
            results.add(token);
        }
    };

    private OAuthManager manager() {
        return new OAuthManager(new OAuthInfo.Builder().setClientId("client-1").setRedirectUri(REDIRECT)
                .setScope("userinfo_profile").setState("s1").build());
    }

    /** Starts the flow from a caller screen and opens the authorize screen that it asked for. */
    private WebOAuthActivity openAuthorizePage(boolean code) {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        if (code) {
            manager().webOAuthorizationCode(callback, caller);
        } else {
            manager().webOAuthImplicitToken(callback, caller);
        }
        Intent started = shadowOf(caller).getNextStartedActivity();
        assertEquals(WebOAuthActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<WebOAuthActivity> controller = Robolectric.buildActivity(WebOAuthActivity.class, started);
        return controller.setup().get();
    }

    private static WebView webView(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    private static void redirect(WebOAuthActivity activity, String url) {
        WebView web = webView(activity);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void authorizationCodeComesBackFromTheRedirect() {
        WebOAuthActivity page = openAuthorizePage(true);
        String loaded = shadowOf(webView(page)).getLastLoadedUrl();
        assertTrue(loaded, loaded.contains("/oauth2/authorize?"));
        assertTrue(loaded, loaded.contains("response_type=code"));
        assertTrue(loaded, loaded.contains("client_id=client-1"));

        redirect(page, "https://other.example/next");
        assertTrue(results.isEmpty());

        redirect(page, REDIRECT + "?code=abc123&state=s1");
        assertEquals(1, results.size());
        OAuthToken token = (OAuthToken) results.get(0);
        assertEquals("abc123", token.getCode());
        assertEquals("s1", token.getState());
        assertTrue(page.isFinishing());
    }

    @Test
    public void implicitTokenAndErrorsFromTheRedirect() {
        WebOAuthActivity page = openAuthorizePage(false);
        redirect(page, REDIRECT + "#access_token=tok&expires_in=3600&state=s1");
        OAuthToken token = (OAuthToken) results.get(0);
        assertEquals("tok", token.getAccessToken());
        assertEquals("3600", token.getExpireIn());
        assertNull(token.getCode());

        page = openAuthorizePage(false);
        redirect(page, REDIRECT + "?error=access_denied&error_description=denied&state=s1");
        OAuthError error = (OAuthError) results.get(1);
        assertEquals("access_denied", error.getErrorType());
        assertTrue(page.isFinishing());

        page = openAuthorizePage(true);
        redirect(page, REDIRECT + "?error=invalid_scope");
        assertEquals("invalid_scope", ((OAuthError) results.get(2)).getErrorType());
    }

    @Test
    public void implicitErrorInTheFragmentIsReported() {
        WebOAuthActivity page = openAuthorizePage(false);
        redirect(page, REDIRECT + "#error=access_denied&state=s1");
        assertEquals("access_denied", ((OAuthError) results.get(0)).getErrorType());
        assertTrue(page.isFinishing());
    }

    @Test
    public void backOnTheAuthorizePageCancels() {
        WebOAuthActivity page = openAuthorizePage(true);
        page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        OAuthError error = (OAuthError) results.get(0);
        assertEquals("3010", error.getErrorType());
        assertTrue(page.isFinishing());
    }

    @Test
    public void noNetworkReportsAnErrorAndOpensNothing() {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        ConnectivityManager cm = (ConnectivityManager) caller.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        manager().webOAuthorizationCode(callback, caller);
        assertEquals("network_error", ((OAuthError) results.get(0)).getErrorType());
        assertNull(shadowOf(caller).getNextStartedActivity());
    }

    @Test(expected = IllegalArgumentException.class)
    public void aMissingRedirectUriIsRefused() {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        new OAuthManager(new OAuthInfo.Builder().setClientId("client-1").build()).webOAuthorizationCode(callback, caller);
    }

    @Test
    public void serverAnswersAsTheSdkReadsThem() {
        assertEquals(-1, cn.dradaria.oauthsdk.api.NetResponse.parse("").getCode());
        assertEquals(-2, cn.dradaria.oauthsdk.api.NetResponse.parse("<html>").getCode());
        assertNull(cn.dradaria.oauthsdk.api.NetResponse.parse("{\"message\":\"no code\"}"));
        cn.dradaria.oauthsdk.api.NetResponse ok =
                cn.dradaria.oauthsdk.api.NetResponse.parse("{\"code\":0,\"response\":{\"code\":\"c1\",\"state\":\"s\"}}");
        assertEquals(0, ok.getCode());
        assertEquals("c1", ok.get("code"));
        assertNull(ok.get("missing"));
    }

    @Test
    public void userInfoNeedsAToken() {
        try {
            manager().getUserInfo("client-1", "", null);
        } catch (IllegalArgumentException expected) {
            assertEquals("accesstoken is null", expected.getMessage());
            return;
        }
        throw new AssertionError("no token was accepted");
    }
}
