package cn.dradaria.neoshare.login;

import cn.dradaria.neoshare.login.model.AccountInfo;

/**
 * Receives the result of LoginManager.fetchUserInfo. onError may get an empty string when no
 * detail is available.
 */
public interface UserInfoCallback {

    /**
     * 获取账号信息结束
     * @param account
     */
    void onAccountInfo(AccountInfo account);

    /**
     * 获取账号信息错误
     * @param error
     */
    void onError(String error);
}
