/*
 * Exposes income and bill-list requests as cancellable requests. Each method wraps the
 * DataCallback in a SellResultCallback and passes it to a call on the SellRepository2 instance. It
 * attaches the returned request with setRequest and returns the wrapper for cancellation.
 */
package cn.dradaria.neoshare.repository;

import cn.dradaria.neoshare.network.core.NetworkException;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.sell.model.BillModel;
import cn.dradaria.neoshare.sell.model.IncomeModel;

import java.util.List;

public enum SellRepository {

    INSTANCE;

    public CancelableRequest requestIncome(DataCallback<IncomeModel> callback) {
        SellResultCallback<IncomeModel> resultCallback = new SellResultCallback<>(callback);
        // getSellInfo takes nothing besides the callback, and the result is one IncomeModel.
        resultCallback.setRequest(cn.dradaria.neoshare.repository.SellRepository2.getInstance().getSellInfo(resultCallback));
        return resultCallback;
    }

    public CancelableRequest requestBillList(String likeId, int page, DataCallback<List<BillModel>> callback) {
        SellResultCallback<List<BillModel>> resultCallback = new SellResultCallback<>(callback);
        // likeId and page reach getSellList unchanged, and each page arrives as a list of
        // BillModel.
        resultCallback.setRequest(cn.dradaria.neoshare.repository.SellRepository2.getInstance().getSellList(likeId, page, resultCallback));
        return resultCallback;
    }

    /**
     * Routes success to notifySuccess and failure to onFailure on the wrapped callback.
     */
    private class SellResultCallback<T> extends RequestCallback<T> implements ResultCallback<T> {

        SellResultCallback(DataCallback<T> dataCallback) {
            super(dataCallback);
        }

        @Override
        public void onSuccess(T response) {
            notifySuccess(response);
        }

        @Override
        public void onFail(NetworkException exception) {
            onFailure(exception);
        }
    }
}
