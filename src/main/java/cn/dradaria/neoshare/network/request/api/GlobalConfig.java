/*
 * Holds app-wide settings delivered by the config endpoint, starting from fixed defaults that
 * GlobalConfigRequest overwrites through the setters. It also turns the server's CDN host list
 * into normalized base URLs and hands them to the shared ImageLoader.
 */
package cn.dradaria.neoshare.network.request.api;

import android.text.TextUtils;

import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.utils.imageloader.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class GlobalConfig {
    String searchSign;
    boolean needJoinCircle = false;

    int recommendSign;

    int pushSign;

    String bitmapConfig;

    /**
     * These defaults survive only when the reply has no data object. Keys missing inside data are
     * written as empty strings or 0 by the parser.
     */
    public GlobalConfig() {
        searchSign = "local";
        recommendSign = 1;
        pushSign = 1;
        bitmapConfig = "ARGB_8888";
        needJoinCircle = false;
    }

    public void setSearchSign(String searchSign) {
        this.searchSign = searchSign;

    }

    /** The search backend the server names: "search_es" or the default "local". */
    public String getSearchType() {
        return searchSign;
    }

    public int getRecommendSign() {
        return recommendSign;
    }

    public void setRecommendSign(int recommendSign) {
        this.recommendSign = recommendSign;
    }

    public void setPushSign(int pushSign) {
        this.pushSign = pushSign;
    }

    public String getBitmapConfig() {
        return bitmapConfig;
    }

    public void setBitmapConfig(String bitmapConfig) {
        this.bitmapConfig = bitmapConfig;
    }

    public void setNeedJoinCircle(boolean needJoinCircle) {
        this.needJoinCircle = needJoinCircle;
    }

    public boolean isNeedJoinCircle() {
        return needJoinCircle;
    }

    /**
     * A null or empty array leaves the ImageLoader's list untouched. An array holding only empty
     * strings replaces it with an empty list.
     */
    public void parseCdnList(final JSONArray jsonArray) {
        if (jsonArray == null || jsonArray.length() <= 0) {
            return;
        }
        try {
            List<String> cdnList = new ArrayList<String>();
            for (int i = 0; i < jsonArray.length(); i++) {
                String url = jsonArray.getString(i);
                NeoLog.info("GlobalConfig", "cdnList " + i + ":" + url);
                if (TextUtils.isEmpty(url)) {
                    continue;
                }
                if (url.endsWith("/")) {
                    url = url.substring(0, url.length() - 1);
                }
                if (!url.startsWith("http://") && !url.startsWith("https://")) {
                    url = "http://" + url;
                }
                cdnList.add(url);
            }
            // This line is reached only if every element was read. An exception on any element
            // skips it, so a partly bad array changes nothing.
            ImageLoader.INSTANCE.setCdnList(cdnList);
        } catch (Exception e) {
            // ignore exception
        }
    }
}
