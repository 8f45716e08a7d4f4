package com.welvilio.agent.android.comm.data;

/**
 * A page load's navigation timing marks (ms).
 */
public class WebviewPerformanceTimingBean {
    public long mNavigationStartMs;
    public long mUnloadEventStartMs;
    public long mUnloadEventEndMs;
    public long mRedirectStartMs;
    public long mRedirectEndMs;
    public long mFetchStartMs;
    public long mDomainLookupStartMs;
    public long mDomainLookupEndMs;
    public long mConnectStartMs;
    public long mConnectEndMs;
    public long mSecureConnectionStartMs;
    public long mRequestStartMs;
    public long mResponseStartMs;
    public long mResponseEndMs;
    public long mDomLoadingMs;
    public long mDomInteractiveMs;
    public long mDomContentLoadedEventStartMs;
    public long mDomContentLoadedEventEndMs;
    public long mDomCompleteMs;
    public long mLoadEventStartMs;
    public long mLoadEventEndMs;
}
