package cn.dradaria.neoshare.feed;

import cn.dradaria.neoshare.service.callback.ServiceError;
import cn.dradaria.neoshare.service.request.RequestCallback;

/**
 * A request callback whose steps do nothing until a screen overrides the ones it needs: the
 * answer comes to {@link #onResult(String, String)}.
 */
public abstract class FeedCallbackAdapter implements RequestCallback {

    @Override
    public void onSuccess(String response, String tag) {
        onResult(response, tag);
    }

    public void onResult(String response, String tag) {
    }

    @Override
    public void onError(ServiceError error, String tag) {
    }
}
