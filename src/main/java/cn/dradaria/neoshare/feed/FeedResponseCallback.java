package cn.dradaria.neoshare.feed;

import cn.dradaria.neoshare.service.callback.ServiceCallback;

/**
 * A service callback whose answer arrives as {@link #onComplete}: the answer text and the tag that
 * the request was sent under.
 */
public abstract class FeedResponseCallback implements ServiceCallback {

    public abstract void onComplete(String response, String tag);

    @Override
    public void onSuccess(String response, String tag) {
        onComplete(response, tag);
    }
}
