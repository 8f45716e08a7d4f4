package com.zendalia.ssp.base.core.frame.net;

import com.zendalia.ssp.base.core.frame.net.response.NetResponse2;
import com.zendalia.ssp.base.core.frame.schedule.ITask;
import com.zendalia.ssp.base.utils.Logger;
import com.zendalia.ssp.base.utils.NetworkUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 抽象网络任务: 打开连接, 发送请求, 把响应交给 NetCallback.
 * Status 0 is reported before connecting; onFinish is called when no network is available.
 */
public abstract class AbsNetTask implements ITask {
    public enum ReqType {
        Get,
        Post
    }

    private static final int TIMEOUT = 15000;

    private final ReqType reqType;
    private NetCallback callback;
    private boolean retryOnFailure = false;

    public AbsNetTask(ReqType reqType) {
        this.reqType = reqType;
    }

    protected abstract String getUrl() throws Exception;

    protected byte[] getPostData() {
        return new byte[0];
    }

    protected void setupConnection(HttpURLConnection connection) {
    }

    public String getTaskName() {
        return getClass().getSimpleName();
    }

    public void setCallback(NetCallback callback) {
        this.callback = callback;
    }

    public void setRetryOnFailure(boolean retryOnFailure) {
        this.retryOnFailure = retryOnFailure;
    }

    /**
     * 打开到 url 的连接并发出请求, 返回已连接的 HttpURLConnection.
     */
    public HttpURLConnection connect(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        connection.setRequestMethod(reqType == ReqType.Post ? "POST" : "GET");
        setupConnection(connection);
        if (reqType == ReqType.Post) {
            byte[] data = getPostData();
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            try {
                if (data != null) {
                    out.write(data);
                }
            } finally {
                out.close();
            }
        }
        connection.getResponseCode();
        return connection;
    }

    @Override
    public void run() {
        if (!NetworkUtils.isNetworkAvailable()) {
            if (callback != null) {
                callback.onFinish();
            }
            return;
        }
        int attempts = retryOnFailure ? 2 : 1;
        for (int i = 0; i < attempts; i++) {
            NetResponse2 response = null;
            try {
                if (callback != null) {
                    callback.onStatus(0);
                }
                response = new NetResponse2(connect(getUrl()));
                if (callback != null) {
                    callback.onResponse(response);
                }
                return;
            } catch (Exception e) {
                Logger.warn(getTaskName() + " failed: " + e);
                if (i == attempts - 1 && callback != null) {
                    callback.onFailure(String.valueOf(e.getMessage()), -1);
                }
            } finally {
                if (response != null) {
                    response.close();
                }
            }
        }
    }
}
