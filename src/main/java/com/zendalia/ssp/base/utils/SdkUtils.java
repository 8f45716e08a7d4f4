/*
 * Static helpers for an Android SDK that hold the application Context and a main-thread Handler,
 * and give UI-thread posting, screen metrics, click debouncing and stream decoding on top of them.
 * init must run first, because most methods reach getAppContext() or getMainHandler(), and both
 * stay null until it does. A second group builds the patch-server request. buildPatchParams
 * collects app, device-identifier and build-property data through getJsonPatchValue, getMeid and
 * getImeiList, passes the map to the encryption client, and flattens it with buildQueryString.
 * Most methods catch their own exceptions and return a fallback value instead of throwing.
 */
package com.zendalia.ssp.base.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.Toast;

import cn.dradaria.upgrade.util.encode.InterceptorClientException;
import cn.dradaria.upgrade.util.encode.crypto.DefaultEncryptClient;
import cn.dradaria.upgrade.util.encode.crypto.EncryptClient;

import com.zendalia.ssp.base.AppConstants;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import org.json.JSONObject;

public class SdkUtils {
    /**
     * 全局内存缓存的Context对象
     */
    private static Context appContext;
    /**
     * 全局handler
     */
    private static Handler mainHandler;

    /**
     * 获取全局内存缓存的Context
     * 
     * @return ApplicationContext
     */
    public static Context getAppContext() {
        return appContext;
    }

    /**
     * 初始化
     * 
     * @param context
     * @param isDebug
     */
    public static synchronized void init(Context context, boolean isDebug) {
        // Only the application Context is kept, so a short-lived Activity passed in is not held by
        // the static field.
        appContext = context.getApplicationContext();
        // The Handler is created only once, so later init calls can replace the Context but keep
        // the first Handler.
        if (mainHandler == null) {
            mainHandler = new Handler(appContext.getMainLooper());
        }
        // Debug builds get log level 5 and release builds get 0.
        Logger.setLogLevel(isDebug ? 5 : 0);
    }

    /**
     * 获取广告请求信息存储的SharedPreferences文件
     * 
     * @return
     */
    public static SharedPreferences getAdInfoPrefs() {
        // Private preferences file shared by the ad-info reads, including isIntervalElapsed.
        return getAppContext().getSharedPreferences("nubia_ad_info",
                Context.MODE_PRIVATE);
    }

    /**
     * 获取主线程的handler
     * 
     * @return 主线程Handler对象
     */
    public synchronized static Handler getMainHandler() {
        return mainHandler;
    }

    /**
     * 把Runnable放到主线程中执行
     * 
     * @param runnable Runnable对象
     */
    public static void runOnUiThread(Runnable runnable) {
        // Runs the task synchronously when already on the main thread, otherwise queues it, so
        // calls from the UI thread keep their order with the caller's code.
        if (isMainThread()) {
            runnable.run();
        } else {
            postToMainThread(runnable);
        }
    }

    /**
     * 把Runnable放到主线程中执行
     * 
     * @param runnable Runnable对象
     */
    public static void postToMainThread(Runnable runnable) {
        // Throws NullPointerException if init has not run, since the Handler is still null.
        getMainHandler().post(runnable);
    }

    /**
     * 把Runnabled到主线程的消息队列中；delayMillis毫秒后执行
     * 
     * @param runnable Runnabled
     * @param delayMillis delayMillis毫秒后执行
     */
    public static void postToMainThreadDelayed(Runnable runnable,
            long delayMillis) {
        getMainHandler().postDelayed(runnable, delayMillis);
    }

    /**
     * 移除主线程消息队列中的Runnable
     * 
     * @param runnable Runnable
     */
    public static void removeMainThreadCallbacks(Runnable runnable) {
        getMainHandler().removeCallbacks(runnable);
    }

    /**
     * 判断当前线程是否是主线程
     * 
     * @return 是否是UI主线程
     */
    public static boolean isMainThread() {
        // Treats the thread whose id is 1 as the main thread; any other id sends runOnUiThread
        // through the Handler.
        return (Thread.currentThread().getId() == 1);
    }

    /**
     * 获取应用程序包内的资源
     * 
     * @return 返回Resources对象
     */
    public static Resources getResources2() {
        return getAppContext().getResources();
    }

    /**
     * 显示一般的toast
     * 
     * @param message 显示消息
     */
    public static void showToast(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Runs through runOnUiThread because a Toast must be created and shown on the main
                // thread.
                Toast.makeText(getAppContext(), message, Toast.LENGTH_SHORT)
                        .show();
            }
        });
    }

    /**
     * 获取当前屏幕尺寸
     * 
     * @param context
     * @param isDense 为true且非竖屏时交换宽高
     * @return 数组大小为2, int[] { width, height };
     */
    public static int[] getScreenSize(Context context, boolean isDense) {
        int[] screenSize = null;
        try {
            // A null context falls back to the application context stored by init.
            if (null == context) {
                context = getAppContext();
            }
            Display display = ((WindowManager) context
                    .getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay();

            // Orientation comes from the application context's configuration, not the passed
            // context. An undefined or square orientation also counts as not portrait, so those
            // cases swap too.
            if (isDense && !isPortrait()) {
                // Height goes first here, so in landscape a 1920x1080 display is reported as
                // {1080, 1920}.
                screenSize = new int[] {
                        display.getHeight(), display.getWidth()
                };
            } else {
                screenSize = new int[] {
                        display.getWidth(), display.getHeight()
                };
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, such as a null context before init, yields {0, 0} instead of an
            // exception.
            screenSize = new int[] {
                    0, 0
            };
        }
        return screenSize;
    }

    /**
     * 获取当前屏幕尺寸
     * 
     * @param isDense 为true且非竖屏时交换宽高
     * @return 数组大小为2, int[] { width, height };
     */
    public static int[] getScreenSize(boolean isDense) {
        return getScreenSize(null, isDense);
    }

    /**
     * 当前屏幕是否是纵向模式
     * 
     * @return
     */
    public static boolean isPortrait() {
        int oritention = getAppContext().getResources().getConfiguration().orientation;
        // Only ORIENTATION_PORTRAIT returns true; landscape and every other value return false.
        if (oritention == Configuration.ORIENTATION_LANDSCAPE) {
            return false;
        } else if (oritention == Configuration.ORIENTATION_PORTRAIT) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Time of the last click that was not counted as a double click; it starts at 0, so the first
     * call is never a double click.
     */
    private static long lastCallTime;

    /**
     * 是否是连续点击
     * 
     * @return 连续点击返回true
     */
    public static boolean isDoubleClick() {
        long now = System.currentTimeMillis();
        long diff = now - lastCallTime;
        boolean result = false;
        // The timestamp is updated only on a non-double click, so the 500 ms window is measured
        // from the last accepted click. Calls at 0, 300 and 600 ms give false, true, false,
        // because the third is 600 ms after the first.
        if (0 < diff && diff < 500) {
            result = true;
        } else {
            lastCallTime = now;
        }
        return result;
    }

    /**
     * removeSelfFromParent
     * 
     * @param view
     */
    public static void removeViewFromParent(View view) {
        Logger.debug(" -----  removeSelf  -----");
        // Exceptions from removeView are swallowed, and a view with no parent, or a parent that is
        // not a ViewGroup, is left as is.
        try {
            if (view != null) {
                ViewParent vp = view.getParent();
                if (vp != null && vp instanceof ViewGroup) {
                    ((ViewGroup) vp).removeView(view);
                }
            }
        } catch (Exception e) {
        }
    }

    public static String getSdkVersion() {
        return "1.44.6";
    }

    /**
     * 获取SDK包名前缀
     * 
     * @return
     */
    public static String getSdkPackageName() {
        String packageName = "";
        try {
            String className = SdkUtils.class.getName();
            // Removes everything from ".base" onward, so "com.zendalia.ssp.base.utils.SdkUtils"
            // becomes "com.zendalia.ssp".
            packageName = className.replaceAll("\\.base.+", "");
        } catch (Exception e) {
            Logger.error("获取SDK包名出错");
        }
        return packageName;
    }

    /**
     * 根据时间;间隔一定时间后返回true
     * 
     * @param key
     * @param delay 延迟时间
     * @param defaultValue 默认值
     * @return
     */
    public static boolean isIntervalElapsed(String key, long delay,
            long defaultValue) {
        // A missing key falls back to defaultValue. With a default of 0, any positive delay counts
        // as elapsed at once, since the current epoch time is far larger.
        return (System.currentTimeMillis() - SdkUtils
                .getAdInfoPrefs().getLong(key, defaultValue)) >= delay;
    }

    /**
     * 获取字节输入输出流
     * 
     * @param inputStream
     * @param contentEncoding
     * @return
     * @throws IOException
     */
    public static BufferedInputStream openDecodedStream(
            InputStream inputStream, String contentEncoding) throws IOException {
        // An empty or null encoding returns the raw stream buffered.
        if (TextUtils.isEmpty(contentEncoding)) {
            return new BufferedInputStream(inputStream);
        } else {
            // The comparison ignores case, so "GZIP" and "gzip" both decompress; unknown encodings
            // pass through undecoded.
            if (contentEncoding.toLowerCase().equals("gzip")) {
                return new BufferedInputStream(new GZIPInputStream(inputStream));
            } else if (contentEncoding.toLowerCase().equals("deflate")) {
                return new BufferedInputStream(new InflaterInputStream(
                        inputStream));
            } else {
                return new BufferedInputStream(inputStream);
            }
        }
    }

    /**
     * 将输入流转化为字符串
     */
    public static String readStreamAsString(BufferedInputStream inputStream)
            throws Exception {
        String content = null;
        // A null stream returns null without reading.
        if (inputStream != null) {
            BufferedReader br = null;
            try {
                StringBuilder response = new StringBuilder();
                br = new BufferedReader(new InputStreamReader(inputStream,
                        "UTF-8"));
                String strRead = null;
                // readLine drops line terminators, so lines are joined with no separator: "a\nb"
                // becomes "ab". Each line is also written to the debug log.
                while ((strRead = br.readLine()) != null) {
                    Logger.debug(strRead);
                    response.append(strRead);
                }
                content = new String(response);
            } finally {
                // Both the stream and the reader are closed even when reading throws, and the
                // exception still reaches the caller.
                IoUtils.closeQuietly(inputStream);
                IoUtils.closeQuietly(br);
            }
        }

        return content;
    }

    /**
     * 根据手机的分辨率从 dip 的单位 转成为 px
     * 
     * @param dipValue 字体大小
     * @return px
     */
    public static int dpToPx(float dipValue) {
        float scale = getAppContext().getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to nearest: at density 2.75, 10 dp gives 27.5 +
        // 0.5, which truncates to 28.
        return (int) (dipValue * scale + 0.5f);
    }

    /**
     * 获取APK文件名
     * 
     * @param str 任何包含有效的文件名的字符串
     * @return 返回extension文件名;
     */
    public static String getApkFileName(String str) {
        String text = "apk";
        try {
            String filePattern = "[\\w]+[\\.](" + text + ")";
            Pattern p = Pattern.compile(filePattern);
            Matcher m = p.matcher(str);

            if (m.find()) {
                return m.group();
            }
        } catch (Exception e) {
        }

        // When nothing matches, or the match throws, the name is the digest of the whole input
        // plus ".apk".
        return UrlUtils.digest(str) + "." + text;
    }

    /**
     * 判断是否合法的文件名
     * 
     * @param fileName
     * @return true 或 false
     */
    public static boolean isValidFileName(String fileName) {
        boolean flag = true;
        try {
            // The name must be at least two characters. The first and last characters cannot be
            // whitespace or any of \ / : * ? " < > |, and the last also cannot be a dot; inner
            // characters may also be plain spaces. So "a.txt" passes and "file." fails. A null
            // name throws inside the try, which leaves flag at true.
            flag = fileName
                    .matches("[^\\s\\\\/:\\*\\?\\\"<>\\|](\\x20|[^\\s\\\\/:\\*\\?\\\"<>\\|])*[^\\s\\\\/:\\*\\?\\\"<>\\|\\.]$");
        } catch (Exception e) {
        }
        return flag;
    }

    /**
     * 构建补丁服务器请求参数
     * 
     * @return
     */
    public static String buildPatchParams() {
        // Any exception while building or encrypting makes the method return an empty string.
        String queryString = "";
        try {
            EncryptClient encry = new DefaultEncryptClient();
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("version_code", 1); // 版本code号
            params.put("version_name", getSdkVersion());// 当前的版本名
            params.put("check_sum", UrlUtils.digest("ad"));
            params.put("unique_key", AppConstants.uniqueKey);
            // Device and build data goes in as one JSON string, built by getJsonPatchValue.
            params.put("patch_value",
                    getJsonPatchValue(getAppContext()));// 补丁语句,用于匹配用户的匹配条件
            params.put("auth_token_id", AppConstants.authTokenId);
            // 加密
            encry.encryptParams(params, AppConstants.cipherKey, AppConstants.authTokenId);
            // 构建URL请求参数
            queryString = buildQueryString(false, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return queryString;
    }

    /**
     * 获取补丁语句,用于匹配用户的匹配条件
     * 
     * @return JSON对象
     */
    public static String getJsonPatchValue(Context context) {
        JSONObject object = new JSONObject();
        try {
            if (null != context) {
                String app = context.getPackageName();
                object.put("app", app);
                Logger.debug("getJsonPatchValue app:" + app);
                // 获取meid,与imei以逗号拼接
                String meid = getMeid(context.getApplicationContext());
                List<String> imeis = getImeiList(context.getApplicationContext());
                // Chains MEID and IMEIs into one comma-separated string, MEID first. With MEID "M"
                // and IMEIs [I1, I2] the result is "M,I1,I2". With a null MEID it is "I1,I2", and
                // with no IMEIs it is the MEID alone.
                for (String imei : imeis) {
                    if (!TextUtils.isEmpty(meid)) {
                        imei = meid + "," + imei;
                    }
                    meid = imei;
                }
                // When the value is null, JSONObject.put removes the key, so "imei" is then absent
                // from the output.
                object.put("imei", meid);
            }
            // The build properties are read through reflection even when context is null. A
            // failure here keeps the keys already added and returns the partial object.
            Class SystemProperties = Class.forName("android.os.SystemProperties");
            Method method = SystemProperties.getMethod("get", String.class);
            String rom = (String) method.invoke(null, "ro.build.rom.internal.id");
            String mobile = (String) method.invoke(null, "ro.product.model");
            object.put("rom", rom);
            object.put("mobile_type", mobile);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return object.toString();
    }

    /**
     * 获取MEID
     */
    @SuppressLint("NewApi")
    public static String getMeid(Context context) {
        String meidString = null;
        try {
            // Reads the preferred SIM slot from global settings, defaulting to slot 0 when the
            // setting is absent.
            int defaultSlot = Settings.Global.getInt(context.getContentResolver(),
                "config.pre_primary_slot", 0);
            String pkg = "cn.dradaria.telframeadapter.common.NBTelephonyManager";
            // 反射获取到默认实例的类
            Class cls = Class.forName(pkg);
            // 反射获取到getDefault方法
            Method defaultMetd = cls.getDeclaredMethod("getDefault");
            // 反射调用getDefault方法
            Object obj = defaultMetd.invoke(null);
            // 反射调用getMeid方法,参数为默认SIM卡槽
            Method meidMethod = cls.getDeclaredMethod("getMeid", int.class);
            // The MEID is read for the preferred slot only, and any reflection or invocation
            // failure returns null.
            meidString = (String) meidMethod.invoke(obj, defaultSlot);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return meidString;
    }

    @SuppressLint("NewApi")
    public static List<String> getImeiList(Context context) {
        List<String> imeis = new ArrayList<String>();
        try {
            // Preferred slot, defaulting to 0; in multi-SIM mode the other slot is derived from
            // it.
            int defaultSlot = Settings.Global.getInt(context.getContentResolver(),
                "config.pre_primary_slot", 0);
            Class telMgr = Class.forName("android.telephony.TelephonyManager");
            Class[] parames = {
                Context.class
            };
            // Builds a TelephonyManager through its Context constructor by reflection instead of
            // the system service.
            Constructor c = telMgr.getConstructor(parames);
            Object[] p = new Object[] {
                    context.getApplicationContext()
            };
            Object obj = c.newInstance(p);
            Method isMultiSimEnabledMeth = telMgr
                    .getDeclaredMethod("isMultiSimEnabled");
            boolean isMultiSimEnabled = (Boolean) isMultiSimEnabledMeth
                    .invoke(obj);

            // Both getImei overloads are looked up before the branch, so if either is missing the
            // list comes back empty.
            Method getDeviceIdMeth0 = telMgr
                    .getDeclaredMethod("getImei", new Class[] {
                        int.class
                    });
            Method getDeviceIdMeth = telMgr
                    .getDeclaredMethod("getImei", new Class[] {});
            if (isMultiSimEnabled) {
                String imeiString0 = (String) getDeviceIdMeth0.invoke(obj,
                        defaultSlot);
                if (!TextUtils.isEmpty(imeiString0)) {
                    imeis.add(imeiString0);
                }

                // Switches between slots 0 and 1, so a preferred slot of 0 queries slot 1 next and
                // any other value queries slot 0.
                defaultSlot = defaultSlot == 0 ? 1 : 0;
                String imeiString1 = (String) getDeviceIdMeth0.invoke(obj,
                        defaultSlot);
                // The second slot's IMEI is skipped when empty or identical to the first, so the
                // list holds at most two distinct values.
                if (!TextUtils.isEmpty(imeiString1)
                        && !imeis.contains(imeiString1)) {
                    imeis.add(imeiString1);
                }
            } else {
                String imeiString = (String) getDeviceIdMeth.invoke(obj);
                if (!TextUtils.isEmpty(imeiString)
                        && !imeis.contains(imeiString)) {
                    imeis.add(imeiString);
                }
            }
        } catch (Exception e) {
        }
        // Never null. A failure part way keeps the IMEIs already added, so the list may hold zero,
        // one or two entries.
        return imeis;
    }

    /**
     * Flattens params into key=value pairs joined by "&", URL-encoding values only when isEncoder
     * is true.
     */
    private static String buildQueryString(boolean isEncoder,
            Map<String, Object> params) {
        StringBuffer urlParam = new StringBuffer();
        if (params != null) {
            try {
                for (Iterator<Map.Entry<String, Object>> it = params
                        .entrySet().iterator(); it.hasNext();) {
                    Map.Entry<String, Object> ent = it.next();
                    String key = ent.getKey();
                    Object value = ent.getValue();
                    // Collections become arrays, so each element is written as its own pair: {"a":
                    // [1, 2]} becomes "a=1&a=2".
                    if (value instanceof Collection) {
                        value = ((Collection) value).toArray();
                    }

                    if (value.getClass().isArray()) {
                        Object[] array = (Object[]) value;
                        for (int i = 0; i < array.length; i++) {
                            String str = array[i].toString();
                            if (isEncoder) {
                                str = URLEncoder.encode(str, "utf-8");
                            }
                            urlParam.append(key).append("=").append(str);
                            if (i + 1 < array.length) {
                                urlParam.append("&");
                            }
                        }
                    } else {
                        if (isEncoder) {
                            value = URLEncoder.encode(value.toString(), "utf-8");
                        }
                        urlParam.append(key).append("=").append(value);
                    }

                    // The separator is added only between entries, so the result has no leading or
                    // trailing "&".
                    if (it.hasNext()) {
                        urlParam.append("&");
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return urlParam.toString();
    }

    public static String decryptString(String source) {
        String decryString = null;
        // Null or empty input returns null, while a decryption failure returns an empty string;
        // callers can tell these two cases apart.
        if (source != null && !TextUtils.isEmpty(source)) {
            decryString = "";
            EncryptClient encrypt = new DefaultEncryptClient();
            try {
                // Uses the same cipher key and token id that buildPatchParams uses for encryption.
                decryString = encrypt.decrypt(source, AppConstants.cipherKey, AppConstants.authTokenId);
            } catch (InterceptorClientException e) {
                e.printStackTrace();
            }
        }
        return decryString;
    }

    /**
     * 判断当前是否不在静默时间段(23:50-00:10, 11:50-12:10)内
     * 
     * @return
     */
    public static boolean isQuietTime() {
        Calendar now = Calendar.getInstance(); 
        int hour = now.get(Calendar.HOUR_OF_DAY);
        int mMinute = now.get(Calendar.MINUTE);
        // Time of day in minutes after midnight, for example 12:05 gives 725.
        int minuteOfDay = hour * 60 + mMinute;
        int start = 23 * 60 + 50;
        int end = 10;
        int start1 = 11 * 60 + 50;
        int end1 = 12 * 60 + 10;
        Logger.debug("minuteOfDay:" + minuteOfDay + ",start:" + start + ",end:"
                + end + ",start1:" + start1 + ",end1:" + end1);
        // Returns true only for minutes strictly between 10 and 710 (00:10 to 11:50) or between
        // 730 and 1430 (12:10 to 23:50). The boundaries themselves and the two 20-minute windows
        // give false: 08:00 (480) is true, and 12:00 (720) and 00:10 (10) are false.
        if ((minuteOfDay < start && minuteOfDay > end1)
                || (minuteOfDay > end && minuteOfDay < start1)) {
            return true;
        } else {
            return false;
        }
    }
}
