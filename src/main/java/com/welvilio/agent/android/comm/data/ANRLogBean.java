package com.welvilio.agent.android.comm.data;

/** The part of a crash log that an ANR adds. */
public class ANRLogBean {
    public String mAnrMessage;
    public String mAnrThread;
    public String mAnrType;
    public String mCausedBy;
    public String mAnrPart;
    public String mAnrTrace;
}
