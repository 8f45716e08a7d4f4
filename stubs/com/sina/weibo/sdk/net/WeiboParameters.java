package com.sina.weibo.sdk.net;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the old Weibo SDK (the served Weibo SDK has another API): the parameters of a
 * Weibo API request, for the app key given.
 */
public class WeiboParameters {
    private final String appKey;
    private final Map<String, Object> params = new LinkedHashMap<String, Object>();

    public WeiboParameters(String appKey) {
        this.appKey = appKey;
    }

    public void put(String key, String value) {
        params.put(key, value);
    }

    public void put(String key, int value) {
        params.put(key, value);
    }

    public void put(String key, long value) {
        params.put(key, value);
    }

    public String getAppKey() {
        return appKey;
    }

    public Object get(String key) {
        return params.get(key);
    }
}
