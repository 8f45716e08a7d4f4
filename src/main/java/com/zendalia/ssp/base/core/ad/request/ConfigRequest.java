/*
 * Runs a SimpleGetTask for the given url and passes the outcome to a StringCallback: the response
 * text on success, and null on failure or when onFinish is called.
 */
package com.zendalia.ssp.base.core.ad.request;

import com.zendalia.ssp.base.core.callback.StringCallback;
import com.zendalia.ssp.base.core.frame.net.AbsNetRequest;
import com.zendalia.ssp.base.core.frame.net.AbsNetTask;
import com.zendalia.ssp.base.core.frame.net.response.NetResponse2;

public class ConfigRequest extends AbsNetRequest {

    /**
     * Used without a null check in all three callbacks, so it must be set.
     */
    StringCallback listener;
    String url;

    public ConfigRequest(StringCallback listener,String url) {
        this.url = url;
        this.listener = listener;
    }

    @Override
    protected AbsNetTask createTask() {
        return new SimpleGetTask(AbsNetTask.ReqType.Get,url);
    }

    @Override
    public void onResponse(NetResponse2 response) throws Exception {
        // The content is passed as is, so it may be empty.
        listener.onResult(response.getContent());
    }

    @Override
    public void onStatus(int status) {

    }

    @Override
    public void onFailure(String errorMsg, int exceptionCode) {
        listener.onResult(null);
    }

    @Override
    public void onFinish() {
        listener.onResult(null);
    }
}
