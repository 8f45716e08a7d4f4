/*
 * Ties a running ApiRequest to a cancellable callback: cancel() first runs the inherited
 * cancellation, then cancels the stored request if setRequest has supplied one.
 */
package cn.dradaria.neoshare.repository;

import cn.dradaria.neoshare.network.core.ApiRequest;

class RequestCallback<T> extends CancellableCallback<T> {

    private ApiRequest<T> request;

    RequestCallback(DataCallback<T> callback) {
        super(callback);
    }

    public void setRequest(ApiRequest<T> request) {
        this.request = request;
    }

    @Override
    public void cancel() {
        super.cancel();
        if(null != request)
            request.cancel();
    }
}
