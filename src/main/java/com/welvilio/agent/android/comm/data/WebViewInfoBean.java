package com.welvilio.agent.android.comm.data;

import java.util.List;

/**
 * One page view of a WebView: its id, url and WebView, its timing, the resources and resource errors
 * reported with it, and its script error count and flag.
 */
public class WebViewInfoBean {
    public String pvid;
    public String url;
    public String wn;
    public WebviewPerformanceTiming wpt;
    public List<WebviewResourceBean> wr;
    public List<WebViewErrorBean> we;
    public int jen;
    public int pfl;
}
