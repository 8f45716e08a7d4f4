package cn.dradaria.neoshare.profile;

import cn.dradaria.neoshare.profile.view.ProfileInfoFragmentActivity;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.AppLog;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.credit.view.CreditActivity;
import cn.dradaria.neoshare.credit.view.RecommendActivity;
import cn.dradaria.neoshare.discovery.label.NeoLabelListActivity;
import cn.dradaria.neoshare.contest.ContestListActivity;
import cn.dradaria.neoshare.feed.view.WebviewActivity;
import cn.dradaria.neoshare.friend.AddFriendsActivity;
import cn.dradaria.neoshare.login.LoginHelper;
import cn.dradaria.neoshare.share.ImageSelectionActivity;
import cn.dradaria.neoshare.stats.Statistics;
import cn.dradaria.neoshare.utils.EventCenter;

import com.tencent.smtt.export.external.interfaces.HttpAuthHandler;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.util.HashMap;
import java.util.Map;

public class MedalInfoWebViewActivity extends AbstractActivity implements MedalInfoListener {

	private WebView webView;
	private String url;
	private DarenInfo medalInfo;
	private Intent intent;
	/**
	 * Bridge object that page script calls. Its integer codes are the contract with the page:
	 * codes 8 to 11 and any other unlisted value fall through to the default branch and do
	 * nothing.
	 */
	private class JsOperation {
        private static final int NEW_FEED = 0;
		private static final int BEAUTY_FEED = 1;
		private static final int SEND_FEED = 2;
		private static final int CONTEST = 3;
		private static final int ADD_TAG = 4;
		private static final int GO_SETTING = 5;
		private static final int BIND_PHONE = 6;
		private static final int FOLLOW = 7;
		private static final int BIND_EMAIL = 12;
		
		/**
		 * Maps a page-supplied code to a native screen. For example, a page call to
		 * startActivity(4) opens NeoLabelListActivity with neo_label_type "hot_tag" and records
		 * onAddTag. Only codes 0 to 4 record a statistics event. Codes 6 and 12 both open
		 * AccountBindActivity with no extras.
		 */
		@JavascriptInterface
		public void startActivity(int profileType) {
			AppLog.info("MedalInfoWebViewActivity", "startActivity:" + profileType);
			switch (profileType) {
			case NEW_FEED:// 最新推荐达人
				RecommendActivity.start(getContext(), 0);
				Statistics.eventTracker.onNewFeed();
				break;
			case BEAUTY_FEED:// 最美图片投稿手
				RecommendActivity.start(getContext(), 1);
				Statistics.eventTracker.onBeautyFeed();
				break;
			case SEND_FEED: {// 发一条图文
				Intent intent = new Intent(MedalInfoWebViewActivity.this, ImageSelectionActivity.class);
				MedalInfoWebViewActivity.this.startActivity(intent);
				Statistics.eventTracker.onSendFeed();
				break;
			}
			case CONTEST: {
				Intent intent = new Intent(MedalInfoWebViewActivity.this, ContestListActivity.class);
				MedalInfoWebViewActivity.this.startActivity(intent);
				Statistics.eventTracker.onContest();
				break;
			}
			case ADD_TAG: {// 加个标签
				Intent intent = new Intent(MedalInfoWebViewActivity.this, NeoLabelListActivity.class);
				intent.putExtra("neo_label_type", "hot_tag");
				MedalInfoWebViewActivity.this.startActivity(intent);
				Statistics.eventTracker.onAddTag();
				break;
			}
			case GO_SETTING: {// 完善信息
				Intent intent = new Intent(MedalInfoWebViewActivity.this, ProfileSettingActivity.class);
				MedalInfoWebViewActivity.this.startActivity(intent);
			}
			break;
			case BIND_PHONE: {
				Intent intent = new Intent(MedalInfoWebViewActivity.this, AccountBindActivity.class);
				MedalInfoWebViewActivity.this.startActivity(intent);
				
			}
			break;
			case FOLLOW: {
				Intent intent = new Intent(MedalInfoWebViewActivity.this, AddFriendsActivity.class);
				MedalInfoWebViewActivity.this.startActivity(intent);
				
			}
			break;
			case BIND_EMAIL: {
				Intent intent = new Intent(MedalInfoWebViewActivity.this, AccountBindActivity.class);
				MedalInfoWebViewActivity.this.startActivity(intent);
				
			}
			break;
			default:
				break;
			}
		
		}

	}
	/**
	 * Replaces the my_grade title set in onCreate with the title the loaded page declares.
	 */
	private WebChromeClient chromeClient = new WebChromeClient() {
        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            setTitleText(title);
        }
    };
	/**
	 * Every override except shouldOverrideUrlLoading only logs and then defers to the default
	 * behaviour.
	 */
	private WebViewClient webViewClient = new WebViewClient() {

		public void onLoadResource(WebView view, String url) {
			AppLog.d("MedalInfoWebViewActivity", "webview:onLoadResource");
			super.onLoadResource(view, url);
		}

		public void onPageFinished(WebView view, String url) {
			AppLog.d("MedalInfoWebViewActivity", "webview:onPageFinished");
			super.onPageFinished(view, url);
		}

		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			AppLog.d("MedalInfoWebViewActivity", "webview:onPageStarted->" + url);
			super.onPageStarted(view, url, favicon);
		}

		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			AppLog.d("MedalInfoWebViewActivity", "webview:onReceivedError");
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
			AppLog.d("MedalInfoWebViewActivity", "webview:onReceivedHttpAuthRequest");
			super.onReceivedHttpAuthRequest(view, handler, host, realm);
		}

		public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {
			AppLog.d("MedalInfoWebViewActivity", "webview:onReceivedLoginRequest");
			super.onReceivedLoginRequest(view, realm, account, args);
		}

		// Every branch returns true, so the WebView never follows a link by itself. Ordinary
		// addresses are loaded explicitly in the last branch, and the special schemes are either
		// consumed or handed to native screens.
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			AppLog.d("MedalInfoWebViewActivity", "webview:shouldOverrideUrlLoading  url = " + url);
			if (url == null) {
				// 空地址不处理
			} else if (url.startsWith("neoshare://")) {
				// neoshare 协议不处理
			} else if(url.startsWith("native://native/userCredit/userIndex")) {//个人主页url：跳转到个人主页     
                AppLog.print("ct-->PERSONAL_HOMEPAGE_START = "+url);
                String upUrl = url;
              //跳转至指定用户
                Map<String,String> params = new HashMap<String,String>();
                String[] strArray =upUrl.split("[?]", 2);
                AppLog.print("ct-->debug getParams  strArray.length = "+strArray.length);
                if(strArray.length == 2) {
                    String pamStr = strArray[1];
                    String[] keyValues = pamStr.split("&");
                    for(String keyvalue : keyValues){
                        String[] keyvalueS = keyvalue.split("=");
                        AppLog.print("ct-->debug getParams  keyValue = "+keyvalueS[0]);
                        if (keyvalueS.length > 1 && !TextUtils.isEmpty(keyvalueS[1])) {
                            params.put(keyvalueS[0], keyvalueS[1]);
                        }
                    }
                }
                // A profile link without a non-empty userid is swallowed silently, and no screen
                // opens.
                if (!params.containsKey("userid")) {
                    return true;
                }
                String value = (String) params.get("userid");
                if(TextUtils.isEmpty(value)){
                    return true;
                }
                // Identity type 0 tells ProfileInfoFragmentActivity that the value is a user id.
                Intent intent = new Intent();
                intent.putExtra("profile_identity_type", 0);
                intent.putExtra("profile_identity_value", value);
                intent.setClass(getApplicationContext(), ProfileInfoFragmentActivity.class);
                startActivity(intent);
            }else if (url.startsWith("native://native/mall/enterMall")){
                AppLog.print("ct-->CALL_USER_MALL = "+url);
                Statistics.eventTracker.onEnterMall();
                Intent intent = new Intent();
                intent.setClass(getApplicationContext(), CreditActivity.class);
                startActivity(intent);
            }else{
				// Records the new address in the url field before loading it, so the field tracks
				// the page the user navigated to.
				MedalInfoWebViewActivity.this.url = url;
				view.loadUrl(url);
			}
			return true;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.medalinfo_layout);
		showBackView();
		setTitleText(R.string.my_grade);
		intent = getIntent();
		AppLog.log("webview", "action=" + intent.getAction());
		url = intent.getStringExtra("url");
		if (!url.startsWith("http://") && !url.startsWith("https://")) {
			url = "http://" + url;
		}
		webView = (WebView) findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDefaultFontSize(15);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		// "WebViewFunc" is the global name page script uses to reach JsOperation.
		webView.addJavascriptInterface(new JsOperation(), "WebViewFunc");
		AppLog.d("MedalInfoWebViewActivity","loadurl:"+this.url);
		webView.loadUrl(url);
		webView.setWebViewClient(webViewClient);
		webView.setWebChromeClient(chromeClient);
		
		final IntentFilter profileSuccessFilter = new IntentFilter();
		profileSuccessFilter.addAction("cn.dradaria.neoshare.onProfileSettingSuccess");
		
		// Both this activity and the LoginHelper instance receive EventCenter events for as long
		// as this screen exists.
		EventCenter.getInstance().register(this);
		EventCenter.getInstance().register(LoginHelper.getInstance(this));
	}
	

	@Override
	protected void onDestroy() {
		// Clears the decor view so the WebView is detached from the window before destroy() runs.
		// Nulling the field afterwards drops the activity's reference to the destroyed view.
		ViewGroup parent = (ViewGroup) this.getWindow().getDecorView();
		parent.removeAllViews();
		if (webView != null) {
			webView.destroy();
			webView = null;
		}
		EventCenter.getInstance().unregister(this);
		super.onDestroy();
	}

	@Override
	protected void onNextClick() {
		super.onNextClick();
		if (medalInfo != null && !TextUtils.isEmpty(medalInfo.getUrl())) {
			Statistics.eventTracker.onGradeDesc();
			Intent intent = new Intent(this, WebviewActivity.class);
			intent.putExtra("url", medalInfo.getUrl());
			startActivity(intent);
		}
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onBackPressed() {
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			super.onBackPressed();
		}
	}
	 @Override
	    protected void onBackClick() {
	        finish();
	    }

	@Override
	public final void onSuccess(DarenInfo medalInfo) {
		AppLog.info("MedalInfoWebViewActivity", "onSuccess");
		this.medalInfo = medalInfo;
		if (this.medalInfo != null) {
			showNext3View(R.string.grade_desc);
		}
	}

	@Override
	public final void onError() {
		AppLog.info("MedalInfoWebViewActivity", "onError");
	}
	

	
	
}
