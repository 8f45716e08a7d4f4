/*
 * Implements AdUtils as a thin adapter that keeps no state of its own; most methods are one-line
 * forwards to static utilities. Identity and device getters read from Config, network and
 * telephony values from NetworkUtils, build, location and compression helpers from BuildInfo,
 * crypto and hashing from UrlUtils, and context, preference, threading and screen helpers from
 * SdkUtils. Since nothing is cached here, each call reflects what those utilities hold at that
 * moment, and their failures reach the caller unchanged.
 */
package com.zendalia.ssp.sdk.inf;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Handler;
import android.support.annotation.Keep;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.zendalia.ssp.base.core.common.Config;
import com.zendalia.ssp.base.utils.BuildInfo;
import com.zendalia.ssp.base.utils.NetworkUtils;
import com.zendalia.ssp.base.utils.SdkUtils;
import com.zendalia.ssp.base.utils.UrlUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONStringer;

public class AdUtilsImpl implements AdUtils {
    @Keep
    public AdUtilsImpl() {
        Log.d("AdModule", "AdUtilsImpl " + this + " @ " + getClass().getClassLoader());
    }

    /**
     * The Config getters from here on are passed through exactly as called, with no caching, null
     * handling or formatting added here.
     */
    @Override
    public String getAppVersion() {
        return Config.getModel();
    }

    @Override
    public String getAppPackageName() {
        return Config.getPackageName2();
    }

    @Override
    public int getDeviceType() {
        return Config.getApiLevel();
    }

    @Override
    public String getOSVersion() {
        return Config.getManufacturer();
    }

    @Override
    public String getVendor() {
        return Config.getBrand();
    }

    @Override
    public String getDeviceModel() {
        return Config.getResolution();
    }

    @Override
    public String getAndroidID() {
        return Config.getOsId();
    }

    @Override
    public String getMcc() {
        return Config.getCountryCode();
    }

    @Override
    public String getMno() {
        return Config.getMnc();
    }

    @Override
    public String getLac() {
        return Config.getKernelVersion();
    }

    @Override
    public String getCid() {
        return Config.getRom();
    }

    @Override
    public String getIMEI() {
        return Config.getImei();
    }

    @Override
    public String getImeiMD5() {
        return Config.getEncryptedImei();
    }

    @Override
    public String getImeiEnc() {
        return Config.getCuid();
    }

    /**
     * TextUtils.isEmpty covers both null and "", and both return "". String.replace is literal and
     * replaces every occurrence, so a url holding the token twice gets two substitutions; it
     * throws NullPointerException if getImeiEnc() returns null.
     */
    @Override
    public String replaceImeiUrl(String url) {
        if (!TextUtils.isEmpty(url)) {
            return url.replace("$FFFFFFFF#FFFFFFFF$", getImeiEnc());
        }
        return "";
    }

    @Override
    public String getIMSI() {
        return Config.getClientId();
    }

    @Override
    public String getMacAddress() {
        return Config.getSerialNumber();
    }

    @Override
    public String getDevice() {
        return Config.getScreenSize();
    }

    @Override
    public String getCuid() {
        return Config.getUuid();
    }

    @Override
    public String getClientID() {
        return Config.getAndroidId();
    }

    @Override
    public String getDeviceID() {
        return Config.getDeviceId();
    }

    @Override
    public String getOsVersionInt() {
        return Config.getOsVersion();
    }

    @Override
    public float getDpi() {
        return Config.getBrightness();
    }

    @Override
    public double getDeviceDpi() {
        return Config.getLongitude();
    }

    @Override
    public String getLanguage() {
        return Config.getOperator();
    }

    @Override
    public String getResolution() {
        return Config.getMac();
    }

    @Override
    public int isRoot() {
        return Config.getRooted();
    }

    @Override
    public String getBluetoothMac() {
        return Config.getNetworkOperator();
    }

    @Override
    public String getSerial() {
        return Config.getCarrierName();
    }

    @Override
    public String getCpuModel() {
        return Config.getWifiMac();
    }

    @Override
    public String getCPUSerial() {
        return Config.getBluetoothMac();
    }

    /**
     * Sets up Config with only the app id; the Context overload further down goes to SdkUtils
     * instead.
     */
    @Override
    public void init(String appid) {
        Config.initSdk(appid);
    }

    @Override
    public void setSdkVersion(String version) {
        Config.setSdkVersion(version);
    }

    /**
     * Maps by constant name, so Config's DEBUG becomes NetEnvironment.DEBUG; a Config constant
     * with no same-named counterpart makes valueOf throw IllegalArgumentException.
     */
    @Override
    public NetEnvironment getNetEnvironment() {
        return NetEnvironment.valueOf(Config.getEnvironment().name());
    }

    /**
     * The reverse mapping; a null mode throws NullPointerException at mode.name().
     */
    @Override
    public void setNetEnvironment(NetEnvironment mode) {
        Config.setEnvironment(Config.NetEnvironment.valueOf(mode.name()));
    }

    /**
     * Reads the static field directly instead of through a getter; getSDKVer below is a separate
     * source backed by SdkUtils.
     */
    @Override
    public String getSdkVersion() {
        return Config.sdkVersion;
    }

    /**
     * The five crypto methods pass their arguments unchanged to UrlUtils and let its exceptions
     * propagate; key, iv and algorithm are not checked here.
     */
    @Override
    public String encryptAES(String content, String key)
            throws Exception {
        return UrlUtils.encryptAes(content, key);
    }

    @Override
    public String decryptAES(String content, String iv) throws Exception {
        return UrlUtils.decryptAes(content, iv);
    }

    @Override
    public String decryptAESWeb(String content, String iv) throws Exception {
        return UrlUtils.decryptAesWeb(content, iv);
    }

    @Override
    public byte[] encrypt(String algorithm, String clearText, byte[] password) throws Exception {
        return UrlUtils.encrypt(algorithm, clearText, password);
    }

    @Override
    public byte[] decrypt(String algorithm, String cipherText, byte[] password) throws Exception {
        return UrlUtils.decrypt(algorithm, cipherText, password);
    }

    @Override
    public String getMD5(String str) {
        return UrlUtils.md5(str);
    }

    @Override
    public String bytesToHexString(byte[] bArray) {
        return UrlUtils.bytesToHexString(bArray);
    }

    /**
     * Per-SIM lookup uses NetworkUtils, while the no-argument getIMEI reads Config.
     */
    @Override
    public String getIMEI(int simCardId) {
        return NetworkUtils.getImei(simCardId);
    }

    /**
     * These constant getters return fixed literals independent of device state, so their values
     * are the same on every call.
     */
    @Override
    public String getConst_IS_FROM_NUBIA_AD() {
        return "isFromNubiaAd";
    }

    @Override
    public String getConst_AD_SLOT_ID() {
        return "adSlotId";
    }

    @Override
    public String getConst_AD_CONTENT() {
        return "adContent";
    }

    /**
     * NetworkUtils backs the network-type, connectivity, address, wifi, signal and roaming queries
     * below; getNetType and getNetworkType call two separate NetworkUtils methods.
     */
    @Override
    public int getNetType() {
        return NetworkUtils.getNetType();
    }
    @Override
    public boolean isNetworkConnected(Context context) {
        return NetworkUtils.isNetworkConnected(context);
    }

    @Override
    public int getNetworkType() {
        return NetworkUtils.getNetworkType();
    }
    @Override
    public String getWifiMacAddress() {
        return NetworkUtils.getWifiMacAddress();
    }
    @Override
    public String getIpAddress(boolean isIPv4) {
        return NetworkUtils.getIpAddress(isIPv4);
    }

    @Override
    public String getNetWorkID() {
        return NetworkUtils.getNetworkId();
    }

    @Override
    public String getSSID() {
        return NetworkUtils.getSsid();
    }

    @Override
    public int getLksd() {
        return NetworkUtils.getLksd();
    }

    @Override
    public int getRssi() {
        return NetworkUtils.getRssi();
    }

    @Override
    public int isRoaming() {
        return NetworkUtils.isRoaming();
    }

    /**
     * Passes the caller's JSONStringer to NetworkUtils and returns whatever that call returns.
     */
    @Override
    public JSONStringer getNeighboringCellInfo(JSONStringer jss) {
        return NetworkUtils.getNeighboringCellInfo(jss);
    }
    /**
     * From here through gZip, values come from BuildInfo, including telephony, location and
     * user-agent setup.
     */
    @Override
    public int getSDK_INT() {
        return BuildInfo.getSdkInt();
    }
    @Override
    public int getOperatorsName() {
        return BuildInfo.getOperatorsName();
    }
    @Override
    public boolean hasSimCard(TelephonyManager tm) {
        return BuildInfo.hasSimCard(tm);
    }
    @Override
    public String getCellularId() {
        return BuildInfo.getCellularId();
    }
    @Override
    public String getBssId() {
        return BuildInfo.getBssId();
    }
    @Override
    public double[] getLocation() {
        return BuildInfo.getLocation();
    }
    @Override
    public boolean loopWeb(String url) {
        return BuildInfo.loopWeb(url);
    }
    @Override
    public float getDPI() {
        return BuildInfo.getDpi();
    }
    @Override
    public double getDeviceDPI() {
        return BuildInfo.getDeviceDpi();
    }

    @Override
    public String getAppVer() {
        return BuildInfo.getAppVer();
    }
    @Override
    public void initUserAgent() {
        BuildInfo.initUserAgent();
    }
    @Override
    public byte[] gZip(byte[] data) {
        return BuildInfo.gzip(data);
    }

    /**
     * SdkUtils backs the rest: application context, preferences, the main-thread handler and
     * posting, screen metrics, click throttling, view removal and stream helpers.
     */
    @Override
    public Context getContext() {
        return SdkUtils.getAppContext();
    }

    /**
     * The boolean is forwarded as the second argument of SdkUtils.init; only its position matters,
     * not its parameter name.
     */
    @Override
    public void init(Context context, boolean justMainProcess) {
        SdkUtils.init(context, justMainProcess);
    }

    @Override
    public SharedPreferences getSp() {
        return SdkUtils.getAdInfoPrefs();
    }

    @Override
    public Handler getUiHandler() {
        return SdkUtils.getMainHandler();
    }

    @Override
    public void runInMainThread(Runnable runnable) {
        SdkUtils.runOnUiThread(runnable);
    }

    @Override
    public void post(Runnable runnable) {
        SdkUtils.postToMainThread(runnable);
    }

    /**
     * delayMills is passed on unchanged as the delay.
     */
    @Override
    public void postDelayed(Runnable runnable, long delayMills) {
        SdkUtils.postToMainThreadDelayed(runnable,delayMills);
    }

    @Override
    public void removeCallbacks(Runnable runnable) {
        SdkUtils.removeMainThreadCallbacks(runnable);
    }

    @Override
    public boolean isRunInMainThread() {
        return SdkUtils.isMainThread();
    }

    @Override
    public Resources getResources() {
        return SdkUtils.getResources2();
    }

    @Override
    public void showToastSafe(String str) {
        SdkUtils.showToast(str);
    }

    /**
     * Both overloads pass the include-decor flag b through; the context-free one leaves the choice
     * of context to SdkUtils.
     */
    @Override
    public int[] getScreenSize(Context context, boolean b) {
        return SdkUtils.getScreenSize(context,b);
    }

    @Override
    public int[] getScreenSize(boolean b) {
        return SdkUtils.getScreenSize(b);
    }

    @Override
    public boolean isPortrait() {
        return SdkUtils.isPortrait();
    }

    @Override
    public boolean isFastDoubleClick() {
        return SdkUtils.isDoubleClick();
    }

    @Override
    public void removeSelf(View view) {
        SdkUtils.removeViewFromParent(view);
    }

    @Override
    public String getSDKVer() {
        return SdkUtils.getSdkVersion();
    }

    @Override
    public String getPkgName() {
        return SdkUtils.getSdkPackageName();
    }

    /**
     * All three arguments go to SdkUtils.isIntervalElapsed in the same order: key, time,
     * checkInterval.
     */
    @Override
    public boolean checkIntervalTime(String key, long time, long checkInterval) {
        return SdkUtils.isIntervalElapsed(key,time,checkInterval);
    }

    /**
     * type is forwarded as the charset argument named in the interface.
     */
    @Override
    public BufferedInputStream decodeInputStream(InputStream is, String type) throws IOException {
        return SdkUtils.openDecodedStream(is,type);
    }

    @Override
    public String parseInputString(BufferedInputStream bis) throws Exception {
        return SdkUtils.readStreamAsString(bis);
    }

    @Override
    public int dp2px(float dpValue) {
        return SdkUtils.dpToPx(dpValue);
    }
}
