/*
 * Loads pages of withdrawal records and the customer service account and passes the results to the
 * record view. Record pages come from a SocialRepository owned by this presenter. The service
 * account comes from the shared MessageRepository, keyed by the app token id. Both requests go
 * into one CancelableRegistry that onUpdate cancels together.
 */
package cn.dradaria.neoshare.sell.presenter;

import android.content.Context;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.core.ApiResponse;
import cn.dradaria.neoshare.repository.CancelableRegistry;
import cn.dradaria.neoshare.repository.CancelableRequest;
import cn.dradaria.neoshare.repository.DataCallback;
import cn.dradaria.neoshare.repository.MessageRepository;
import cn.dradaria.neoshare.repository.SocialRepository;
import cn.dradaria.neoshare.sell.model.WithdrawDepositRecord;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.view.ToastUtil;

import java.util.List;

public class WithdrawRecordPresenter implements WithdrawRecordContract.Presenter {
    private static final String TAG = WithdrawRecordPresenter.class.getSimpleName();
    private WithdrawRecordContract.View2 view;
    private Context context;
    private CancelableRegistry requests;
    private SocialRepository withdrawRepository;

    public WithdrawRecordPresenter(WithdrawRecordContract.View2 view, Context context) {
        this.view = view;
        this.context = context;
        this.requests = new CancelableRegistry();
        this.withdrawRepository = new SocialRepository();
    }

    @Override
    public void loadWithdrawRecords(String userId, String lastWithdrawId, final boolean refresh) {
        CancelableRequest request = withdrawRepository.fetchSellItems(userId, lastWithdrawId, new DataCallback() {
            @Override
            public void onSuccess(Object data) {
                onWithdrawRecords((ApiResponse) data);
            }

            @Override
            public void onFailure(Exception e) {
                view.showRecordsError();
            }

            public void onWithdrawRecords(ApiResponse<List<WithdrawDepositRecord>> netResponse) {
                // Only code 1 counts as success. A null response or any other code shows the same
                // error as a failed request, e.g. code 0 calls showRecordsError.
                if (netResponse == null) {
                    NeoLog.error(TAG, "withdrawDepositRecordNetResponse is null");
                    view.showRecordsError();
                } else if (netResponse.getCode() == 1) {
                    view.showWithdrawRecords(netResponse, refresh);
                } else {
                    view.showRecordsError();
                }
            }
        });
        requests.register(request);
    }

    @Override
    public void loadCustomerService() {
        // The token id is read from AccountPrefs with the application context from XApplication,
        // not with the context field.
        CancelableRequest request = MessageRepository.INSTANCE.requestCustomerServiceAccount(
                AccountPrefs.getAppTokenId(XApplication.getContext()),
                new DataCallback() {
                    @Override
                    public void onSuccess(Object data) {
                        onCustomerService((User) data);
                    }

                    // A failed request shows a network-error toast directly instead of calling the
                    // view.
                    @Override
                    public void onFailure(Exception e) {
                        NeoLog.debug(TAG, "onError");
                        ToastUtil.showToast(R.string.detail_network_error);
                    }

                    // The user goes to the view first and is then passed to
                    // withdrawRepository.deleteUser.
                    public void onCustomerService(User user) {
                        NeoLog.debug(TAG, "user: " + user);
                        view.showCustomerService(user);
                        withdrawRepository.deleteUser(user);
                    }
                });
        requests.register(request);
    }

    @Override
    public void onReset() {
    }

    @Override
    public void onUpdate() {
        // Cancels every registered record and customer service request.
        requests.cancelAll();
    }
}
