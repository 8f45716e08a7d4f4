/*
 * Adapts network results to the DataCallback path: onSuccess goes to notifySuccess and onFail to
 * onFailure, while cancellation comes from RequestCallback.
 */
package cn.dradaria.neoshare.repository;

import cn.dradaria.neoshare.network.core.NetworkException;
import cn.dradaria.neoshare.network.core.ResultCallback;

public class NetworkCallback<T> extends RequestCallback<T> implements ResultCallback<T> {
    NetworkCallback(DataCallback<T> callback) {
        super(callback);
    }


    @Override
    public void onSuccess(T result) {
        notifySuccess(result);
    }

    @Override
    public void onFail(NetworkException error) {
        onFailure(error);
    }
}
