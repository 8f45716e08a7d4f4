package com.zendalia.ssp.base.core.net.request;

/**
 * 请求公共参数: the SDK entry that initialised it (invokeType, 2 by default).
 */
public class RequestParams {
    private static final RequestParams INSTANCE = new RequestParams();

    public int invokeType = 2;

    public static RequestParams getInstance() {
        return INSTANCE;
    }
}
