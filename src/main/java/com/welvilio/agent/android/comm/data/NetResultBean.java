package com.welvilio.agent.android.comm.data;

import java.util.List;

/**
 * One network request as the agent reports it: the connection's addresses, the URL, the phases'
 * times (µs; start and end on the agent's clock), sizes, headers and the error id.
 */
public class NetResultBean {
    public int mSocketId;
    public long mLocalIp;
    public int mLocalPort;
    public long mTargetIp;
    public int mTargetPort;
    public String mRequestUrl;
    public int mProtocolType;
    public long mStartTimeUs;
    public long mEndTimeUs;
    public int mDnsTimeUs;
    public int mConnectTimeUs;
    public int mSslTimeUs;
    public int mRequestTimeUs;
    public int mResponseTimeUs;
    public int mDownloadTimeUs;
    public String mRequestHeader;
    public String mRequestHeaderGuid;
    public int mRequestDataSize;
    public String mResponseHeader;
    public String mResponseHeaderGuid;
    public int mResponseDataSize;
    public String mMimeType;
    public int mErrorId;
    public int mSubErrorId;
    public String mLastCName;
    public List<String> mCNameArray;
    public long mDeviceLocalDns;
    public NetStateInfoBean mNetStateInfo;
    public boolean mIsWebview;
    public boolean mIsBackground;
    public String mMemberId;
    public String mKeyValue;

    @Override
    public String toString() {
        return "NetResult{url=" + mRequestUrl + ", target=" + mTargetIp + ":" + mTargetPort + ", start=" + mStartTimeUs
                + ", end=" + mEndTimeUs + ", dns=" + mDnsTimeUs + ", connect=" + mConnectTimeUs + ", error=" + mErrorId
                + "}";
    }
}
