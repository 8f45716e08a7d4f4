/*
 * Builds a GET request with no body that carries an ErrorInfo as an encoded JSON parameter;
 * AdRequest creates it in createTask and the base task sends it.
 */
package com.zendalia.ssp.base.core.ad.request;

import com.zendalia.ssp.base.core.ad.request2.ErrorInfo;
import com.zendalia.ssp.base.core.ad.request2.ErrorJsonBuilder;
import com.zendalia.ssp.base.core.common.UrlParams;
import com.zendalia.ssp.base.core.frame.net.AbsNetTask;
import com.zendalia.ssp.base.core.frame.schedule.ITask;
import com.zendalia.ssp.base.utils.CuidManager;
import com.zendalia.ssp.base.utils.UrlUtils;
import com.zendalia.ssp.base.UrlConfig;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

/**
 * 内部使用  Simple Get 请求
 */
class AdRequestTask extends AbsNetTask {

    private ErrorInfo adRequest;

    AdRequestTask(ErrorInfo request) {
        super(ReqType.Get);
        adRequest = request;
    }

    @Override
    protected void setupConnection(HttpURLConnection connection) {
    }

    @Override
    protected String getUrl() throws UnsupportedEncodingException {

        String jsonData;
        try {
            // The JSON from ErrorJsonBuilder is encoded with the cuid by UrlUtils, then
            // URL-encoded as UTF-8 and put into the getCancelAdUrl template by String.format; the
            // common query from UrlParams is appended last.
            jsonData = UrlUtils.encode(CuidManager.getCuid(), ErrorJsonBuilder.build(adRequest));

        } catch (Exception e) {
            e.printStackTrace();
            // If building or encoding the JSON throws, an empty string is returned instead of a
            // URL.
            return "";
        }
        String urlStr = String.format(UrlConfig.getCancelAdUrl(), URLEncoder.encode(jsonData, "UTF-8"));
        urlStr = urlStr + UrlParams.buildQuery();
        return urlStr;
    }

    @Override
    protected byte[] getPostData() {
        return new byte[0];
    }


    @Override
    public ITask.LaunchMode getLaunchMode() {
        return ITask.LaunchMode.REPLACE_OLD;
    }

    @Override
    public String getTaskName() {
        // The name includes the slot id, so tasks for different slots get different names.
        return getClass().getSimpleName() + "  :  " + adRequest.adSlotId;
    }
}
