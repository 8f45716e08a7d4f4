/*
 * Static helpers for the push SDK: argument checks, empty-token handling, a device-bound HMAC
 * signature, device id lookup, and conversion between string lists and JSON array text.
 * encryptDeviceInfo depends on getDeviceId, which creates and stores an id on first use. Once that
 * id is saved, the signature for a given package and token stays the same across calls.
 */
package cn.dradaria.neopush.sdk;

import android.content.Context;
import android.text.TextUtils;

import com.welvilio.agent.android.instrumentation.Instrumented;
import com.welvilio.agent.android.instrumentation.JSONArrayInstrumentation;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import cn.dradaria.neopush.commons.AppUtil;
import cn.dradaria.neopush.commons.CommandMessageHandler;
import cn.dradaria.neopush.commons.PushLog;
import cn.dradaria.neopush.protocol.codec2.HmacSha1Utils;

@Instrumented
public class PushUtils {
    /**
     * Throws IllegalArgumentException naming the field; for example, field "appId" gives "param
     * appId is not nullable".
     */
    public static void requireNotNull(Object obj, String field) {
        if (obj == null) {
            throw new IllegalArgumentException("param " + field
                    + " is not nullable");
        }
    }

    /**
     * Returns true for a null or "" token, and only in that case tells CommandMessageHandler the
     * package is unregistered.
     */
    public static boolean handleEmptyToken(Context context, String packageName,
                                           String appToken) {
        boolean isEmptyToken = TextUtils.isEmpty(appToken);
        if (isEmptyToken) {
            CommandMessageHandler.notifyUnregistered(context, packageName);
        }
        return isEmptyToken;
    }

    public static String encryptDeviceInfo(Context context, String packageName,
                                           String appToken) {
        // For device id abc and package com.example.app, the signed text is
        // "deviceid=abc&appid=com.example.app", keyed by appToken. Any of the three caught
        // exceptions leaves the result null.
        String input = "deviceid=" + PushUtils.getDeviceId(context) + "&"
                + "appid=" + packageName;
        String result = null;
        try {
            result = HmacSha1Utils.hmacSha1(input, appToken);
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static String getDeviceId(Context context) {
        String deviceId = null;
        // Both branches call exitPrefsAccess before returning, so it stays paired with this call.
        // A missing id is created and saved, so later calls return that same id.
        AppUtil.enterPrefsAccess();
        if (AppUtil.hasDeviceId(context)) {
            deviceId = AppUtil.getStoredDeviceId(context);
            PushLog.infoTag("pushdev", "sdk has device id " + deviceId);
            AppUtil.exitPrefsAccess();
        } else {
            deviceId = AppUtil.createDeviceId(context);
            AppUtil.saveDeviceId(context, deviceId);
            AppUtil.exitPrefsAccess();
        }
        return deviceId;
    }

    public static String toJsonArray(List<String> list) {
        JSONArray array;
        // Returns null, not "[]", for a null or empty list.
        if (list == null || list.size() == 0) {
            return null;
        } else {
            array = new JSONArray();
        }
        for (int i = 0; i < list.size(); i++) {
            // An element that fails to be put is skipped, and the loop goes on.
            try {
                array.put(i, list.get(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return JSONArrayInstrumentation.toString(array);
    }

    public static List<String> parseJsonArray(String param) {
        JSONArray jsonArray = null;
        try {
            // Any parse failure, including null input, returns null instead of throwing.
            jsonArray = new JSONArray(param);
        } catch (Exception e) {
            return null;
        }
        List<String> list = new ArrayList<String>();
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                list.add(jsonArray.getString(i));
            }
        } catch (Exception e) {
            return list;
        }
        return list;
    }
}
