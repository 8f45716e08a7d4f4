/*
 * Fetches the income summary and pages of bills from the shared SellRepository and routes each
 * result to the income view. A null result is handled like a failed request, so the view gets its
 * error call in both cases. Every request goes into one CancelableRegistry, which lets onUpdate
 * cancel them together; IncomeActivity calls it from onDestroy.
 */
package cn.dradaria.neoshare.sell.presenter;

import cn.dradaria.neoshare.repository.CancelableRegistry;
import cn.dradaria.neoshare.repository.CancelableRequest;
import cn.dradaria.neoshare.repository.DataCallback;
import cn.dradaria.neoshare.repository.SellRepository;
import cn.dradaria.neoshare.sell.model.BillModel;
import cn.dradaria.neoshare.sell.model.IncomeModel;

import java.util.List;

public class IncomePresenter implements IncomeContract.Presenter {
    private IncomeContract.View2 view;
    /**
     * Holds each request this presenter starts, so all of them can be cancelled at once.
     */
    private CancelableRegistry requests;

    public IncomePresenter(IncomeContract.View2 view) {
        this.view = view;
        requests = new CancelableRegistry();
    }

    @Override
    public void onReset() {
    }

    @Override
    public void onUpdate() {
        // Cancels every registered request; onReset has an empty body, so this is the only cleanup
        // step.
        requests.cancelAll();
    }

    @Override
    public void loadIncome() {
        // onSuccess casts the data to IncomeModel, so the repository must deliver that type or
        // null.
        CancelableRequest request = SellRepository.INSTANCE.requestIncome(new DataCallback() {
            @Override
            public void onSuccess(Object data) {
                dispatchIncome((IncomeModel) data);
            }

            @Override
            public void onFailure(Exception e) {
                view.showIncomeError();
            }

            public void dispatchIncome(IncomeModel income) {
                if (income != null) {
                    view.showIncome(income);
                } else {
                    view.showIncomeError();
                }
            }
        });
        requests.register(request);
    }

    @Override
    public void loadBills(int pageSize) {
        // The null cursor is what makes this the first-page request; loadMoreBills passes the last
        // shown bill id in its place. The result replaces the list through showBills.
        CancelableRequest request = SellRepository.INSTANCE.requestBillList(null, pageSize, new DataCallback() {
            @Override
            public void onSuccess(Object data) {
                dispatchBills((List<BillModel>) data);
            }

            @Override
            public void onFailure(Exception e) {
                view.showBillsError();
            }

            public void dispatchBills(List<BillModel> data) {
                if (data != null) {
                    view.showBills(data);
                } else {
                    view.showBillsError();
                }
            }
        });
        requests.register(request);
    }

    @Override
    public void loadMoreBills(String lastBillId, int pageSize) {
        // Results are appended, not swapped in. Both a failed request and a null list go to
        // showMoreError, so the view can mark the footer instead of the whole list.
        CancelableRequest request = SellRepository.INSTANCE.requestBillList(lastBillId, pageSize, new DataCallback() {
            @Override
            public void onSuccess(Object data) {
                dispatchBills((List<BillModel>) data);
            }

            @Override
            public void onFailure(Exception e) {
                view.showMoreError();
            }

            public void dispatchBills(List<BillModel> data) {
                if (data != null) {
                    view.appendBills(data);
                } else {
                    view.showMoreError();
                }
            }
        });
        requests.register(request);
    }
}
