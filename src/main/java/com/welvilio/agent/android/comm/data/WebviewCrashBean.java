package com.welvilio.agent.android.comm.data;

/**
 * A WebView crash: when (us), the page and WebView, the error dump and type, its cause and the user agent.
 */
public class WebviewCrashBean {
    public long mStartTimeUs;
    public String mRequestUrl;
    public String mWebviewName;
    public String mErrorDump;
    public String mErrorType;
    public String mCausedBy;
    public String mUserAgent;
}
