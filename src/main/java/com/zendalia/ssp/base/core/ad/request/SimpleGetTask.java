/*
 * Sends a request with an empty body whose target is not the given url itself: the url is encoded
 * with the cuid and sent as a parameter of the cache-flag endpoint.
 */
package com.zendalia.ssp.base.core.ad.request;

import com.zendalia.ssp.base.UrlConfig;
import com.zendalia.ssp.base.core.common.UrlParams;
import com.zendalia.ssp.base.core.frame.net.AbsNetTask;
import com.zendalia.ssp.base.core.frame.schedule.ITask;
import com.zendalia.ssp.base.utils.CuidManager;
import com.zendalia.ssp.base.utils.UrlUtils;

import java.net.HttpURLConnection;
import java.net.URLEncoder;

public class SimpleGetTask extends AbsNetTask {
    String url;

    public SimpleGetTask(ReqType reqType, String url) {
        super(reqType);
        this.url = url;
    }

    @Override
    protected byte[] getPostData() {
        return new byte[0];
    }

    @Override
    protected String getUrl() throws Exception {
        // UrlUtils encodes the url with the cuid; the result is URL-encoded as utf-8 and put into
        // the getCacheAdFlagUrl template by String.format, then UrlParams.buildQuery is appended.
        // Exceptions propagate to the caller.
        String jsonData = UrlUtils.encode(CuidManager.getCuid(), url);
        String urlStr = String.format(UrlConfig.getCacheAdFlagUrl(), URLEncoder.encode(jsonData, "utf-8"));
        urlStr = urlStr + UrlParams.buildQuery();
        return urlStr;
    }

    @Override
    protected void setupConnection(HttpURLConnection connection) {
    }

    @Override
    public ITask.LaunchMode getLaunchMode() {
        return ITask.LaunchMode.REPLACE_OLD;
    }

    @Override
    public String getTaskName() {
        // The name is the same for every url.
        return this.getClass().getSimpleName();
    }
}
