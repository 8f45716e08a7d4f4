/*
 * Runs the browser half of an OAuth 2 authorization. It builds the authorize URL from the
 * OAuthInfo in its intent, loads it in a ProcessWebView, and checks each navigation against the
 * configured redirect URI. When the redirect arrives, its code, token or error fields become an
 * OAuthToken or OAuthError, which is passed to the OAuthResponse from the same intent before the
 * activity finishes. A load error sets a flag that the next finished page turns into a
 * tap-to-retry overlay. The back key walks the web history until the authorize page is reached,
 * and then reports a cancel.
 */
package cn.dradaria.oauthsdk.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.dradaria.oauthsdk.OAuthError;
import cn.dradaria.oauthsdk.OAuthInfo;
import cn.dradaria.oauthsdk.OAuthToken;
import cn.dradaria.oauthsdk.api.NetConfig;
import cn.dradaria.oauthsdk.response.OAuthResponse;
import cn.dradaria.oauthsdk.utils.CookiesUtils;
import cn.dradaria.oauthsdk.utils.NetUtils;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;
import com.welvilio.agent.android.instrumentation.WebViewInstrumentation;

import java.util.HashMap;
import java.util.Map;

@Instrumented
public class WebOAuthActivity extends Activity {

	private static final String TAG = WebOAuthActivity.class.getSimpleName();

	private WebView mWebView;
	private OAuthInfo mOAuthInfo;
	private OAuthResponse mResponse;

	/**
	 * Set by onReceivedError, then read and cleared in onHideErrorUI once the page finishes.
	 */
	private boolean isLoadError = false;
	/**
	 * True while the last finished page lies under the authorize URL; in that state the back key
	 * cancels instead of navigating back.
	 */
	private boolean isBackCanFinish = false;

	/**
	 * Authorize URL prefix, built lazily from NetConfig's domain by initString or oauthHeader.
	 */
	private String mLoadHeaderStr = null;

	private RelativeLayout mRefreshRL;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ActivityInfo.startTraceActivity(this.getClass().getName());
		super.onCreate(savedInstanceState);
		// Order matters here: the web view must exist before loadWebUrl calls loadUrl, and
		// parseIntent must fill mOAuthInfo before the URL is built from it.
		initWebView();
		parseIntent();
		loadWebUrl();
		initString();
		ActivityInfo.endTraceActivity(this.getClass().getName());
	}

	@SuppressLint({ "SetJavaScriptEnabled", "InlinedApi" })
	private void initWebView() {
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		FrameLayout root = new FrameLayout(this);
		root.setLayoutParams(params);
		root.setFitsSystemWindows(true);

		mWebView = new ProcessWebView(this);
		mWebView.setLayoutParams(params);
		root.addView(mWebView);

		mRefreshRL = new RelativeLayout(this);
		mRefreshRL.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		TextView refreshTV = new TextView(this);
		refreshTV.setText("网络出错，点击页面刷新重试");
		refreshTV.setTextSize(20);
		// Tapping anywhere on the overlay retries the authorize page, but only after a network
		// check; with no network, a toast is shown and the overlay stays.
		mRefreshRL.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CrashTrail.getInstance().onClickEventEnter(v, WebOAuthActivity.class);
				if (!NetUtils.isNetworkAvailable(WebOAuthActivity.this)) {
					Toast.makeText(WebOAuthActivity.this,
							"网络出错,请确认网络是否正常", Toast.LENGTH_SHORT)
							.show();
					return;
				}
				loadWebUrl();
			}
		});
		mRefreshRL.addView(refreshTV, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		mRefreshRL.setVerticalGravity(Gravity.CENTER);
		mRefreshRL.setHorizontalGravity(Gravity.CENTER);
		mRefreshRL.setVisibility(View.INVISIBLE);
		root.addView(mRefreshRL);

		setContentView(root);

		WebSettings settings = mWebView.getSettings();
		settings.setJavaScriptEnabled(true);
		// With the cache and app cache off, each load of the authorize page goes to the server.
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		settings.setAppCacheEnabled(false);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// On API 21 and above, http resources inside https pages are blocked.
			settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
		}
		// Remote web debugging is switched on only for debuggable builds of the host app.
		if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
			WebView.setWebContentsDebuggingEnabled(true);
		}
		WebViewInstrumentation.setsetWebViewClient(mWebView, new AuthorizeWebViewClient());
	}

	private void parseIntent() {
		Intent intent = getIntent();
		Bundle extras = intent != null ? intent.getExtras() : null;
		// Without extras there is nothing to authorize, so the activity finishes, and mResponse
		// and mOAuthInfo stay null.
		if (extras == null) {
			finish();
		} else {
			mResponse = extras.getParcelable("oauth_response");
			mOAuthInfo = (OAuthInfo) extras.getSerializable("oauthinfo");
		}
	}

	/**
	 * Builds the request from mOAuthInfo each time; both onCreate and the retry overlay use it.
	 */
	private void loadWebUrl() {
		refreshWebView();
	}

	private void initString() {
		if (TextUtils.isEmpty(mLoadHeaderStr)) {
			StringBuffer sb = new StringBuffer();
			mLoadHeaderStr = sb.append(NetConfig.getURLDOMAIN()).append("/oauth2/authorize").toString();
		}
	}

	private String oauthHeader() {
		if (TextUtils.isEmpty(mLoadHeaderStr)) {
			StringBuffer sb = new StringBuffer();
			mLoadHeaderStr = sb.append(NetConfig.getURLDOMAIN()).append("/oauth2/authorize").toString();
		}
		return mLoadHeaderStr;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// On a page outside the authorize URL that has history, back goes one page back. On
			// the authorize page, or with no history, back reports error 3010 login_cancel to the
			// caller and finishes.
			if (!isBackCanFinish && mWebView.canGoBack()) {
				mWebView.goBack();
				return false;
			}
			handleOAuthError(new OAuthError("3010", "login_cancel"));
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Instrumented
	class AuthorizeWebViewClient extends WebViewClient {
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Log.d(TAG, "onPageStarted url=" + url);
			super.onPageStarted(view, url, favicon);
		}

		public void onPageFinished(WebView view, String url) {
			Log.d(TAG, "onPageFinished url=" + url);
			// With domain D, any URL starting with D/oauth2/authorize, including its query, counts
			// as the authorize page.
			if(url.startsWith(oauthHeader())){
				isBackCanFinish = true;
			}else{
				isBackCanFinish = false;
			}
			// Runs on every finished page, so a flagged load error brings up the retry overlay and
			// a clean load restores the web view.
			onHideErrorUI();
			super.onPageFinished(view, url);
			WebViewInstrumentation.webViewPageFinished(WebOAuthActivity.class,view);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// the redirect url carries the code or token, so it is not logged
			Log.d(TAG, "shouldOverrideUrlLoading");
			boolean flag = true;
			// Navigations not under the redirect URI get WebView's default handling. Matching ones
			// are consumed (returns true) and never loaded: they are parsed as a token fragment
			// when the response type is token, and as a code query otherwise.
			if (mOAuthInfo == null || !url.startsWith(mOAuthInfo.getRedirectUri())) {
				flag = super.shouldOverrideUrlLoading(view, url);
			} else if (mOAuthInfo.getResponseType().equals("token")) {
				handleImplictOARepsonse(url);
			} else {
				handleCodeOARepsonse(url);
			}
			return flag;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			Log.d(TAG, "onReceivedError failingUrl=" + failingUrl);
			// Only sets the flag; the overlay appears once onPageFinished calls onHideErrorUI.
			isLoadError = true;
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			Log.d(TAG, "onReceivedSslError");
			// Cancelling stops the load on any certificate error instead of proceeding.
			handler.cancel();
		}
	}

	private void handleImplictOARepsonse(String url) {
		String params = null;
		if (!TextUtils.isEmpty(url)) {
			// indexOf returns -1 when there is no '#', so poi becomes 0 and fails the check. A '#'
			// as the last character makes poi equal the length, which also fails. In either case
			// params stays empty and the query branch below runs.
			int poi = url.indexOf("#");
			poi++;
			if (poi > 0 && poi < url.length()) {
				params = url.substring(poi);
			}
		}
		if (!TextUtils.isEmpty(params)) {
			// A fragment without access_token carries the error fields instead.
			if (params.contains("access_token")) {
				try {
					// For example, '...#access_token=t1&expires_in=3600' gives params
					// 'access_token=t1&expires_in=3600' and the map {access_token=t1,
					// expires_in=3600}. Any exception from parsing or from building the token
					// becomes a response_error.
					Map<String, String> responseParams = WebUtil
							.splitResponseParams(params);
					OAuthToken token = new OAuthToken(responseParams);
					handleOAuthToken(token);
				} catch (Exception e) {
					e.printStackTrace();
					handleOAuthError(new OAuthError("response_error", e
							.getMessage()));
				}
			} else {
				// Setting the fragment as an encoded query lets getQueryParameter split and decode
				// it like a query string.
				Uri fragment = new Uri.Builder().encodedQuery(params).build();
				handleOAuthError(new OAuthError(fragment.getQueryParameter("error"),
						fragment.getQueryParameter("error_description"), fragment.getQueryParameter("state")));
			}
		} else {
			// With no fragment, the error fields are read from the query string; absent ones come
			// back null.
			Uri parsedUri = Uri.parse(url);
			String error = parsedUri.getQueryParameter("error");
			String error_description = parsedUri
					.getQueryParameter("error_description");
			String state = parsedUri.getQueryParameter("state");
			OAuthError oAuthError = new OAuthError(error, error_description,
					state);
			handleOAuthError(oAuthError);
		}
	}

	private void handleCodeOARepsonse(String url) {
		Log.d(TAG, "handleCodeResponse");
		Uri uri = Uri.parse(url);
		String code = uri.getQueryParameter("code");
		String state = uri.getQueryParameter("state");

		// For example, 'redirect?code=abc&state=s1' yields a token built from {code=abc,
		// state=s1}. A missing or empty code reports the error, error_description and state
		// parameters instead.
		if (!TextUtils.isEmpty(code)) {
			HashMap<String, String> result = new HashMap<String, String>();
			result.put("code", code);
			result.put("state", state);
			handleOAuthToken(new OAuthToken(result));
		} else {
			String error = uri.getQueryParameter("error");
			String error_description = uri.getQueryParameter("error_description");
			handleOAuthError(new OAuthError(error, error_description, state));
		}
	}

	/**
	 * Reports through the callback when one was passed in and finishes either way;
	 * handleOAuthToken follows the same pattern.
	 */
	private void handleOAuthError(OAuthError error) {
		Log.d(TAG, "error");
		if (mResponse != null) {
			mResponse.onError(error);
		}
		finish();
	}

	private void handleOAuthToken(OAuthToken token) {
		Log.d(TAG, "token");
		if (mResponse != null) {
			mResponse.onSuccess(token);
		}
		finish();
	}

	private void refreshWebView() {
		String url = WebUtil.getWebUrlWithOAuhtInfo(mOAuthInfo);
		Log.d(TAG, "url=" + url);
		mWebView.loadUrl(url);
	}

	/**
	 * Shows the retry overlay and hides the web view when a load error is pending, clearing the
	 * flag; otherwise it does the reverse.
	 */
	protected void onHideErrorUI() {
		if (isLoadError) {
			if (mRefreshRL != null) {
				mRefreshRL.setVisibility(View.VISIBLE);
			}
			if (mWebView != null) {
				mWebView.setVisibility(View.INVISIBLE);
			}
			isLoadError = false;
		} else {
			if (mWebView != null) {
				mWebView.setVisibility(View.VISIBLE);
			}
			if (mRefreshRL != null) {
				mRefreshRL.setVisibility(View.INVISIBLE);
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Cookies are cleared through CookiesUtils before the references are dropped;
		// handleOAuthError, handleOAuthToken and onHideErrorUI check these fields for null.
		CookiesUtils.clearCookies(this);
		mWebView = null;
		mOAuthInfo = null;
		mResponse = null;
		super.onDestroy();
	}

	@Override
	public void finish() {
		super.finish();
		ActivityInfo.finishActivity(this.getClass().getName());
	}

	@Override
	public void onPause() {
		ActivityInfo.pauseActivity(this.getClass().getName());
		super.onPause();
	}

	@Override
	public void onResume() {
		ActivityInfo.resumeActivity(this.getClass().getName(), this.getClass().getName());
		super.onResume();
		ActivityInfo.endResumeTrace(this.getClass().getName());
	}

	@Override
	public void onStart() {
		ActivityInfo.onStartTrace(this.getClass().getSimpleName());
		super.onStart();
		ActivityInfo.endStartTrace(this.getClass().getSimpleName());
	}

	@Override
	public void onStop() {
		super.onStop();
		ActivityInfo.stopActivity();
	}
}
