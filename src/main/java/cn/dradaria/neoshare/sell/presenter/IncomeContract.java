/*
 * Declares the two sides of the income screen. The presenter loads the income summary, a first
 * page of bills, and further pages. The view receives each result or a matching error call.
 */
package cn.dradaria.neoshare.sell.presenter;

import cn.dradaria.neoshare.presentation.PresenterView;
import cn.dradaria.neoshare.presentation.BaseView;
import cn.dradaria.neoshare.sell.model.BillModel;
import cn.dradaria.neoshare.sell.model.IncomeModel;

import java.util.List;

public class IncomeContract {
    public interface View2 extends BaseView<IncomeContract.Presenter> {
        void showIncomeError();

        void showIncome(IncomeModel incomeModel);

        void showBills(List<BillModel> billModels);

        void showBillsError();

        void appendBills(List<BillModel> billModels);

        void showMoreError();
    }

    public interface Presenter extends PresenterView {
        void loadIncome();

        void loadBills(int pageSize);

        /**
         * lastBillId marks where the next page starts, and pageSize is how many bills to ask for.
         */
        void loadMoreBills(String lastBillId, int pageSize);
    }
}
