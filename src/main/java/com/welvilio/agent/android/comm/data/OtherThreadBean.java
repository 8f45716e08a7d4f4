package com.welvilio.agent.android.comm.data;

/** A thread that was running when the app crashed, with its stack. */
public class OtherThreadBean {
    public long mThreadId;
    public String mThreadName;
    public String mThreadDump;
}
