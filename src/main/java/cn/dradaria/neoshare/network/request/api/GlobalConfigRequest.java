/*
 * Fetches the global configuration with an empty parameter set and builds a GlobalConfig from the
 * reply's data object. Parsing also writes the third-party mall switch and URLs into static fields
 * of ThirdMallUrls and pushes the CDN list into ImageLoader. Those effects outlive the returned
 * object.
 */
package cn.dradaria.neoshare.network.request.api;

import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.network.core.ApiRequest;
import cn.dradaria.neoshare.network.core.RequestParams;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.yachang.ThirdMallUrls;

import org.json.JSONException;
import org.json.JSONObject;

public class GlobalConfigRequest extends ApiRequest<GlobalConfig> {

    public GlobalConfigRequest(ResultCallback<GlobalConfig> callback) {
        super(ApiUrls.globalConfigUrl(),callback);
        RequestParams params = new RequestParams();
        setParams(params);

    }
    /**
     * Never returns null. A reply that is not JSON, or that has no data object, gives the
     * defaults. A JSONException midway keeps whatever setters already ran.
     */
    protected GlobalConfig parseGlobalConfig(String response) {
        NeoLog.info("GlobalConfig", "respString:"
                + response);
            GlobalConfig globalConfig = new GlobalConfig();
            try {
                JSONObject jsonObject = new JSONObject(response);

                if (jsonObject.has("data")) {
                    jsonObject = jsonObject.getJSONObject("data");
                    // optString and optInt return "" and 0 for absent keys. So a data object
                    // without searchSign sets the search type to "" instead of keeping "local".
                    globalConfig.setSearchSign(jsonObject.optString("searchSign"));

                    globalConfig.setRecommendSign(jsonObject.optInt("recommendSign"));

                    globalConfig.setPushSign(jsonObject.optInt("pushSign"));

                    globalConfig.setBitmapConfig(jsonObject.optString("bitmapConfig"));
                    // This is true only when needJoinCircle holds the string "1". opt returns the
                    // raw value, so a numeric 1 gives false.
                    globalConfig.setNeedJoinCircle("1".equals(jsonObject.opt("needJoinCircle")));
                    globalConfig.parseCdnList(jsonObject.optJSONArray("cdnList"));

                    // third-party mall settings are kept in static fields
                    if(jsonObject.has("thirdMall_yachang")) {
                        JSONObject yachangJson = jsonObject.getJSONObject("thirdMall_yachang");
                        // Login is enabled when yachangSwitch is 0, which includes the key being
                        // absent; any other number disables it.
                        ThirdMallUrls.thirdMallLoginEnabled = yachangJson.optInt("yachangSwitch") == 0;
                        ThirdMallUrls.cachedCartUrl = yachangJson.optString("yachangCart");
                        ThirdMallUrls.cachedOrderUrl = yachangJson.optString("yachangOrder");
                        ThirdMallUrls.cachedCouponUrl = yachangJson.optString("yachangCoupon");
                        ThirdMallUrls.cachedWorksUrl = yachangJson.optString("yachangWorks");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return globalConfig;
    }

    @Override
    protected GlobalConfig parseResponse(String response) {
        return parseGlobalConfig(response);
    }
}
