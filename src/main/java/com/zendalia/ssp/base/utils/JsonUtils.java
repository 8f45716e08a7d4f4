package com.zendalia.ssp.base.utils;

import org.json.JSONObject;

/**
 * JSON 工具.
 */
public class JsonUtils {

    /**
     * @return json 中 key 的字符串值, 无效 json 或没有 key 时为 ""
     */
    public static String getValue(String json, String key) {
        try {
            return new JSONObject(json).optString(key, "");
        } catch (Exception e) {
            return "";
        }
    }
}
