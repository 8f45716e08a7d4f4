package cn.dradaria.neoshare.yachang;

import android.text.TextUtils;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.core.NetworkException;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.request5.UserTokenRequest;

/**
 * Logs the signed-in user in to the third-party mall: the app's server exchanges the user for a
 * mall token, which is kept for the mall's pages.
 */
public class ThirdMallManager {

    public interface LoginCallback {
        void onSuccess(String loginData);

        void onFailure();
    }

    /** Whether the mall asks for a login before it opens (switched by the global config). */
    public static boolean enableLoginThirdMall() {
        return ThirdMallUrls.thirdMallLoginEnabled;
    }

    public static void loginThirdMall(final LoginCallback callback) {
        String tokenId = AccountPrefs.getAppTokenId(XApplication.getContext());
        String userId = AccountPrefs.getUserId(XApplication.getContext());
        new UserTokenRequest(tokenId, userId, new ResultCallback<String>() {
            @Override
            public void onSuccess(String token) {
                if (TextUtils.isEmpty(token)) {
                    callback.onFailure();
                    return;
                }
                ThirdMallUrls.userToken = token;
                ThirdMallTokenStore.saveToken(token);
                callback.onSuccess(token);
            }

            @Override
            public void onFail(NetworkException exception) {
                callback.onFailure();
            }
        }).execute();
    }
}
