/*
 * Runs Douban's OAuth2 authorization-code sign-in inside a WebView. onCreate builds the authorize
 * address with a random state value, and initView loads it. The WebViewClient watches each
 * navigation; when the browser is sent to the app's redirect address, it checks the state, takes
 * the code and hands it to requestAccessToken. The token response comes back through
 * requestCallback, parseAccessInfo turns it into an AccessInfo, and LoginService.thirdLogin
 * finishes the sign-in. The remaining methods drive the toolbar: spinner, reload, history back and
 * close.
 */
package cn.dradaria.neoshare.login.rebuild;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings.LayoutAlgorithm;
import android.webkit.WebSettings.ZoomDensity;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.Logger;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.service.RequestManager;
import cn.dradaria.neoshare.service.http.HttpCallback;

import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigInteger;
import java.security.SecureRandom;

public class DoubanAuthorizeActivity extends AbstractActivity implements OnClickListener {

	String authUrl;
	boolean authorizeEnabled = true;
	private String authorizeBaseUrl = "https://www.douban.com/service/auth2/auth?";
	/**
	 * Made once per activity instance: 130 random bits written in base 32, so at most 26
	 * characters. The redirect must echo this exact value back, which ties the returned code to
	 * the request this page started.
	 */
	private final String oauthState = new BigInteger(130, new SecureRandom()).toString(32);
	private ImageView mBack;
    private WebView mWebView;
	private ImageView refreshButton;
    private ImageView refreshRepeatView;
	private ImageView bottomBackButton;
	private ImageView menuButton;
	private RequestManager mRequestManager;
	private Animation mAnimation;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);
		showBackView();
		// The redirect target, scopes and state are fixed in the query. The same redirect prefix
		// is matched in shouldOverrideUrlLoading and onPageFinished, so all three must change
		// together.
		authUrl = authorizeBaseUrl + "client_id=YOUR_DOUBAN_CLIENT_ID&redirect_uri=http://app.example/app/5&response_type=code&scope=shuo_basic_r,shuo_basic_w,douban_basic_common&state=" + oauthState;
		mRequestManager = RequestManager.INSTANCE;
		initView();
	}
	private WebViewClient webViewClient = new WebViewClient(){
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Logger.debug("authlog","shouldOverrideUrlLoading:"+"http://app.example/app/5");
			// the redirect carries the authorization code to exchange for a token
			if(url.startsWith("http://app.example/app/5")){
				// Returning true below keeps the WebView from loading the redirect address itself,
				// and the page stays hidden while the code is exchanged for a token.
				view.setVisibility(View.GONE);
				Uri uri = Uri.parse(url);
				// A missing or different state closes the page without asking for a token. If the
				// code parameter is absent, getQueryParameter gives null, and that null is still
				// sent on.
				if(!oauthState.equals(uri.getQueryParameter("state"))){
					DoubanAuthorizeActivity.this.finish();
					return true;
				}
				String code = uri.getQueryParameter("code");
				requestAccessToken(code);
				showRefreshing();
				return true;
			}
			view.loadUrl(url);
			return super.shouldOverrideUrlLoading(view, url);
		};
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Logger.debug("authlog","url onPageStarted:"+url);
    		showRefreshing();
    		super.onPageStarted(view, url, favicon);
		};
		
		// Restores the refresh button, updates the bottom back button from the new history, and
		// closes the page if a load of the redirect address ever completes.
		@Override
		    public void onPageFinished(WebView view, String url) {
				hideRefreshing();
				super .onPageFinished(view, url);
				updateBackButtonStatus();
				Logger.debug("authlog","url onPageFinished:"+url);
				if(url!=null && url.startsWith("http://app.example/app/5")){
					DoubanAuthorizeActivity.this.finish();
				}
		    };
	};
		
	/**
	 * Only a successful get_access_token result moves on. Any other result type, or a result for
	 * another request type, closes the activity. A null body, or one that parseAccessInfo rejects,
	 * does nothing and leaves the page as it is.
	 */
	HttpCallback requestCallback = new HttpCallback() {
		@Override
		public void onResult(ResultType resultType, String requestType,
				String requestStr, String data, String errorCode) {
			if(resultType == ResultType.SUCCESS && "get_access_token".equals(requestType)){
				if(data !=null){
        			AccessInfo accessInfo = parseAccessInfo(data);
        			if(accessInfo!=null){
        				LoginService mLoginService = LoginService.getInstance(XApplication.getContext());
        				mLoginService.thirdLogin(accessInfo, mHandler);
        			}
     			}
			}else{
				DoubanAuthorizeActivity.this.finish();
			}
		}
	};
	
	/**
	 * init public view and listener
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void initView() {
		 mBack = (ImageView) findViewById(R.id.webview_top_back);
	     mWebView = (WebView) findViewById(R.id.webview);
	     mBack.setOnClickListener(this);
         downloadText = (TextView)findViewById(R.id.webview_download);
         webviewLayout = (View)findViewById(R.id.webview_ll);
	     refreshButton = (ImageView) findViewById(R.id.webview_refresh);
	     refreshRepeatView = (ImageView)findViewById(R.id.refresh_repeat);
		 mAnimation = AnimationUtils.loadAnimation(this,R.anim.anim_rotate);
	     refreshButton.setOnClickListener(this);
	     bottomBackButton = (ImageView)findViewById(R.id.webview_bottom_back); 
	     bottomBackButton.setOnClickListener(this);
	     updateBackButtonStatus();
	     menuButton = (ImageView)findViewById(R.id.webview_menu);
	     menuButton.setOnClickListener(this);
	     mWebView.getSettings().setJavaScriptEnabled(true);
	     mWebView.getSettings().supportZoom();
	     mWebView.getSettings().setBuiltInZoomControls(true);
	     mWebView.getSettings().setDefaultFontSize(15);
	     ZoomDensity zoomDensity = getZoomDensity();
	     mWebView.getSettings().setDefaultZoom(zoomDensity);
	     mWebView.getSettings().setUseWideViewPort(true);
	     mWebView.getSettings().setLoadWithOverviewMode(true);
	     mWebView.getSettings().setLayoutAlgorithm(LayoutAlgorithm.NORMAL);
	     mWebView.loadUrl(authUrl);
	     mWebView.setWebViewClient(webViewClient);
	     mWebView.setWebChromeClient(webChromeClient);
	     mWebView.setDownloadListener(mDownloadListener);
	}
    
     /**
      * The request type string must match the one requestCallback checks, or the result closes the
      * activity instead of logging in.
      */
     final void requestAccessToken(String code){
        
     	  mRequestManager.getDoubanAccessToken(XApplication.getContext(),
     		  code,"get_access_token",requestCallback);
           
     }
     
     /**
      * Builds an AccessInfo tagged douban from the token response. Each field is set only if its
      * key is present, so missing keys leave nulls and a zero expiry; douban_user_name fills both
      * nickname and username. Text that isn't a JSON object, or a value that can't be read as the
      * needed type, raises JSONException and the result is null. Example:
      * {"access_token":"t","expires_in":3600} gives token t, expiry 3600, and no names or openid.
      */
     protected AccessInfo parseAccessInfo(String jsonStr){
    	 AccessInfo accessInfo = null;
  	    try {
  	    	accessInfo =  new AccessInfo();
  	    	accessInfo.setType("douban");
  			JSONObject jsonObject = new JSONObject(jsonStr);
  			if(jsonObject.has("access_token")){
  				String accessToken = jsonObject.getString("access_token");
  				accessInfo.setAccessToken(accessToken);
  			}
  			if(jsonObject.has("douban_user_name")){
  				String nickname = jsonObject.getString("douban_user_name");
  				accessInfo.setNickname(nickname);
  				accessInfo.setUsername(nickname);
  			}
  			if(jsonObject.has("douban_user_id")){
  				String openid = jsonObject.getString("douban_user_id");
  				accessInfo.setOpenid(openid);
  			}
  			if(jsonObject.has("expires_in")){
  				long expireIn = jsonObject.getLong("expires_in");
  				accessInfo.setExpireIn(expireIn);
  			}
  		} catch (JSONException e) {
  			e.printStackTrace();
  			accessInfo = null;
  		}
  	    return accessInfo;
     }
     
    /**
     * Swaps the refresh button for a rotating icon; hideRefreshing reverses this. Both skip the
     * animation calls when mAnimation is null.
     */
    final void showRefreshing(){
            refreshButton.setVisibility(View.GONE);
            refreshRepeatView.setVisibility(View.VISIBLE);
            if(mAnimation!=null)
            	refreshRepeatView.startAnimation(mAnimation);
    }

    final void hideRefreshing(){
    	if(mAnimation!=null)
    		refreshRepeatView.clearAnimation();
        refreshRepeatView.setVisibility(View.GONE);
        refreshButton.setVisibility(View.VISIBLE);
    }

    /**
     * Maps the screen's densityDpi to a WebView default zoom: low to CLOSE, medium to MEDIUM, high
     * to FAR. Any other density keeps MEDIUM, so a 320 dpi screen, which matches none of the three
     * cases, gets MEDIUM.
     */
    private ZoomDensity getZoomDensity() {
        int density    = getResources().getDisplayMetrics().densityDpi;
        ZoomDensity zoomDensity = ZoomDensity.MEDIUM;
        switch (density) {
            case DisplayMetrics.DENSITY_LOW:
                zoomDensity = ZoomDensity.CLOSE;
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                zoomDensity = ZoomDensity.MEDIUM;
                break;
            case DisplayMetrics.DENSITY_HIGH:
                zoomDensity = ZoomDensity.FAR;
                break;
        }
        return zoomDensity;
    }
    
    /**
     * Given to LoginService.thirdLogin to report on the sign-in. Code 0 is logged as success and
     * codes 1 to 5 only write a log line; none of them closes the page or shows anything.
     */
    Handler mHandler = new Handler() {
 		@Override
 		public void handleMessage(Message msg) {
 			switch (msg.what) {
 			case 0:
 				Logger.debug("authlog","login success");
 				break;
 			case 1:
 				Logger.debug("authlog","handler mes 2");
 				break;
 			case 2:
 				Logger.debug("authlog","handler mes 2");
 				break;
 			case 3:
 				Logger.debug("authlog","handler mes 2");
 				break;
 			case 4:
 				Logger.debug("authlog","handler mes 2");
 				break;
 			case 5:
 				Logger.debug("authlog","handler mes 2");
 				break;
 			}
 		}
 	};
    
	private WebChromeClient webChromeClient = new WebChromeClient() {
	};
	
	 TextView downloadText;
	 View webviewLayout;
	 /**
	  * When the page starts a download, it waits 500 ms on the main thread, then hides the web
	  * layout and shows a downloading notice. This listener itself fetches nothing.
	  */
	 private DownloadListener mDownloadListener = new DownloadListener() {
	        @Override
	        public void onDownloadStart(String url, String userAgent,String contentDisposition, final String mimeType,final long contentLength) {
	            Logger.debug("authlog", "download:"+url);
	            XApplication.getMainThreadHandler().postDelayed(new Runnable(){
					@Override
					public void run() {
						webviewLayout.setVisibility(View.GONE);
						downloadText.setVisibility(View.VISIBLE);
						downloadText.setText("正在下载中...");
					}
	            },500);
	        }
	    };
	    
	/**
	 * Bottom back steps back in page history and updates its own visibility, refresh reloads the
	 * current page, and top back closes the activity.
	 */
	@Override
	public void onClick(View v) {
				int id = v.getId();
		        switch (id) {
		            case R.id.webview_bottom_back:{
		            	if (mWebView.canGoBack()) {
		                    Logger.debug("authlog","webview_bottom_back:canGoBack");
		                    mWebView.goBack();
		                }
		                updateBackButtonStatus();//goback
		            }
		            break;
		            case R.id.webview_refresh://refresh button
		                mWebView.reload();
		                break;
		            case R.id.webview_top_back://topbar back button
		            	finish();
		                break;
		            default:
		                break;
		        }
		}
		
		/**
		 * The hardware back key first walks back through the page history. Only when no history is
		 * left does the default handling run.
		 */
		@Override
	    public boolean onKeyDown(int keyCode, KeyEvent event) {
	        if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
	        	Logger.debug("authlog", "onKeyDown");
	            mWebView.goBack();
	            updateBackButtonStatus();
	            return true;
	        }
	        Logger.debug("authlog","onKeyDown 2");
	        return super.onKeyDown(keyCode, event);
	    }
		
		
	   /**
	    * The bottom back button is visible only while the WebView has history to go back to.
	    */
	   final  void updateBackButtonStatus() {
	        Logger.debug("authlog", "setBackwordImageStatus");
	        if (!mWebView.canGoBack()) {
	        	bottomBackButton.setVisibility(View.GONE);
	        } else {
	        	bottomBackButton.setVisibility(View.VISIBLE);
	        }
	    }
}
