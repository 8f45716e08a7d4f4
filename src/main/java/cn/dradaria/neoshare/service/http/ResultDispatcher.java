/*
 * A Runnable that delivers one finished request's outcome to a RequestCallback, tagged with the
 * request's tag.
 */
package cn.dradaria.neoshare.service.http;

import android.text.TextUtils;

import cn.dradaria.neoshare.LogUtil2;

/**
 * Passes a response body to the callback, or an error
 * built from the error message and code when the body is empty.
 */
public class ResultDispatcher implements Runnable {
    private String responseBody;
    private String errorCode;
    private String errorMessage;
    private String tag;
    private RequestCallback listener;

    public ResultDispatcher(String responseBody, String tag,
                            RequestCallback listener,
                            String errorMessage,
                            String errorCode) {
        this.responseBody = responseBody;
        this.tag = tag;
        this.listener = listener;
        this.errorMessage = errorMessage;
        this.errorCode = errorCode;
    }

    @Override
    public void run() {
        // Success is decided by the body alone. An empty or null body becomes an error even when
        // the error message and code are null, and a non-empty body counts as success whatever the
        // error fields hold.
        if (TextUtils.isEmpty(responseBody)) {
            // With a null listener, run does nothing on either path.
            if (listener != null) {
                LogUtil2.logInfoTag("tmk", tag + "--->onPostExecute onError");
                listener.onError(new RequestException(errorMessage, errorCode), tag);
            }
        } else {
            if (listener != null) {
                listener.onSuccess(responseBody, tag);
            }
        }
    }
}
