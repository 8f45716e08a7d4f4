package com.welvilio.agent.android.comm.data;

/** The device's network with a report: access mode ("wifi", "mobile", "none"), network type, signal. */
public class NetStateInfoBean {
    public String mAccessMode;
    public String mNetType;
    public int mSignal;
}
