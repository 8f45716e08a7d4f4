/*
 * Declares the two sides of the withdrawal record list. The presenter loads a page of records
 * after a given withdraw id and fetches the customer service account. The view gets the records
 * with a refresh flag, an error call, or the service User.
 */
package cn.dradaria.neoshare.sell.presenter;

import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.network.core.ApiResponse;
import cn.dradaria.neoshare.presentation.PresenterView;
import cn.dradaria.neoshare.presentation.BaseView;
import cn.dradaria.neoshare.sell.model.WithdrawDepositRecord;

import java.util.List;

public class WithdrawRecordContract {
    public interface View2 extends BaseView<WithdrawRecordContract.Presenter> {
        void showRecordsError();

        void showCustomerService(User userNet);

        void showWithdrawRecords(ApiResponse<List<WithdrawDepositRecord>> netResponse, boolean refresh);
    }

    public interface Presenter extends PresenterView {
        void loadWithdrawRecords(String userId, String lastWithdrawId, boolean refresh);

        void loadCustomerService();
    }
}
