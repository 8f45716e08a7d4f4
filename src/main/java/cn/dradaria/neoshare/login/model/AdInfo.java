/*
 * Pairs an ad code with a numeric ad type, built from a JSON object by parse.
 */
package cn.dradaria.neoshare.login.model;

import android.text.TextUtils;

import org.json.JSONObject;

public class AdInfo {
    private String adCode;
    private int adType;

    public AdInfo(String adCode, int adType) {
        this.adCode = adCode;
        this.adType = adType;
    }

    /**
     * Returns null for a null object. A missing "adcode" gives a null code, so hasAdCode is false,
     * and a missing "adtype" gives -1.
     */
    public static AdInfo parse(JSONObject object) {
        if (object != null) {
            return new AdInfo(object.optString("adcode", null), object.optInt("adtype", -1));
        }
        return null;
    }

    public boolean hasAdCode() {
        return !TextUtils.isEmpty(adCode);
    }

    public String getAdCode() {
        return adCode;
    }

    public int getAdType() {
        return adType;
    }

    @Override
    public String toString() {
        return "Ad{" +
                "id='" + adCode + '\'' +
                ", type=" + adType +
                '}';
    }
}
