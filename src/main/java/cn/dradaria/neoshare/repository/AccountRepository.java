/*
 * Exposes four account calls that each wrap the caller's DataCallback in an
 * AccountResultForwarder. Each call starts a request on AccountRemoteDataSource with the forwarder
 * as its result callback, binds the returned ApiRequest to the forwarder, and hands the forwarder
 * back as the CancelableRequest. Network success and failure, and database load or error, all
 * arrive at the forwarder. The forwarder reduces them to notifySuccess or onFailure on the wrapped
 * callback.
 */
package cn.dradaria.neoshare.repository;

import cn.dradaria.neoshare.database.AccessError;
import cn.dradaria.neoshare.database.DatabaseTask;
import cn.dradaria.neoshare.login.model.AccountInfo;
import cn.dradaria.neoshare.network.core.ApiRequest;
import cn.dradaria.neoshare.network.core.ApiResponse;
import cn.dradaria.neoshare.network.core.NetworkException;

public class AccountRepository {

    /**
     * One remote data source per repository, shared by all four calls.
     */
    private AccountRemoteDataSource api = new AccountRemoteDataSource();

    public CancelableRequest fetchAccount(String userId, DataCallback<ApiResponse<AccountInfo>> callback) {
        AccountResultForwarder<ApiResponse<AccountInfo>> forwarder = new AccountResultForwarder<>(callback);
        ApiRequest<ApiResponse<AccountInfo>> task = api.fetchAccountInfo(userId, forwarder);
        // The request is bound after it is created so the forwarder holds the handle it cancels;
        // the caller only ever sees the forwarder.
        forwarder.setRequest(task);
        return forwarder;
    }





    public CancelableRequest loginAccount(String userId, String st,
                                          DataCallback<ApiResponse<AccountInfo>> dataCallback) {
        AccountResultForwarder<ApiResponse<AccountInfo>> forwarder = new AccountResultForwarder<>(dataCallback);
        // st is passed through unchanged as the extra argument of fetchAccountInfoWithExtra.
        ApiRequest<ApiResponse<AccountInfo>> task = api.fetchAccountInfoWithExtra(userId, st,
                forwarder);
        forwarder.setRequest(task);
        return forwarder;
    }

    public CancelableRequest fetchAccountInfo(String userId, DataCallback<ApiResponse<AccountInfo>> callback) {
        AccountResultForwarder<ApiResponse<AccountInfo>> forwarder = new AccountResultForwarder<>(callback);
        // Issues the remote cancelDeleteAccountInfo call, not fetchAccountInfo; the callback still
        // receives an ApiResponse<AccountInfo>.
        ApiRequest<ApiResponse<AccountInfo>> task = api.cancelDeleteAccountInfo(userId, forwarder);
        forwarder.setRequest(task);
        return forwarder;
    }

    public CancelableRequest refreshAccount(String userId, DataCallback<ApiResponse<AccountInfo>> callback) {
        AccountResultForwarder<ApiResponse<AccountInfo>> forwarder = new AccountResultForwarder<>(callback);
        // Issues rebindAccountInfo on the data source.
        ApiRequest<ApiResponse<AccountInfo>> task = api.rebindAccountInfo(userId, forwarder);
        forwarder.setRequest(task);
        return forwarder;
    }

    /**
     * Listens for both network results (ResultCallback) and database results (DatabaseCallback),
     * and forwards each to the wrapped DataCallback.
     */
    private class AccountResultForwarder<T> extends TaskBoundCallback<T>
            implements cn.dradaria.neoshare.database.DatabaseCallback<T>, cn.dradaria.neoshare.network.core.ResultCallback<T> {
        public AccountResultForwarder(DataCallback<T> callback) {
            super(callback);
        }

        @Override
        public void onLoaded(T data) {
            notifySuccess(data);
        }

        @Override
        public void onSuccess(T data) {
            // nextTask always returns null in this class, so every network success goes straight
            // to notifySuccess. A non-null task would instead be stored with setTask, so that
            // cancel() in TaskBoundCallback also cancels it.
            DatabaseTask task = nextTask(data);
            if (task != null) {
                setTask(task);
            } else {
                notifySuccess(data);
            }
        }

        /* package */ DatabaseTask<T> nextTask(T data) {
            return null;
        }

        @Override
        public void onError(AccessError error) {
            // A database AccessError and a NetworkException end in the same onFailure path, so the
            // caller sees one kind of failure callback.
            onFailure(error);
        }

        @Override
        public void onFail(NetworkException ex) {
            onFailure(ex);
        }
    }
}
