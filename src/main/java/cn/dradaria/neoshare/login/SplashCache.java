/*
 * Persists the latest splash-screen description in the private "splash" SharedPreferences file and
 * rebuilds a SplashInfo from it. The same file also holds a few standalone values, and a helper
 * builds the local path for a downloaded splash image. Every method opens that same file, and
 * writes go through apply(), so they reach disk asynchronously.
 */
package cn.dradaria.neoshare.login;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.constants.Constant;
import cn.dradaria.neoshare.login.model.AdInfo;
import cn.dradaria.neoshare.login.model.SplashInfo;
import org.apache.commons.codec.digest.DigestUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SplashCache {

    public static void saveSplash(SplashInfo splash) {
        if (splash != null) {
            Context context = XApplication.getContext();
            // All splash data lives in the "splash" preferences file, opened in private mode.
            SharedPreferences pref = context.getSharedPreferences("splash", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("begintime", splash.getBeginTime());
            editor.putString("endtime", splash.getEndTime());
            editor.putString("url_nologo", splash.getUrl());
            editor.putInt("type", splash.getType());
            editor.putString("content", splash.getContent());
            // A URL ending in .gif stores cover_type 2, and anything else, including an empty URL,
            // stores 1. The test is case-sensitive, so .GIF gets 1.
            if (!TextUtils.isEmpty(splash.getUrl()) && splash.getUrl().endsWith(".gif")) {
                editor.putInt("cover_type", 2);
            } else {
                editor.putInt("cover_type", 1);
            }
            editor.putInt("code", splash.getResultCode());

            // Only the first ad is stored, and only when it has an ad code. Keys not written in
            // this edit keep their earlier values.
            if (splash.getAds() != null && splash.getAds().size() > 0) {
                AdInfo ad = splash.getAds().get(0);
                if (ad != null && ad.hasAdCode()) {
                    editor.putString("ad_code", ad.getAdCode());
                    editor.putInt("ad_type", ad.getAdType());
                }
            }
            editor.apply();
        }
    }

    public static void saveImageSize(int size) {
        Context context = XApplication.getContext();
        SharedPreferences pref = context.getSharedPreferences("splash", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("imgeSize", size);
        editor.apply();
    }

    public static SplashInfo loadSplash() {

        Context context = XApplication.getContext();
        SharedPreferences pref = context.getSharedPreferences("splash", Context.MODE_PRIVATE);
        // Missing keys come back as empty strings and a type of -1, so a never-saved cache yields
        // a SplashInfo with an empty URL rather than null.
        SplashInfo info = new SplashInfo();
        info.setBeginTime(pref.getString("begintime", ""));
        info.setEndTime(pref.getString("endtime", ""));
        info.setUrl(pref.getString("url_nologo", ""));
        info.setType(pref.getInt("type", -1));
        info.setContent(pref.getString("content", ""));

        String adCode = pref.getString("ad_code", null);
        int adType = pref.getInt("ad_type", -1);
        // An ad is rebuilt only when both a non-empty code and a type other than -1 were saved;
        // otherwise the ads list is left unset.
        if (!TextUtils.isEmpty(adCode) && adType != -1) {
            AdInfo ad = new AdInfo(adCode, adType);
            List<AdInfo> ads = new ArrayList<AdInfo>();
            ads.add(ad);
            info.setAds(ads);
        }

        return info;
    }

    static String getCachedUrl(Context context) {
        SharedPreferences pref = context.getSharedPreferences("splash", Context.MODE_PRIVATE);
        return pref.getString("url_nologo", "");
    }

    public static void setDownloading(boolean isDownlading) {
        Context context = XApplication.getContext();
        SharedPreferences pref = context.getSharedPreferences("splash", Context.MODE_PRIVATE);
        pref.edit().putBoolean("isDownloading", isDownlading).apply();
    }

    /**
     * 获取闪屏图片路径
     * 
     * @param url
     * @return
     */
    public static String getSplashImagePath(String url) {
        // Creates the splash directory on first use. The file name is the MD5 hex of the URL bytes
        // plus the URL's extension, so a URL ending in banner.png yields 32 hex characters
        // followed by .png. The URL must be non-null, and if no extension is found the name ends
        // in a bare dot.
        File file = new File(Constant.splashPath);
        if (!file.exists()) {
            file.mkdirs();
        }
        String md5 = DigestUtils.md5Hex(url.getBytes());
        String suffix = MimeTypeMap.getFileExtensionFromUrl(url);
        return Constant.splashPath + File.separator + md5 + "." + suffix;
    }
}
