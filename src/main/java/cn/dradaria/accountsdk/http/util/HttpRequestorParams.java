/*
 * Holds the timeout and retry settings for HttpRequestor, taking durations in seconds and storing
 * them as the milliseconds that HttpURLConnection expects.
 */
package cn.dradaria.accountsdk.http.util;

import java.util.concurrent.TimeUnit;

public class HttpRequestorParams {

    /**
     * The default is 10 seconds, kept as 10000 ms.
     */
    private int mConnectTimeout = (int) TimeUnit.SECONDS.toMillis(10);
    private int mReadTimeout = (int) TimeUnit.SECONDS.toMillis(10);
    private int mRetryTimes = 0;

    public HttpRequestorParams() {
    }

    public HttpRequestorParams(int connectTimeout, int readTimeout, int retryTimes) {
        // Arguments are in seconds, so connectTimeout 15 is stored as 15000 ms. Values above
        // 2,147,483 seconds exceed the int range after conversion and wrap when cast, and negative
        // values make HttpURLConnection throw IllegalArgumentException.
        this.mConnectTimeout = (int) TimeUnit.SECONDS.toMillis(connectTimeout);
        this.mReadTimeout = (int) TimeUnit.SECONDS.toMillis(readTimeout);
        this.mRetryTimes = retryTimes;
    }

    /**
     * Returns milliseconds, although the setter takes seconds.
     */
    public int getConnectTimeout() {
        return mConnectTimeout;
    }

    public void setConnectTimeout(int timeoutSecond) {
        mConnectTimeout = (int) TimeUnit.SECONDS.toMillis(timeoutSecond);
    }

    public int getReadTimeout() {
        return mReadTimeout;
    }

    public void setReadTimeout(int timeoutSecond) {
        mReadTimeout = (int) TimeUnit.SECONDS.toMillis(timeoutSecond);
    }

    public int getRetryTimes() {
        return mRetryTimes;
    }

    public void setRetryTimes(int retryTimes) {
        this.mRetryTimes = retryTimes;
    }

    @Override
    public String toString() {
        return new StringBuilder("connectTimeout:").append(mConnectTimeout).append(" | readTimeout:")
                .append(mReadTimeout).append(" | retryTimes:").append(mRetryTimes).toString();
    }

}
