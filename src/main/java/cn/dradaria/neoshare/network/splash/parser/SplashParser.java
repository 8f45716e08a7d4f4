/*
 * Builds a SplashInfo from a reply that may hold a flash object, an ads array, both or neither.
 * parseData stores the result in splash, which getSplash and getParsedResult return. JSON errors
 * inside parseSplashInfo are logged and swallowed, so parseData never throws from that path, and
 * splash can be null.
 */
package cn.dradaria.neoshare.network.splash.parser;

import android.text.TextUtils;

import cn.dradaria.neoshare.login.model.AdInfo;
import cn.dradaria.neoshare.login.model.SplashInfo;
import cn.dradaria.neoshare.network.request.JsonBaseParser;
import cn.dradaria.neoshare.utils.NeoLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashParser extends JsonBaseParser {

    private static final String TAG = SplashParser.class.getSimpleName();

    @Override
    public Object getParsedResult() {
        return getSplash();
    }

    public SplashInfo getSplash() {
        return splash;
    }

    @Override
    protected void parseData(String data) throws JSONException {
        splash = parseSplashInfo(data);
    }

    /**
     * Returns null for empty input, for a body with neither flash nor ads, and for a body that is
     * not JSON.
     */
    private SplashInfo parseSplashInfo(String jsonData) {
        NeoLog.info(TAG, "parseSplashInfo:" + jsonData);
        SplashInfo splashInfo = null;
        if (!TextUtils.isEmpty(jsonData)) {
            try {
                JSONObject jsonBody = new JSONObject(jsonData);

                JSONObject flashObject = jsonBody.optJSONObject("flash");
                if (flashObject != null) {
                    // Absent fields fall back to code -1, type 0 and empty strings; for example
                    // {"flash":{"type":2}} yields code -1 with blank times, url and content.
                    int code = flashObject.optInt("code", -1);
                    String beginTime = flashObject.optString("begintime", "");
                    String endTime = flashObject.optString("endtime", "");
                    String urlNoLogo = flashObject.optString("url_nologo");
                    int type = flashObject.optInt("type", 0);
                    String content = flashObject.optString("content", "");
                    splashInfo = new SplashInfo(code, beginTime, endTime, urlNoLogo, type, content);
                }

                JSONArray adArray = jsonBody.optJSONArray("ads");
                // An ads array is applied even when flash is absent, by first creating an empty
                // SplashInfo. An ads key that holds something other than an array is ignored, the
                // same as a missing one.
                if (adArray != null) {
                    List<AdInfo> adInfoList = new ArrayList<AdInfo>();
                    for (int i = 0; i < adArray.length(); ++i) {
                        JSONObject itemObj = adArray.getJSONObject(i);
                        AdInfo adInfo = AdInfo.parse(itemObj);
                        // Entries that AdInfo.parse cannot build or that have no ad code are
                        // dropped, so the list may end up empty.
                        if (adInfo != null && adInfo.hasAdCode()) {
                            adInfoList.add(adInfo);
                        }
                    }
                    if (splashInfo == null) {
                        splashInfo = new SplashInfo();
                    }
                    // setAds is called whenever the array exists, so an empty or fully filtered
                    // array still sets an empty list. With no ads key, setAds is not called.
                    splashInfo.setAds(adInfoList);
                }
            } catch (JSONException e) {
                // Reached on a bad top-level body or on an ad element that is not an object. In
                // the second case any flash data already parsed is returned without ads.
                NeoLog.info(TAG, e.getMessage());
            }
        }
        NeoLog.info(TAG, "parse result:" + splashInfo);
        return splashInfo;
    }

    /**
     * Public, written only by parseData, and null until a parse produces a result.
     */
    public SplashInfo splash;
}
