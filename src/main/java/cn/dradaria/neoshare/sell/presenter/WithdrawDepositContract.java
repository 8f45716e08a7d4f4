/*
 * Declares the two sides of the withdrawal screen. The presenter loads deposit info, binds a
 * third-party account, and submits a withdrawal. The view gets the bound AccessInfo, the raw
 * deposit-info response, and success or error calls.
 */
package cn.dradaria.neoshare.sell.presenter;

import cn.dradaria.neoshare.login.model.AccessInfo;
import cn.dradaria.neoshare.network.core.ApiResponse;
import cn.dradaria.neoshare.presentation.PresenterView;
import cn.dradaria.neoshare.presentation.BaseView;
import cn.dradaria.neoshare.sell.model.WithdrawDepositInfo;

public class WithdrawDepositContract {
    public interface View2 extends BaseView<WithdrawDepositContract.Presenter> {
        void showBindError();

        void onAccountBound(AccessInfo accessInfo);

        void showDepositInfo(ApiResponse<WithdrawDepositInfo> response);

        void onWithdrawSuccess();

        /**
         * message is null when the request itself failed; otherwise it carries the server's
         * non-success reply.
         */
        void onWithdrawError(String message);
    }

    public interface Presenter extends PresenterView {
        void loadDepositInfo(String userId);

        void bindThirdPartyAccount(String type, String userId);

        void withdrawDeposit(String customerOrderId, int accountType, float originMoney);
    }
}
