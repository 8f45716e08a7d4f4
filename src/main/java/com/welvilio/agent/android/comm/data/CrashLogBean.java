package com.welvilio.agent.android.comm.data;

import java.util.List;

/** One crash as the agent keeps and reports it. */
public class CrashLogBean {
    public long mCrashTime;
    public String mCrashId;
    public String mAppVersion;
    public String mSdkVersion;
    public String mLastAppVersion;
    public String mAccessMode;
    public String mDeviceStateInfo;
    public String mCrashTrail;
    public String mLogcatInfo;
    public List<OtherThreadBean> mOtherThreadsInfo;
    public String mCausedBy;
    public String mErrorName;
    public String mErrorDump;
    public long mThreadId;
    public String mThreadName;
    public ANRLogBean mAnrLog;

    @Override
    public String toString() {
        return "CrashLogBean{" + mCrashId + " " + mErrorName + " at " + mCrashTime + " in " + mThreadName + "}";
    }
}
