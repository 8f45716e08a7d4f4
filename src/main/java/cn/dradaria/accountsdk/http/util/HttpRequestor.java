/*
 * Builds and sends HTTP requests to fixed account hosts and turns the replies into
 * HttpRequestorResult objects or raw bytes. The request methods resolve a relative path to a full
 * URL with genUrlWithHost and encode parameters with genParmsString. They then open a configured
 * HttpURLConnection through openConnection and read it with fetchResult or fetchImageResult. POST
 * methods also add device and version headers through addHeadMap before connecting. Timeouts come
 * from the HttpRequestorParams held by each instance, while the ROM version and device id are
 * computed once and cached in static fields shared by all instances.
 */
package cn.dradaria.accountsdk.http.util;

import android.os.Build;

import cn.dradaria.accountsdk.common.SDKLogUtils;

import com.welvilio.agent.android.instrumentation.HttpInstrumentation;
import com.welvilio.agent.android.instrumentation.Instrumented;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

/**
 * Marks the class for the instrumentation library, whose HttpInstrumentation.openConnection wraps
 * each connection opened below.
 */
@Instrumented
class HttpRequestor {
    private static final String BOUNDARY = "----BOUNDARY";
    /**
     * Responses with a status at or above 600 are read from the error stream instead of the input
     * stream, as fetchResult shows.
     */
    private static final int ERROR_CODE = 600;
    private static final String POST_BODY_APPEND = "--";
    private static final String POST_NEW_LINE = "\r\n";

    /**
     * Used to URL-encode parameter values and sent as the default Accept-Charset header, so a
     * change through setCharset affects only later requests of this instance.
     */
    private String mCharset = "utf-8";
    /**
     * Filled on first use by getRomVersion and getDeviceId and then reused; being static, these
     * values are shared by every instance.
     */
    private static String mRomVersion = null;
    private static String mDeviceId = null;
    private HttpRequestorParams mRequestParms;

    /**
     * A null params falls back to the default timeouts of 10 seconds each.
     */
    public HttpRequestor(HttpRequestorParams params) {
        if (params == null) {
            mRequestParms = new HttpRequestorParams();
        } else {
            this.mRequestParms = params;
        }
    }

    public HttpRequestorResult doGet(String urlStr, Map<String, Object> parmsMap) throws IOException {
        return doGet(urlStr, parmsMap, null);
    }

    public HttpRequestorResult doGet(String urlStr, Map<String, Object> parmsMap, Map<String, String> headMap)
            throws IOException {
        urlStr = genUrlWithHost(urlStr);
        String parms = genParmsString(true, parmsMap);
        // genParmsString returns an empty string for a null or empty map, and then no '?' is
        // appended.
        if (parms.length() > 0) {
            urlStr = new StringBuilder(urlStr).append('?').append(parms).toString();
        }
        SDKLogUtils.d("http[url]:" + urlStr);
        HttpURLConnection conn = openConnection(urlStr, headMap);
        conn.setRequestMethod("GET");
        return fetchResult(conn);
    }

    public byte[] doGetImage(String urlStr, Map<String, Object> parmsMap, Map<String, String> headMap)
            throws IOException {
        urlStr = genUrlWithHost(urlStr);
        String parms = genParmsString(true, parmsMap);
        if (parms.length() > 0) {
            urlStr = new StringBuilder(urlStr).append('?').append(parms).toString();
        }
        SDKLogUtils.d("http[getimage-url]:" + urlStr);
        HttpURLConnection conn = openConnection(urlStr, headMap);
        conn.setRequestMethod("GET");
        // Returns null when the status is above 300 or when reading fails.
        return fetchImageResult(conn);
    }

    /**
     * Builds the full GET URL exactly as doGet would, without opening a connection; for example,
     * path "/a" with {k: "v 1"} gives the base host followed by "/a?k=v+1".
     */
    public String genGetParmUrl(String urlstr, Map<String, Object> parmsMap) throws UnsupportedEncodingException {
        urlstr = genUrlWithHost(urlstr);
        String parms;
        try {
            parms = genParmsString(true, parmsMap);
        } catch (UnsupportedEncodingException e) {
            throw e;
        }
        if (parms.length() > 0) {
            urlstr = new StringBuilder(urlstr).append('?').append(parms).toString();
        }
        SDKLogUtils.d("http[get-url]:" + urlstr);
        return urlstr;
    }

    public HttpRequestorResult doPost(String urlStr, Map<String, Object> parmsMap) throws IOException {
        return doPost(urlStr, parmsMap, null);
    }

    public HttpRequestorResult doPost(String urlStr, Map<String, Object> parmsMap, Map<String, String> headMap)
            throws IOException {
        urlStr = genUrlWithHost(urlStr);
        SDKLogUtils.d("http[url]:" + urlStr);
        String parms = genParmsString(true, parmsMap);
        // A null header map is replaced so the Content-Length and device headers have somewhere to
        // go; a map passed by the caller is modified in place.
        if (headMap == null) {
            headMap = new HashMap<String, String>();
        }

        headMap.put("Content-Length", String.valueOf(parms.length()));
        Map<String, String> headMaps = addHeadMap(headMap);
        for (Iterator<Map.Entry<String, String>> it = headMaps.entrySet().iterator(); it.hasNext();) {
            Map.Entry<String, String> entry = it.next();
            SDKLogUtils.d("headerMap", "key = " + entry.getKey() + " and value = " + entry.getValue());
        }
        HttpURLConnection conn = openConnection(urlStr, headMaps);
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        OutputStream os = null;
        try {
            os = conn.getOutputStream();
            // The body is the same form string a GET would put after '?', written as text.
            OutputStreamWriter osw = new OutputStreamWriter(os);
            osw.write(parms);
            osw.flush();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (os != null) {
                os.close();
                os = null;
            }
        }
        // The response is read only after the body has been fully written and the stream closed.
        return fetchResult(conn);
    }

    public HttpRequestorResult doPost(String urlStr, Map<String, Object> parmsMap, Map<String, File> fileMap,
            Map<String, String> headMap) throws IOException {
        // This overload sends multipart/form-data and requires at least one file; the other doPost
        // overloads send plain form bodies.
        if (fileMap == null || fileMap.size() == 0) {
            throw new IllegalArgumentException(" The filesMap need at least one file!");
        }
        urlStr = genUrlWithHost(urlStr);
        SDKLogUtils.d("http[url]:" + urlStr);
        if (headMap == null) {
            headMap = new HashMap<String, String>();
            // A charset is only filled in when the caller passed no headers. If a caller's headMap
            // has no Accept-Charset, the body is encoded with mCharset.
            headMap.put("Accept-Charset", mCharset);
        }
        // A caller-supplied Accept-Charset decides how the text parts are encoded; without one,
        // mCharset is used.
        String charSet = headMap.get("Accept-Charset");
        if (charSet == null) {
            charSet = mCharset;
        }
        // The random 32-hex-digit suffix from genUniqueId makes it unlikely that the boundary
        // appears inside file data.
        String boundary = BOUNDARY + genUniqueId();

        headMap.put("Content-Type", "multipart/form-data; boundary=" + boundary);
        Map<String, String> headMaps = addHeadMap(headMap);
        for (Iterator<Map.Entry<String, String>> it = headMaps.entrySet().iterator(); it.hasNext();) {
            Map.Entry<String, String> entry = it.next();
            SDKLogUtils.d("headerMap", "key = " + entry.getKey() + " and value = " + entry.getValue());
        }
        HttpURLConnection conn = openConnection(urlStr, headMaps);
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        // Chunked streaming with 1 MiB chunks sends the body as it is written, so large files are
        // not held in memory and no Content-Length is needed.
        conn.setChunkedStreamingMode(1024 * 1024);

        OutputStream os = null;
        try {
            os = conn.getOutputStream();
            if (parmsMap != null && parmsMap.size() > 0) {
                // The text fields start with a CRLF, then each entry writes "--boundary", a
                // Content-Disposition line, a blank line and the value followed by CRLF; values
                // are written in their toString form, unencoded.
                StringBuffer sb = new StringBuffer(POST_NEW_LINE);
                Iterator<Map.Entry<String, Object>> it = parmsMap.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, Object> entry = it.next();
                    sb.append(POST_BODY_APPEND).append(boundary).append(POST_NEW_LINE);
                    sb.append("Content-Disposition: form-data; name=\"").append(entry.getKey()).append('"')
                            .append(POST_NEW_LINE);
                    sb.append(POST_NEW_LINE);
                    sb.append(entry.getValue()).append(POST_NEW_LINE);
                }
                os.write(sb.toString().getBytes(charSet));
            }

            if (fileMap != null && fileMap.size() > 0) {
                Iterator<Map.Entry<String, File>> itFm = fileMap.entrySet().iterator();
                while (itFm.hasNext()) {
                    Map.Entry<String, File> m = itFm.next();
                    File f = m.getValue();
                    // A missing path or a directory aborts the request with an unchecked
                    // SecureClientException of code 5. The IOException handler does not catch it,
                    // so it reaches the caller after the finally block closes the stream.
                    if (!f.exists() || !f.isFile()) {
                        throw new SecureClientException(SecureClientException.EXCEPTION_ERROR_FILE, new StringBuilder(
                                f.getAbsolutePath()).append("并不是一个合法的文件").toString());
                    }
                    StringBuffer sb = new StringBuffer();
                    sb.append(POST_BODY_APPEND).append(boundary).append(POST_NEW_LINE);
                    // The filename sent is the file's absolute path on the device.
                    sb.append("Content-Disposition: form-data; name=\"").append(m.getKey()).append("\"; filename=\"")
                            .append(f.getAbsolutePath()).append('"').append(POST_NEW_LINE);
                    sb.append("Content-Type:application/octet-stream").append(POST_NEW_LINE);
                    sb.append(POST_NEW_LINE);

                    os.write(sb.toString().getBytes(charSet));
                    DataInputStream dis = null;
                    FileInputStream fileInputStream = null;
                    try {
                        fileInputStream = new FileInputStream(f);
                        dis = new DataInputStream(fileInputStream);
                        int bytes = 0;
                        // File bytes are copied straight into the request stream in reads of up to
                        // 100 KB.
                        byte[] bufferOut = new byte[1024 * 100];
                        while ((bytes = dis.read(bufferOut)) != -1) {
                            os.write(bufferOut, 0, bytes);
                        }
                    } catch (IOException e) {
                        throw e;
                    } finally {
                        if (fileInputStream != null) {
                            fileInputStream.close();
                        }
                        if (dis != null) {
                            dis.close();
                        }
                    }
                    // A CRLF separates consecutive file parts; after the last file, the closing
                    // block below supplies it.
                    if (itFm.hasNext()) {
                        os.write(POST_NEW_LINE.getBytes(charSet));
                    }
                }
            }

            // The closing delimiter is CRLF, then "--" plus the boundary plus "--", then CRLF,
            // which ends the multipart body.
            StringBuffer endSb = new StringBuffer();
            endSb.append(POST_NEW_LINE);
            endSb.append(POST_BODY_APPEND).append(boundary).append(POST_BODY_APPEND).append(POST_NEW_LINE);
            os.write(endSb.toString().getBytes(charSet));

            os.flush();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (os != null) {
                os.close();
                os = null;
            }
        }
        return fetchResult(conn);
    }

    /**
     * Reads the whole body into a byte array for statuses up to 300; any higher status leaves data
     * null. The streams are closed and the connection disconnected in finally.
     */
    private byte[] fetchImageResult(HttpURLConnection conn) throws IOException {
        InputStream inputStream = null;
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        byte[] data = null;
        try {
            int responseCode = conn.getResponseCode();
            if (responseCode <= 300) {
                if (responseCode >= ERROR_CODE) {
                    inputStream = conn.getErrorStream();
                } else {
                    inputStream = conn.getInputStream();
                }
                byte[] buffer = new byte[1024];
                int count;
                while ((count = inputStream.read(buffer)) != -1) {
                    os.write(buffer, 0, count);
                }
                data = os.toByteArray();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (os != null) {
                os.close();
            }
            if (inputStream != null) {
                inputStream.close();
            }
            conn.disconnect();
        }
        return data;

    }

    /**
     * Reads the body as text for statuses up to 300 (input stream) or from 600 (error stream); for
     * 301 to 599 it returns a result carrying only the status code and a null body.
     */
    private HttpRequestorResult fetchResult(HttpURLConnection conn) throws IOException {
        InputStream inputStream = null;
        BufferedReader reader = null;
        int responseCode = conn.getResponseCode();
        if (responseCode >= ERROR_CODE || responseCode <= 300) {
            StringBuilder result = new StringBuilder();
            try {
                if (responseCode >= ERROR_CODE) {
                    inputStream = conn.getErrorStream();
                } else {
                    inputStream = conn.getInputStream();
                }
                // The reader uses the platform default charset, and readLine drops line
                // terminators, so a body of "a\nb" comes back as "ab".
                reader = new BufferedReader(new InputStreamReader(inputStream));
                String line = null;
                while ((line = reader.readLine()) != null) {
                    result.append(line);
                }
                return new HttpRequestorResult(responseCode, result.toString());
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } finally {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (reader != null) {
                    reader.close();
                }
                conn.disconnect();
            }
        }
        return new HttpRequestorResult(responseCode, null);
    }

    /**
     * Passes the raw connection through HttpInstrumentation.openConnection; the two-argument
     * overload casts the result to HttpURLConnection, so it expects an http or https URL.
     */
    private URLConnection openConnection(URL url) throws IOException {
        return HttpInstrumentation.openConnection(url.openConnection());
    }

    /**
     * Joins entries as name=value pairs separated by '&', in the map's iteration order. A
     * Collection value repeats the name once per element, so {a: "x y", b: [1, 2]} gives
     * "a=x+y&b=1&b=2" when encode is true. Only values are URL-encoded with mCharset; names are
     * appended as given. A null value outside a collection throws NullPointerException when encode
     * is true.
     */
    private String genParmsString(boolean encode, Map<String, Object> parmsMap) throws UnsupportedEncodingException {
        StringBuilder builder = new StringBuilder();
        if (parmsMap != null) {
            Iterator<Map.Entry<String, Object>> it = parmsMap.entrySet().iterator();
            Map.Entry<String, Object> entry;
            while (it.hasNext()) {
                entry = it.next();
                String name = entry.getKey();
                Object value = entry.getValue();
                if (value instanceof Collection) {
                    Object[] array = ((Collection<?>) value).toArray();
                    for (int i = 0; i < array.length; i++) {
                        value = array[i].toString();
                        if (encode) {
                            value = URLEncoder.encode(value.toString(), mCharset);
                        }
                        builder.append(name).append("=").append(value);
                        if (i + 1 < array.length) {
                            builder.append("&");
                        }
                    }
                } else {
                    Object tmpValue = value;
                    if (encode) {
                        tmpValue = URLEncoder.encode(value.toString(), mCharset);
                    }
                    builder.append(name).append("=").append(tmpValue);
                }
                if (it.hasNext()) {
                    builder.append("&");
                }
            }
        }
        return builder.toString();
    }

    /**
     * Sets timeouts from mRequestParms plus default Accept-Charset and keep-alive headers before
     * applying headMap; since setRequestProperty replaces a value, a caller's header of the same
     * name overrides these defaults. No network traffic happens here; it starts on the first write
     * or response read.
     */
    private HttpURLConnection openConnection(String urlStr, Map<String, String> headMap) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) openConnection((new URL(urlStr)));
        conn.setConnectTimeout(mRequestParms.getConnectTimeout());
        conn.setReadTimeout(mRequestParms.getReadTimeout());
        conn.setRequestProperty("Accept-Charset", mCharset);
        conn.setRequestProperty("Connection", "keep-alive");
        if (headMap != null) {
            Iterator<Map.Entry<String, String>> it = headMap.entrySet().iterator();
            Map.Entry<String, String> entry;
            while (it.hasNext()) {
                entry = it.next();
                conn.setRequestProperty(entry.getKey(), entry.getValue());
            }
        }
        return conn;
    }

    /**
     * Prefixes a relative path with a base host and inserts '/' only when the path lacks one; the
     * path must be non-empty because its first character is read.
     */
    private String genUrlWithHost(String url) {
        StringBuilder result;
        // The setting "neoshare.account.base" points every environment at another server, such
        // as the stand-in on this machine.
        String base = System.getProperty("neoshare.account.base");
        if (base != null && !base.isEmpty()) {
            // A trailing slash on the override is dropped so exactly one slash joins the two
            // parts; for example, a base "X/" with path "login" or "/login" gives "X/login" either
            // way.
            result = new StringBuilder(base.endsWith("/") ? base.substring(0, base.length() - 1) : base);
            if ('/' != url.charAt(0)) {
                result.append('/');
            }
            return result.append(url).toString();
        }
        // Without the override, server envs 0, 1 and 2 choose three fixed hosts, and any other
        // value falls back to the host of env 2.
        switch (HttpApis.getServerEnv()) {
        case 0:
            result = new StringBuilder("https://account-dev.example/sdk");
            break;
        case 1:
            result = new StringBuilder("https://account-test.example");
            break;
        case 2:
            result = new StringBuilder("https://account.example");
            break;
        default:
            result = new StringBuilder("https://account.example");
            break;
        }
        if ('/' != url.charAt(0)) {
            result.append('/');
        }
        result.append(url);
        return result.toString();
    }

    /**
     * The 32 hex digits of a random UUID, with the dashes removed.
     */
    private String genUniqueId() {
        return UUID.randomUUID().toString().replaceAll("-", "");
    }

    public String getCharset() {
        return mCharset;
    }

    /**
     * Affects later parameter encoding, the default Accept-Charset header, and multipart text when
     * no header supplies a charset.
     */
    public void setCharset(String charset) {
        this.mCharset = charset;
    }

    /**
     * Writes the device and version headers into the given map itself and returns that same map,
     * so the caller's map keeps them afterward and any entries with these names are overwritten.
     */
    private Map<String, String> addHeadMap(Map<String, String> headMap) {
        SDKLogUtils.d("add header params");
        headMap.put("X-Nubia-SysVer", Build.DISPLAY);
        headMap.put("X-Nubia-RomVer", getRomVersion());
        headMap.put("X-Nubia-DeviceId", getDeviceId());
        headMap.put("X-Nubia-Model", Build.DEVICE);
        // Map.get returns null when the shared map has no "apk_version" key, and then this
        // header's value is null.
        headMap.put("X-Nubia-ApkVer", HttpApis.DEVICE_INFO_MAP.get("apk_version"));
        headMap.put("X-Nubia-SdkVer", "1.1.0");
        return headMap;
    }

    /**
     * The result is the UI version plus "_" plus the Android release, for example "unknown_"
     * followed by the release when the system property is absent.
     */
    private static String getRomVersion() {
        if (mRomVersion != null) {
            return mRomVersion;
        }

        String uiVersion = getUiVersion();
        try {
            uiVersion += "_" + Build.VERSION.RELEASE;
        } catch (Exception e) {
            e.printStackTrace();
        }
        mRomVersion = uiVersion;
        return uiVersion;
    }

    /**
     * Reads a system property by reflection, because android.os.SystemProperties is not public
     * API; any failure leaves the default "unknown".
     */
    private static String getUiVersion() {
        String uiVersion = "unknown";
        try {
            Class<?> clzSystemProperties = Class.forName("android.os.SystemProperties");
            if (clzSystemProperties != null) {
                Method getter = clzSystemProperties.getDeclaredMethod("get", String.class, String.class);
                uiVersion = (String) getter.invoke(clzSystemProperties, "ro.build.rom.internal.id", "unknown");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        SDKLogUtils.e("getUiVersion:" + uiVersion);
        return uiVersion;
    }

    /**
     * Asks a separate SDK, found by reflection, for its device id; if the class or a method is
     * absent or a call fails, the id is the empty string. That outcome, empty or not, is cached
     * and not looked up again.
     */
    private static String getDeviceId() {
        String deviceId = "";
        if (mDeviceId != null) {
            return mDeviceId;
        }

        try {
            String SDK_CLS = "com.dradaria.reyun.sdk.ReYunSDK";
            Class reYunClz = Class.forName(SDK_CLS);

            if (reYunClz != null) {
                Method getInstance = reYunClz.getDeclaredMethod("getInstance");
                if (getInstance != null) {
                    // getInstance is static, so it is invoked with a null receiver, and its result
                    // is the object that getDeviceId runs on.
                    Object sdk = getInstance.invoke(null);
                    Method getId = reYunClz.getDeclaredMethod("getDeviceId");

                    if (getId != null) {
                        Object obj = getId.invoke(sdk);
                        // A non-String result is ignored and leaves the id empty.
                        if (obj instanceof String) {
                            deviceId = (String) obj;
                        }
                    }
                }
            }
        } catch (Exception e) {
            SDKLogUtils.d("getDeviceId Exception");
        }

        mDeviceId = deviceId;
        return deviceId;
    }
}
