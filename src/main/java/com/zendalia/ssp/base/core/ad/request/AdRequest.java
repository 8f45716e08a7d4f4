/*
 * Sends one request built from an ErrorInfo through the network base class, which runs the
 * AdRequestTask from createTask and then calls onResponse, onFailure or onFinish. Timing and ids
 * are written into the given AdRecord. Each outcome goes to the ProgressCallback, either as
 * onProgress with a message and code or as onFinish on success.
 */
package com.zendalia.ssp.base.core.ad.request;

import android.text.TextUtils;

import com.zendalia.ssp.base.core.ad.request2.ErrorInfo;
import com.zendalia.ssp.base.core.report.AdRecord;
import com.zendalia.ssp.base.core.frame.callback.ProgressCallback;
import com.zendalia.ssp.base.core.frame.net.AbsNetRequest;
import com.zendalia.ssp.base.core.frame.net.AbsNetTask;
import com.zendalia.ssp.base.core.frame.net.response.NetResponse2;
import com.zendalia.ssp.base.utils.Logger;
import com.zendalia.ssp.base.utils.NetworkUtils;

import org.json.JSONObject;

public class AdRequest extends AbsNetRequest {
    private ErrorInfo request;
    private AdRecord adInfo;
    private ProgressCallback listener;

    public AdRequest(ErrorInfo request, AdRecord ad, ProgressCallback listener) {
        this.listener = listener;
        this.request = request;
        this.adInfo = ad;
    }


    @Override
    protected AbsNetTask createTask() {
        return new AdRequestTask(request);
    }

    @Override
    public void onStatus(int status) {
    }

    @Override
    public void execute() {
        // Preconditions are checked before anything starts: no network gives -1280 and an empty
        // slot id gives -1281. In both cases nothing is sent and startTime is not set.
        if (NetworkUtils.getNetworkType() == -1) {
            // no network
            notifyError("无网络", -1280);
        } else if (TextUtils.isEmpty(request.adSlotId)) {
            notifyError("广告 id 为空", -1281);
        } else {
            super.execute();
            // startTime is set after super.execute; endTime is set only in onFailure and onFinish,
            // not on a parsed response.
            adInfo.startTime = System.currentTimeMillis();

            adInfo.title = request.adSlotId;
            adInfo.content = request.campaignId;
            Logger.debug("广告开始请求:" + Logger.formatTime(adInfo.startTime));
        }
    }

    public void notifyError(String msg, int code) {
        if (listener != null) {
            listener.onProgress(msg, code);
        }
    }

    @Override
    public void onResponse(NetResponse2 response) throws Exception {
        // An empty body only logs and returns, so the listener gets no callback for it.
        if (TextUtils.isEmpty(response.getContent())) {
            Logger.info("json 为空！");
            return;
        }

        JSONObject json = new JSONObject(response.getContent());
        // request_id is stored before error_code is checked, so adId is filled even for a business
        // error; a missing key throws out of onResponse.
        adInfo.adId = json.getString("request_id");
        int code = json.getInt("error_code");
        if (code != 0) {
            notifyError("business_error_code:" + code, code);
        } else if (listener != null) {
            listener.onFinish();
        }
    }

    @Override
    public void onFailure(String msg, int code) {
        adInfo.endTime = System.currentTimeMillis();
        notifyError(msg, code);
    }

    @Override
    public void onFinish() {
        adInfo.endTime = System.currentTimeMillis();
        // Reports the same code, -1280, as the no-network case in execute.
        notifyError("网络异常", -1280);
    }
}
