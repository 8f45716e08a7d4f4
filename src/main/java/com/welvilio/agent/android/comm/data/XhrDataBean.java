package com.welvilio.agent.android.comm.data;

/**
 * An XHR call that a page made; its page's navigationStart is filled in when the page is known.
 */
public class XhrDataBean {
    public String pageUrl;
    public long timingNavigationStart;
}
