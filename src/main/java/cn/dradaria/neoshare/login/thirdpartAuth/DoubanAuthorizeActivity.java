/*
 * Runs a Douban OAuth2 authorization-code login inside a WebView and returns the resulting token
 * to the calling activity. onCreate builds the authorize URL with a random state value and loads
 * it. The WebViewClient watches each navigation for a redirect that carries a code and the same
 * state, then asks NetworkService to exchange the code. authCallback parses the JSON reply into an
 * OAuthToken and posts it to handler, which sets the activity result and finishes. The rest is
 * simple browser chrome: refresh spinner, history back button, page title and download hand-off.
 */
package cn.dradaria.neoshare.login.thirdpartAuth;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.DownloadListener;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.DebugLog;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.login.model.OAuthToken;
import cn.dradaria.neoshare.service.NetworkService;
import cn.dradaria.neoshare.service.http.RequestCallback;
import cn.dradaria.neoshare.service.http.RequestError;

import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigInteger;
import java.security.SecureRandom;

public class DoubanAuthorizeActivity extends AbstractActivity implements View.OnClickListener{

	private String authorizeUrl = "https://www.douban.com/service/auth2/auth?";
	private String redirectUri = "http://app.photoshare.example/app/5";
	/**
	 * Random anti-forgery value sent in the authorize URL; a redirect is accepted only if its
	 * state parameter equals this, so it stays null until onCreate runs.
	 */
	private String oauthState;
	private NetworkService shareService;
	private WebView webView;
	private ImageView backButton;
	private TextView downloadHint;
	private ImageView refreshButton;
	private ImageView menuButton;
	private ImageView backwordButton;
	private ImageView refreshAnimation;
	private View toolbarLayout;
	private String currentUrl;
	private Animation refreshAnim;
	/**
	 * True until the first page finishes loading, so the download hint is shown at most once, and
	 * only for a download that starts before any page has finished.
	 */
	private boolean showDownloadHint = true;
	private WebViewClient webViewClient;
	
	/**
	 * The client's callbacks touch views and fields assigned in onCreate, so it must not be
	 * attached to a WebView before onCreate has set them.
	 */
	public DoubanAuthorizeActivity() {
		webViewClient = new WebViewClient() {
			
			@Override
			public void onLoadResource(WebView view, String url) {
				DebugLog.log("webauth", "webview:onLoadResource");
				super.onLoadResource(view, url);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				DebugLog.log("webauth", "webview:onPageFinished");
				showDownloadHint = false;
				if (refreshAnim != null) {
					refreshAnimation.clearAnimation();
				}
				refreshAnimation.setVisibility(View.GONE);
				refreshButton.setVisibility(View.VISIBLE);
				updateBackButton();
				super.onPageFinished(view, url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				DebugLog.log("webauth", "webview:onPageStarted->" + url);
				refreshButton.setVisibility(View.GONE);
				refreshAnimation.setVisibility(View.VISIBLE);
				if (refreshAnim != null) {
					refreshAnimation.startAnimation(refreshAnim);
				}
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				DebugLog.log("webauth", "webview:onReceivedError");
				super.onReceivedError(view, errorCode, description, failingUrl);
			}

			@Override
			public void onReceivedHttpAuthRequest(WebView view,
					HttpAuthHandler handler, String host, String realm) {
				DebugLog.log("webauth", "webview:onReceivedHttpAuthRequest");
				super.onReceivedHttpAuthRequest(view, handler, host, realm);
			}

			@Override
			public void onReceivedLoginRequest(WebView view, String realm,
					String account, String args) {
				DebugLog.log("webauth", "webview:onReceivedLoginRequest");
				super.onReceivedLoginRequest(view, realm, account, args);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				DebugLog.log("webauth", "webview:shouldOverrideUrlLoading");
				// Every navigation the WebView hands over is loaded here by view.loadUrl, which is
				// why the method returns true; the only case that returns false is a denied
				// authorization.
				currentUrl = url;
				Uri uri = Uri.parse(url);  
				String accessCode = uri.getQueryParameter("code");
				String error = uri.getQueryParameter("error");
				// The token request is made only when the URL matches the redirect's scheme, host,
				// port and path, has a code and echoes our state; a forged or stale redirect falls
				// through and is simply loaded.
				if (accessCode != null && isRedirectUrl(uri) && oauthState != null
						&& oauthState.equals(uri.getQueryParameter("state"))){
					//get the access token
					XApplication.getContext();
					shareService.requestAccessToken(accessCode, "get_access_token", authCallback);
				}
				// The user refused access on the Douban page, so the activity closes without
				// setting a result.
				if ("access_denied".equals(error)) {
					finish();
					return false;
				}
				else {
					view.loadUrl(url);
				}
				return true;
			}
		};
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);
		initTitleBar();
		currentUrl = authorizeUrl + "client_id=YOUR_DOUBAN_CLIENT_ID";
		currentUrl += "&redirect_uri=" + redirectUri;
		currentUrl += "&response_type=code&scope=shuo_basic_r,shuo_basic_w," + "douban_basic_common";
		// 130 random bits written in base 32 give at most 26 characters, since each digit carries
		// 5 bits.
		oauthState = new BigInteger(130, new SecureRandom()).toString(32);
		currentUrl += "&state=" + oauthState;
		shareService = NetworkService.getInstance();
		
		backButton = (ImageView) findViewById(R.id.webview_top_back);
		webView = (WebView) findViewById(R.id.webview);
		backButton.setOnClickListener(this);
		downloadHint = (TextView) findViewById(R.id.webview_download);
		toolbarLayout = findViewById(R.id.webview_ll);
		refreshButton = (ImageView) findViewById(R.id.webview_refresh);
		refreshAnimation = (ImageView) findViewById(R.id.refresh_repeat);
		refreshAnim = AnimationUtils.loadAnimation(this, R.anim.anim_rotate);
		refreshButton.setOnClickListener(this);
	
		backwordButton = (ImageView) findViewById(R.id.webview_bottom_back);
		backwordButton.setOnClickListener(this);
		updateBackButton();
		
		menuButton = (ImageView) findViewById(R.id.webview_menu);
		menuButton.setOnClickListener(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().supportZoom();
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setDefaultFontSize(15);
		// Screen density picks the default WebView zoom: low maps to CLOSE, high to FAR, and
		// medium or any other density keeps MEDIUM.
		int mDensity = getResources().getDisplayMetrics().densityDpi;
		WebSettings.ZoomDensity zoomDensity = WebSettings.ZoomDensity.MEDIUM;
		switch(mDensity){
	        case DisplayMetrics.DENSITY_LOW:
	        	zoomDensity = WebSettings.ZoomDensity.CLOSE;
	            break;
	        case DisplayMetrics.DENSITY_MEDIUM:
	        	zoomDensity = WebSettings.ZoomDensity.MEDIUM;
	            break;
	        case DisplayMetrics.DENSITY_HIGH:
	        	zoomDensity = WebSettings.ZoomDensity.FAR;
	            break;
		}
		webView.getSettings().setDefaultZoom(zoomDensity);
		webView.getSettings().setUseWideViewPort(true);  
		webView.getSettings().setLoadWithOverviewMode(true); 
		webView.getSettings().setLayoutAlgorithm(
				WebSettings.LayoutAlgorithm.NORMAL);
		// The page is requested before the client, chrome client and download listener are
		// attached.
		webView.loadUrl(currentUrl);
		webView.setWebViewClient(webViewClient);
		webView.setWebChromeClient(chromeClient);
		webView.setDownloadListener(downloadListener);
	}
	
	/**
	 * Receives the result of the code-for-token request from NetworkService; both outcomes are
	 * forwarded to handler as messages rather than handled here.
	 */
	RequestCallback authCallback = new RequestCallback() {
		
		@Override
		public void onProgress(float progress, String bussiness) {
			
		}
		
		@Override
		public void onComplete(String result, String bussiness) {
			DebugLog.log("oauth", "---onComplete date = " + result);
			if (bussiness == "get_access_token") {
				if (result != null) {
					// parseAccessToken returns null on malformed JSON, so msg.obj may be null and
					// handler then takes its cancel path.
					OAuthToken accessToken = parseAccessToken(result);
					Message msg = handler.obtainMessage();
					msg.what = 1;
					msg.obj = accessToken;
					msg.sendToTarget();
				}
			}
		}
		
		@Override
		public void onError(RequestError e, String bussiness) {
			DebugLog.log("oauth", "---onError exception = " + e.getMessage());
			if (bussiness == "get_access_token") {
				Message msg = handler.obtainMessage();
				msg.what = 2;
				msg.sendToTarget();
			}
		}
		
		@Override
		public void onStart(String jobId) {
			
		}
	};
	
	/**
	 * Created during construction, so it runs on the Looper of the thread that built the activity;
	 * what 1 carries a parsed token or null, what 2 signals a failed request.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				if (msg.obj != null) {
					if (msg.obj instanceof OAuthToken) {
						OAuthToken token = (OAuthToken) msg.obj;
						Intent data = new Intent();
						Bundle bundle = new Bundle();
						// The caller reads the token from the result Intent under the key
						// "db_access" with RESULT_OK.
						bundle.putSerializable("db_access", token);
						data.putExtras(bundle);
						DoubanAuthorizeActivity.this.setResult(RESULT_OK, data);
						DoubanAuthorizeActivity.this.finish();
                    }
				}
				else {
					DoubanAuthorizeActivity.this.finish();
					Intent data = new Intent();
					data.putExtra("errorCode", "404");
					DoubanAuthorizeActivity.this.setResult(RESULT_CANCELED, data);
				}
				break;
			// The request failed, so the caller gets RESULT_CANCELED with an errorCode extra of
			// "404".
			case 2:
				DoubanAuthorizeActivity.this.finish();
				Intent data = new Intent();
				data.putExtra("errorCode", "404");
				DoubanAuthorizeActivity.this.setResult(RESULT_CANCELED, data);
				break;
			default:
				break;
			}
		}
		
	};
	
	/**
	 * 豆瓣目前返回JSON
	 */
	protected static OAuthToken parseAccessToken(String accessString) {
		// Fields whose keys are absent stay unset, for example
		// {"access_token":"a","expires_in":3600} yields a token with platform douban, access token
		// a and expiry 3600, but no user name or id.
		OAuthToken result = null;
		try {
			result = new OAuthToken();
			result.setPlatform("douban");
			JSONObject json = new JSONObject(accessString);
			if(json.has("access_token")) {
				result.setAccessToken(json.getString("access_token"));
			}
			if(json.has("douban_user_name")) {
				result.setUserName(json.getString("douban_user_name"));
				// The Douban user name fills both the user name and the screen name.
				result.setScreenName(json.getString("douban_user_name"));
			}
			if(json.has("douban_user_id")) {
				result.setUserId(json.getString("douban_user_id"));
			}
			if(json.has("expires_in")) {
				result.setExpiresIn(json.getLong("expires_in"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// Any JSON error, including a field of the wrong type, discards the partly filled
			// token.
			result = null;
		}
		return result;
	}
	
	/**
	 * Mirrors each loaded page's title into the activity's title bar.
	 */
	private WebChromeClient chromeClient = new WebChromeClient(){

		@Override
		public void onReceivedTitle(WebView view, String title) {
			super.onReceivedTitle(view, title);
			setTitleText(title);
		}

	};
	
	/**
	 * A download link is not saved in the WebView; its URL is passed to whatever app handles
	 * ACTION_VIEW for it.
	 */
	private DownloadListener downloadListener = new DownloadListener(){

		@Override
		public void onDownloadStart(String arg0, String arg1, String arg2,
				String arg3, long arg4) {
			DebugLog.log("webauth", "arg0:" + arg0);
			DebugLog.log("webauth", "download:" + currentUrl);
			// The first download before any page finishes swaps the toolbar for a hint; later
			// downloads restore the toolbar.
			if (showDownloadHint) {
				downloadHint.setVisibility(View.VISIBLE);
				downloadHint.setText(R.string.webview_download);
				toolbarLayout.setVisibility(View.GONE);
				showDownloadHint = false;
			} else {
				downloadHint.setVisibility(View.GONE);
				toolbarLayout.setVisibility(View.VISIBLE);
			}
			Intent intent = new Intent();      
	        intent.setAction(Intent.ACTION_VIEW);    
	        Uri content_url = Uri.parse(arg0);   
	        if(content_url != null){
	        	intent.setData(content_url);
	        	try {
	        		startActivity(intent);
	        	} catch (ActivityNotFoundException e) {
	        		e.printStackTrace();
	        	}
	        }
		}
		
	};
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.webview_bottom_back:
			if (webView.canGoBack()) {
				DebugLog.log("webauth", "webview_bottom_back:canGoBack");
				webView.goBack();
			}
			// Refreshes the button's visibility after a history step.
			updateBackButton();
			break;
		case R.id.webview_refresh:
			webView.reload();
			break;
		case R.id.webview_top_back:
			finish();
			break;
		default:
			break;
		}
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key steps back through WebView history while it can; otherwise the default
        // handling applies, which normally closes the activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
        	DebugLog.log("webauth", "onKeyDown");
            webView.goBack();
            updateBackButton();
            return true;
        }else {
        	DebugLog.log("webauth", "onKeyDown 2");
        	return super.onKeyDown(keyCode, event);
        }
    }
	
	/**
	 * The query string is ignored and only scheme, host, port and path are compared; scheme and
	 * host match case-insensitively, and a URL with no explicit port matches only if both report
	 * -1.
	 */
	private boolean isRedirectUrl(Uri uri) {
		Uri redirect = Uri.parse(redirectUri);
		return redirect.getScheme().equalsIgnoreCase(uri.getScheme())
				&& redirect.getHost().equalsIgnoreCase(uri.getHost())
				&& redirect.getPort() == uri.getPort()
				&& redirect.getPath().equals(uri.getPath());
	}
	
	/**
	 * Shows the bottom back button only when the WebView has history to go back to; called from
	 * onCreate before any page loads, so it starts hidden.
	 */
	private void updateBackButton() {
		DebugLog.log("webauth", "setBackwordImageStatus");
		if (!webView.canGoBack()) {
			backwordButton.setVisibility(View.GONE);
		} else {
			backwordButton.setVisibility(View.VISIBLE);
		}
	}
	
}
