/*
 * Loads one page of credit records for a year and month through CreditRecordRequest and reports
 * the outcome to the RecordView it was built with. Each loadRecords call cancels the request kept
 * from the previous call before it starts a new one. Every callback checks that the view is still
 * attached before touching it.
 */
package cn.dradaria.neoshare.credit.presenter;

import cn.dradaria.neoshare.credit.model.CreditRecord;
import cn.dradaria.neoshare.network.credit.CreditRecordRequest;
import cn.dradaria.neoshare.network.core.ApiRequest;
import cn.dradaria.neoshare.network.core.ApiResponse;
import cn.dradaria.neoshare.network.core.NetworkException;
import cn.dradaria.neoshare.network.core.ResultCallback;

import java.util.List;

public class CreditRecordPresenter implements RecordContract.RecordPresenter {

    /**
     * Holds the latest request issued. It is null until the first loadRecords call and is kept
     * afterwards so the next call can cancel it.
     */
    private ApiRequest request;
    private RecordContract.RecordView view;

    public CreditRecordPresenter(RecordContract.RecordView view) {
        this.view = view;
    }

    @Override
    public void onUpdate() {
    }

    @Override
    public void loadRecords(int year, int month, int offset, int size) {
        // Cancelling the earlier request keeps paging or a month switch from leaving two requests
        // running for the same view.
        if (request != null) {
            request.cancel();
        }
        request = new CreditRecordRequest(year, month, offset, size,
                new ResultCallback() {
                    @SuppressWarnings("unchecked")
                    @Override
                    public void onSuccess(Object result) {
                        handleResult((ApiResponse<List<CreditRecord>>) result);
                    }

                    public void handleResult(final ApiResponse<List<CreditRecord>> response) {
                        // A response is dropped once the view is no longer attached, and an
                        // unsuccessful response is shown as a load failure.
                        if (view.isAttached() && response.isSuccess()) {
                            view.showRecords(response.getData());
                        } else if (view.isAttached()) {
                            view.showLoadFailure();
                        }
                    }

                    @Override
                    public void onFail(NetworkException e) {
                        // A network failure ends in the same showLoadFailure call as an
                        // unsuccessful response, and the exception is not passed on.
                        if (view.isAttached()) {
                            view.showLoadFailure();
                        }
                    }
                });
        request.execute();

    }

    @Override
    public void onReset() {
    }

}
