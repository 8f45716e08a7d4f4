/*
 * Client for Weibo status endpoints, built on the inherited authorized request sender. A static
 * table maps small integer keys to endpoint addresses once per class load. Each public method
 * builds a WeiboParameters set with a fixed app key and posts it to one entry, passing the
 * caller's listener through for the reply. Publishing and posting with a URL share one builder, so
 * both send the same base status fields.
 */
package cn.dradaria.neoshare.utils;

import android.text.TextUtils;
import android.util.SparseArray;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.net.WeiboParameters;

/**
 * 微博OpenAPI接口
 *
 */
public class WeiboStatusApi extends WeiboAuthRequest {

	/**
	 * SparseArray lookup: key 2 serves publishStatus, 5 serves postStatusWithUrl and 6 serves
	 * uploadPanorama; a key not put here would yield null.
	 */
	private static final SparseArray<String> API_URLS = new SparseArray<String>();

    static {
    	API_URLS.put(0, "https://api.weibo.com/2/statuses/friends_timeline.json");
    	API_URLS.put(1, "https://api.weibo.com/2/statuses/mentions.json");
    	API_URLS.put(3, "https://api.weibo.com/2/statuses/repost.json");
    	API_URLS.put(2, "https://api.weibo.com/2/statuses/update.json");
    	API_URLS.put(4, "https://api.weibo.com/2/statuses/upload.json");
    	API_URLS.put(5, "https://api.weibo.com/2/statuses/upload_url_text.json");
    	API_URLS.put(6, "https://multimedia.api.weibo.com/2/multimedia/open_init.json");
    }
    
    public WeiboStatusApi(Oauth2AccessToken accessToken) {
		super(accessToken);
	}

    public void publishStatus(String status, String latitude, String longitude,
            RequestListener listener) {
    	WeiboParameters params = buildStatusParams(status, latitude, longitude);
    	sendRequest(API_URLS.get(2), params, "POST", listener);
    }

    public void postStatusWithUrl(String status, String url, String picId,
            String latitude, String longitude, RequestListener listener) {
    	WeiboParameters params = buildStatusParams(status, latitude, longitude);
    	// Adds url and pic_id on top of the base status fields.
    	params.put("url", url);
    	params.put("pic_id", picId);
        sendRequest(API_URLS.get(5), params, "POST", listener);
    }
    
	public void uploadPanorama(String name, String length, String check, String statusText, 
			int statusVisible, RequestListener listener) {
		WeiboParameters params = buildPanoramaParams(name, length, check, statusText, statusVisible);
		sendRequest(API_URLS.get(6), params, "POST", listener);
	}
	
    /**
     * type and client are fixed values, and status_visible is sent as an integer.
     */
    private WeiboParameters buildPanoramaParams(String name, String length, String check, String statusText, 
    		int statusVisible) {
    	WeiboParameters params = new WeiboParameters("YOUR_WEIBO_APP_KEY");
        params.put("type", "panorama_image");
        params.put("name", name);
        params.put("length", length);
        params.put("check", check);
        params.put("client", "android");
        params.put("status_text", statusText);
        params.put("status_visible", statusVisible);
        return params;
    }
	
    private WeiboParameters buildStatusParams(String statusText, String latitude,
            String longitude) {
        WeiboParameters params = new WeiboParameters("YOUR_WEIBO_APP_KEY");
        params.put("status", statusText);
        // The coordinates are optional and independent: a null or empty value leaves its key out,
        // so only lat, only long, or neither can be sent.
        if (!TextUtils.isEmpty(longitude)) {
            params.put("long", longitude);
        }
        if (!TextUtils.isEmpty(latitude)) {
            params.put("lat", latitude);
        }
        return params;
    }

}
