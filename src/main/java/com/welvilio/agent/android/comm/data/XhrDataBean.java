package com.welvilio.agent.android.comm.data;

/**
 * An XHR call that a page made, as the page's script reports it (times in ms after the page's
 * navigationStart, sizes in bytes); its page's navigationStart is filled in when the page is known.
 */
public class XhrDataBean {
    public String pageUrl;
    public long timingNavigationStart;
    public String url;
    public int statusCode;
    public double startTime;
    public double endTime;
    public double dnsStart;
    public double dnsEnd;
    public double connectStart;
    public double connectEnd;
    public double ssl;
    public double firstByteEndTime;
    public double duration;
    public int requestLength;
    public int responseLength;
    public String responseHeader;
}
