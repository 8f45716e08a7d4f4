/*
 * Drives the withdrawal screen. It logs the user in through a third-party platform, binds the
 * returned account for withdrawals, loads deposit info and submits withdrawals, all through one
 * SocialRepository instance. Binding is a two-step chain: loginThirdParty reports an AccessInfo,
 * and only then is the bind request sent. Each repository request goes into a CancelableRegistry
 * that onUpdate cancels as a whole.
 */
package cn.dradaria.neoshare.sell.presenter;

import android.app.Activity;

import cn.dradaria.neoshare.login.LoginManager;
import cn.dradaria.neoshare.login.ThirdPartyListener;
import cn.dradaria.neoshare.login.model.AccessInfo;
import cn.dradaria.neoshare.login.model.AccountInfo;
import cn.dradaria.neoshare.network.core.ApiResponse;
import cn.dradaria.neoshare.repository.CancelableRegistry;
import cn.dradaria.neoshare.repository.CancelableRequest;
import cn.dradaria.neoshare.repository.DataCallback;
import cn.dradaria.neoshare.repository.SocialRepository;
import cn.dradaria.neoshare.sell.model.WithdrawDepositInfo;
import cn.dradaria.neoshare.utils.NeoLog;

public class WithdrawDepositPresenter implements WithdrawDepositContract.Presenter {
    public static final String TAG = WithdrawDepositPresenter.class.getSimpleName();
    /**
     * LoginManager needs this activity to start the third-party login.
     */
    private Activity activity;
    private WithdrawDepositContract.View2 view;
    private CancelableRegistry requests;
    private SocialRepository withdrawRepository;

    public WithdrawDepositPresenter(Activity activity, WithdrawDepositContract.View2 view) {
        this.activity = activity;
        this.view = view;
        this.requests = new CancelableRegistry();
        this.withdrawRepository = new SocialRepository();
    }

    @Override
    public void bindThirdPartyAccount(final String platformType, final String userId) {
        LoginManager.getInstance().loginThirdParty(activity, platformType, new ThirdPartyListener() {
            @Override
            public void onAccountInfo(AccountInfo accountInfo) {

            }

            @Override
            public void onError(String message) {
                NeoLog.debug(TAG, "loginError");
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onStart() {
                NeoLog.debug(TAG, "authorizeSuccess");
            }

            @Override
            public void onAccessInfo(AccessInfo accessInfo) {
                NeoLog.debug(TAG, "onThirdAccessInfoSuccess");
                // Without an AccessInfo there is nothing to bind, so the chain stops with only a
                // log line and no view call.
                if (accessInfo == null) {
                    NeoLog.error(TAG, "accessInfo is null");
                    return;
                }
                // only WeChat accounts are bound as withdrawal accounts
                if ("wechat".equals(platformType)) {
                    bindWithdrawAccount(accessInfo, userId, 1);
                }
            }
        });
    }

    /**
     * Sends the given id and type together with the openid, unionid and nickname from accessInfo.
     * accessInfo is final so the callback can pass the same object to onAccountBound.
     */
    private void bindWithdrawAccount(final AccessInfo accessInfo, String openId, int type) {
        NeoLog.debug(TAG, accessInfo.toString());
        CancelableRequest request = withdrawRepository.submitOrder(openId, type, accessInfo.getOpenid(), accessInfo.getUnionid(), accessInfo.getNickname(), new DataCallback() {
            @Override
            public void onSuccess(Object data) {
                onBindResult((String) data);
            }

            @Override
            public void onFailure(Exception e) {
                view.showBindError();
            }

            // A reply other than "1" makes no view call, only a debug log; showBindError is
            // reached only through a failed request.
            public void onBindResult(String data) {
                NeoLog.debug(TAG, "bindWithdrawDepositAccount==" + data);
                // the server answers "1" when binding succeeded
                if ("1".equals(data)) {
                    view.onAccountBound(accessInfo);
                }
            }
        });
        requests.register(request);
    }

    @Override
    public void loadDepositInfo(String userId) {
        // The ApiResponse is handed to the view unchecked, leaving its code and data for the view
        // to inspect. A failed request makes no view call.
        CancelableRequest request = withdrawRepository.fetchSellItem(userId, new DataCallback() {
            @Override
            public void onSuccess(Object data) {
                onDepositInfo((ApiResponse) data);
            }

            @Override
            public void onFailure(Exception e) {

            }

            public void onDepositInfo(ApiResponse<WithdrawDepositInfo> data) {
                view.showDepositInfo(data);
            }
        });
        requests.register(request);
    }

    @Override
    public void withdrawDeposit(String customerOrderId, int bankId, float originMoney) {
        // Sends the order id, bankId and amount. The reply "1" calls onWithdrawSuccess. Any other
        // reply becomes the message for onWithdrawError, and a failed request passes null instead.
        CancelableRequest request = withdrawRepository.submitRating(customerOrderId, bankId, originMoney, new DataCallback() {
            @Override
            public void onSuccess(Object data) {
                onWithdrawResult((String) data);
            }

            @Override
            public void onFailure(Exception e) {
                view.onWithdrawError(null);
            }

            public void onWithdrawResult(String data) {
                NeoLog.debug(TAG, "withDeposit result==" + data);
                if ("1".equals(data)) {
                    view.onWithdrawSuccess();
                } else {
                    view.onWithdrawError(data);
                }
            }
        });
        requests.register(request);
    }

    @Override
    public void onReset() {
    }

    @Override
    public void onUpdate() {
        // Cancels pending bind, info and withdrawal requests. The login started by
        // bindThirdPartyAccount is not registered, so it is not cancelled here.
        requests.cancelAll();
    }
}
