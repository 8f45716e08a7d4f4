package com.welvilio.agent.android.comm.data;

import java.util.List;

/**
 * A page load's result: its span (us), WebView and url, the phase durations (us), its elements, SSL
 * time and timing marks.
 */
public class WebviewResultBean {
    public long mStartTimeUs;
    public long mEndTimeUs;
    public String mWebviewName;
    public int mFirstPaintTimeUs;
    public int mUnloadTimeUs;
    public int mRedirectTimeUs;
    public int mCacheTimeUs;
    public int mDnsTimeUs;
    public int mConnectTimeUs;
    public int mRequestTimeUs;
    public int mResponseTimeUs;
    public int mDomLoadingTimeUs;
    public int mPageRenderingTimeUs;
    public String mRequestUrl;
    public int mResponseDataSize;
    public List<WebviewElementsBean> mWebViewElements;
    public long mSsltimeUs;
    public WebviewPerformanceTimingBean mWebviewPerformanceTiming;
}
