package cn.dradaria.neoshare.service.request;

import cn.dradaria.neoshare.service.callback.ServiceCallback;

/**
 * A {@link ServiceCallback} that is also told when its request is sent, how far an upload has
 * gone and when it is cancelled, each with the request's tag.
 */
public interface RequestCallback extends ServiceCallback {

    default void onStart(String tag) {
    }

    default void onProgress(float progress, String tag) {
    }

    default void onCancel(String tag) {
    }
}
