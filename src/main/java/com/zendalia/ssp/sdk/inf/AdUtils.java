/*
 * Declares one contract for device and network identifiers, SDK version and environment settings,
 * AES and digest helpers, main-thread scheduling and screen metrics; AdUtilsImpl fulfils it by
 * delegating to static utilities. @Keep keeps the interface and its nested enum from being renamed
 * or removed by code shrinking.
 */
package com.zendalia.ssp.sdk.inf;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Handler;
import android.support.annotation.Keep;
import android.telephony.TelephonyManager;
import android.view.View;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONStringer;

@Keep
public interface AdUtils {
    /**
     * AdUtilsImpl converts to and from Config.NetEnvironment by constant name, so both enums must
     * keep the same constant names or valueOf throws IllegalArgumentException.
     */
    @Keep
    enum NetEnvironment {
        DEBUG,
        ONLINE
    }

    String getAppVersion();

    String getAppPackageName();

    int getDeviceType();

    String getOSVersion();

    String getVendor();


    String getDeviceModel();

    String getAndroidID();

    String getMcc();

    String getMno();

    String getLac();

    String getCid();

    String getIMEI();

    String getImeiMD5();

    String getImeiEnc();

    /**
     * In AdUtilsImpl, swaps a fixed placeholder token in the url for getImeiEnc(); a null or empty
     * url yields an empty string rather than null.
     */
    String replaceImeiUrl(String url);

    String getIMSI();

    String getMacAddress();

    String getDevice();

    String getCuid();

    String getClientID();

    String getDeviceID();

    String getOsVersionInt();

    float getDpi();

    double getDeviceDpi();

    String getLanguage();

    String getResolution();

    int isRoot();

    String getBluetoothMac();

    String getSerial();

    String getCpuModel();

    String getCPUSerial();

    //  初始化
    void init(String appId);

    //  设置sdk版本号
    void setSdkVersion(String version);

    //  获取请求环境
    NetEnvironment getNetEnvironment();

    //  设置请求环境
    void setNetEnvironment(NetEnvironment mode);

    /**
     * Read side of setSdkVersion; getSDKVer further down is backed by a different utility.
     */
    String getSdkVersion();
    //AES加密
    String encryptAES(String content, String key) throws Exception;

    /**
     * Like every crypto method here, failures surface as checked exceptions the caller must
     * handle.
     */
    String decryptAES(String content, String iv) throws Exception;

    String decryptAESWeb(String content, String iv) throws Exception;

    byte[] encrypt(String algorithm, String clearText, byte[] password) throws Exception;

    byte[] decrypt(String algorithm, String cipherText, byte[] password) throws Exception;

    String getMD5(String str);

    String bytesToHexString(byte[] bArray);

    /**
     * Overload taking a SIM slot index, served by a different utility than the no-argument
     * getIMEI.
     */
    String getIMEI(int simCardId);

    String getNetWorkID();

    String getSSID();

    double[] getLocation();

    /**
     * The three getConst_ methods return fixed string keys rather than device data.
     */
    String getConst_IS_FROM_NUBIA_AD();

    String getConst_AD_SLOT_ID();

    String getConst_AD_CONTENT();

    Context getContext();

    int isRoaming();

    SharedPreferences getSp();

    Handler getUiHandler();

    int getNetType();

    boolean loopWeb(String url) ;

    boolean isNetworkConnected(Context context) ;

    float getDPI() ;

    double getDeviceDPI() ;

    String getAppVer() ;

    int getNetworkType() ;

    void initUserAgent() ;

    String getWifiMacAddress() ;

     String getIpAddress(boolean isIPv4) ;

    byte[] gZip(byte[] data) ;

    boolean hasSimCard(TelephonyManager tm) ;

     int getOperatorsName() ;

    String getCellularId() ;

     int getLksd() ;

    JSONStringer getNeighboringCellInfo(JSONStringer jss) ;

    String getBssId() ;

    int getRssi() ;

    int getSDK_INT() ;

    /**
     * Takes a Context, unlike init(String), and is handled by a different utility.
     */
    void init(Context context,boolean isDebug) ;

    Resources getResources() ;

    void showToastSafe(String str) ;

    /**
     * One overload measures with the given context, the other without one; both pass includeDecor
     * through.
     */
    int[] getScreenSize(Context context, boolean includeDecor) ;

    int[] getScreenSize(boolean includeDecor) ;

    boolean isPortrait() ;

    //判断是否是快速点击
    boolean isFastDoubleClick() ;


    boolean checkIntervalTime(String key, long time, long checkInterval) ;

    /**
     * parseInputString accepts the BufferedInputStream type that this method returns, so the two
     * can be chained.
     */
    BufferedInputStream decodeInputStream(InputStream is, String charset) throws IOException ;

    String parseInputString(BufferedInputStream bis) throws Exception ;

    /**
     * runInMainThread, post, postDelayed and removeCallbacks form the main-thread scheduling
     * group.
     */
    void runInMainThread(Runnable runnable) ;

   void post(Runnable runnable) ;

    void postDelayed(Runnable runnable ,long delay) ;

    void removeCallbacks(Runnable runnable) ;

    boolean isRunInMainThread() ;

    void removeSelf(View view) ;

    String getPkgName() ;

    String getSDKVer() ;

    int dp2px(float dpValue) ;
}
