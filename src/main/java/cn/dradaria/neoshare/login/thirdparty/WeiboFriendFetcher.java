/*
 * Calls Weibo REST endpoints with the token held by AbstractOauthLogin. Each method builds
 * parameters with the app key and passes a URL from the shared table to sendRequest, which answers
 * the listener asynchronously.
 */
package cn.dradaria.neoshare.login.thirdparty;

import android.util.SparseArray;

import cn.dradaria.neoshare.LogUtil2;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.net.WeiboParameters;

/**
 * Description: 微博用户信息及关系获取实现类．
 */

public class WeiboFriendFetcher extends AbstractOauthLogin {

    /**
     * Endpoint table keyed 0 to 4 and built once when the class loads; getUserInfo uses key 0 and
     * getUserFriends key 3.
     */
    private static final SparseArray<String> urls;

    static {
        urls = new SparseArray<String>();
        urls.put(0, "https://api.weibo.com/2/users/show.json");
        urls.put(1, "https://api.weibo.com/2/users/domain_show.json");
        urls.put(2, "https://api.weibo.com/2/users/counts.json");
        urls.put(3, "https://api.weibo.com/2/friendships/friends.json");
        urls.put(4, "https://multimedia.api.weibo.com/2/multimedia/open_init.json");
    }

    public WeiboFriendFetcher(Oauth2AccessToken accessToken) {
        super(accessToken);
    }

    public void getUserInfo(long uid, RequestListener listener) {
        WeiboParameters params = new WeiboParameters("YOUR_WEIBO_APP_KEY");
        // The uid goes in as a long here but as a string in getUserFriends.
        params.put("uid", uid);
        sendRequest(urls.get(0), params, "GET", listener);
    }

    public void getUserFriends(String uid, RequestListener listener) {
        LogUtil2.logInfoTag("dev_two", "getUserFriends");
        WeiboParameters params = new WeiboParameters("YOUR_WEIBO_APP_KEY");
        params.put("uid", uid);
        // count is fixed at 200 for every call.
        params.put("count", 200);
        sendRequest(urls.get(3), params, "GET", listener);
    }
}
