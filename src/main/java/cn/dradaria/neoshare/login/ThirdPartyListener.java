package cn.dradaria.neoshare.login;

import cn.dradaria.neoshare.login.model.AccessInfo;
import cn.dradaria.neoshare.login.model.AccountInfo;

/**
 * onStart, onCancel and onAccessInfo come from the platform Handler, and onAccountInfo from the
 * server login. Error codes are strings, with "404" used as a generic failure.
 */
public interface ThirdPartyListener {

    /**
     * 未开始登录。
     */
    void onStart();

    /**
     * 用户取消第三方登录
     */
    void onCancel();

    /**
     * 获取用户accessToken信息
     * 
     * @param accessInfo
     */
    void onAccessInfo(AccessInfo accessInfo);

    /**
     * 获取账号信息结束
     * @param account
     */
    void onAccountInfo(AccountInfo account);

    /**
     * 登录错误
     * @param errorCode
     */
    void onError(String errorCode);
}
