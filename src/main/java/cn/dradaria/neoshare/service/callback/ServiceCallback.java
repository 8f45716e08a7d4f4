package cn.dradaria.neoshare.service.callback;

import cn.dradaria.neoshare.service.http.RequestCallback;
import cn.dradaria.neoshare.service.http.RequestException;

/**
 * Result of a request sent through {@code CircleService} and the other service classes: the
 * answer text, or the failure, with the tag that the request was sent under. It is a
 * {@link RequestCallback} of the request machinery, whose failures it hands on as
 * {@link ServiceError}s.
 */
public interface ServiceCallback extends RequestCallback {

    @Override
    void onSuccess(String response, String tag);

    void onError(ServiceError error, String tag);

    @Override
    default void onError(RequestException e, String tag) {
        onError(e instanceof ServiceError ? (ServiceError) e : new ServiceError(e), tag);
    }
}
