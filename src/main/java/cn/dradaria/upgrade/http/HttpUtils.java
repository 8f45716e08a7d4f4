/*
 * Sends POST bodies to a given URL and returns the decoded reply text. post does the HTTP
 * exchange, maps status 599 to the text server_busy and passes other non-empty replies through
 * CommonUtils.encodeText with the same key and sec. postJson builds its body with
 * CommonUtils.buildParams and judges the decoded reply with ReportResponse.isSuccess.
 */
package cn.dradaria.upgrade.http;

import android.text.TextUtils;

import cn.dradaria.upgrade.model.ReportResponse;
import cn.dradaria.upgrade.util.CommonUtils;
import cn.dradaria.upgrade.util.Logger;

import com.welvilio.agent.android.instrumentation.HttpInstrumentation;
import com.welvilio.agent.android.instrumentation.Instrumented;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

@Instrumented
public class HttpUtils {

    /**
     * Returns false without sending anything if the map is null or url, key or sec is empty. It
     * also returns false when post throws or the reply is not a JSON success; for example, a
     * server_busy reply fails JSON parsing.
     */
    public static boolean postJson(Map<String, Object> paramsMap, String url, String key, String sec) {
        boolean result = false;
        if (paramsMap == null || TextUtils.isEmpty(url) || TextUtils.isEmpty(key) || TextUtils.isEmpty(sec)) {
            return false;
        }
        try {
            String jsonStr = post(url, CommonUtils.getInstance().buildParams(paramsMap, key, sec), key, sec);
            Logger.warn("HttpUtils", "post json string:" + jsonStr);
            result = ReportResponse.isSuccess(jsonStr);
        } catch (IOException e) {
            e.printStackTrace();
            Logger.warn("HttpUtils", "e:" + e.getMessage());
        } catch (Exception e) {
            Logger.warn("HttpUtils", "e:" + e.getMessage());
        }
        return result;
    }

    /**
     * Returns null for any status other than 200, 600 and 599, and for an empty body; connection
     * or stream failures are logged and rethrown as IOException.
     */
    public static String post(String url, String postContent, String key, String sec) throws IOException {
        int HttpResponseCode = -1;
        URL httpURL = null;
        HttpURLConnection httpUrl = null;
        String httpContent = null;
        try {
            httpURL = new URL(url);
            httpUrl = (HttpURLConnection) HttpInstrumentation.openConnection(httpURL.openConnection());
            httpUrl.setDoOutput(true);// 使用 URL 连接进行输出
            httpUrl.setRequestMethod("POST");// 设置请求方式
            httpUrl.setUseCaches(false);// Whether the cache is used
            // Five-second limits on connecting and on each read, so a stalled server surfaces as
            // an IOException.
            httpUrl.setConnectTimeout(5000);
            httpUrl.setReadTimeout(5000);
            DataOutputStream dos = new DataOutputStream(httpUrl.getOutputStream());
            // writeBytes keeps only the low byte of each char, so postContent is expected to be
            // single-byte text.
            dos.writeBytes(postContent);
            dos.flush();
            HttpResponseCode = httpUrl.getResponseCode();
            Logger.debug("HttpUtils", "HttpResponseCode:" + HttpResponseCode);
            if (HttpResponseCode == 200) {
                InputStream is = httpUrl.getInputStream();
                BufferedInputStream bis = new BufferedInputStream(is);
                StringBuilder sbUrl = new StringBuilder();
                BufferedReader buffer = new BufferedReader(new InputStreamReader(bis));
                String line = null;
                // Each line gets a newline appended, so a body of two lines a and b comes back as
                // a, newline, b, newline, trailing newline included.
                while ((line = buffer.readLine()) != null) {
                    sbUrl.append(line);
                    sbUrl.append("\n");
                }
                httpContent = sbUrl.toString();
                is.close();
            } else if (HttpResponseCode == 600) {
                InputStream is = httpUrl.getErrorStream();
                BufferedInputStream bis = new BufferedInputStream(is);
                StringBuilder sbUrl = new StringBuilder();
                BufferedReader buffer = new BufferedReader(new InputStreamReader(bis));
                String line = null;
                while ((line = buffer.readLine()) != null) {
                    sbUrl.append(line);
                    sbUrl.append("\n");
                }
                is.close();
                httpContent = sbUrl.toString();
                Logger.error("HttpUtils", "encrypt 600 Error!!!:" + sbUrl.toString());
            } else if (HttpResponseCode == 599) {
                // 599 produces a sentinel string instead of a body, and callers compare against
                // that string.
                httpContent = "server_busy";
            }
            if (HttpResponseCode != 200) {
                Logger.error("HttpUtils", "getVersion error response code is " + HttpResponseCode);
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            Logger.error("HttpUtils", "getVersion error " + e.getMessage() + "  check whether you network traffic is normal?");
            throw (e);
        } catch (IOException e) {
            e.printStackTrace();
            Logger.error("HttpUtils", "getVersion error " + e.getMessage() + "  network is not available?");
            throw (e);
        } finally {
            if (httpUrl != null) {
                httpUrl.disconnect();
            }
        }
        Logger.debug("HttpUtils", "httpContent:" + httpContent);
        if (httpContent == null || TextUtils.isEmpty(httpContent)) {
            return null;
        }
        // The sentinel skips encodeText so that callers can still match it literally.
        if (httpContent.equals("server_busy")) {
            return httpContent;
        }
        // Both 200 and 600 bodies are decoded with key and sec before they are returned.
        httpContent = CommonUtils.getInstance().encodeText(httpContent, key, sec);
        return httpContent;
    }

}
