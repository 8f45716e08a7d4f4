/*
 * Runs HttpAsyncRequest tasks on a TaskExecutor owned by each handler, refusing to start them when
 * the network check fails. sendRequest returns false in that case and the request's listener is
 * never called, so callers must handle the false return themselves. CancelAllRequest hands
 * shutdown to the executor's release method.
 */
package cn.dradaria.accountsdk.http;

import android.content.Context;

import cn.dradaria.accountsdk.common.SDKUtils;
import cn.dradaria.accountsdk.common.TaskExecutor;

public class HttpRequestHandler {

    private final Context mContext;
    private final TaskExecutor mTaskExecutor;

    public HttpRequestHandler(final Context context) {
        mContext = context;
        mTaskExecutor = new TaskExecutor(0, 5);
    }

    public boolean sendRequest(final HttpAsyncRequest<?> request) {
        final boolean netWorkAvailable = isNetWorkAvailable();
        if (netWorkAvailable) {
            final Void[] params = new Void[]{null};
            // An AsyncTask can be executed only once; passing the same request again throws
            // IllegalStateException.
            request.executeOnExecutor(mTaskExecutor, params);
            return true;
        } else {
            return false;
        }
    }

    private boolean isNetWorkAvailable() {
        return SDKUtils.isNetWorkAvailable(mContext);
    }

    public void CancelAllRequest() {
        if (null != mTaskExecutor) {
            mTaskExecutor.release();
        }
    }

}
