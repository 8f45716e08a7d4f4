package com.welvilio.agent.android.comm.data;

/**
 * One element (resource) of a page load: its span (us), url and type.
 */
public class WebviewElementsBean {
    public long mStartTimeUs;
    public long mEndTimeUs;
    public String mRequestUrl;
    public String mMimeType;
}
