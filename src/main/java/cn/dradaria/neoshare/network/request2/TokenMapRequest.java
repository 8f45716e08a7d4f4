/*
 * Loads recommended tag lists for the logged-in user, sending only the stored token id, and packs
 * the outcome into a map.
 */
package cn.dradaria.neoshare.network.request2;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.core.ApiRequest;
import cn.dradaria.neoshare.network.core.RequestParams;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.service.parser.NeoLabelListParser;

import java.util.HashMap;
import java.util.Map;

public class TokenMapRequest extends ApiRequest<Map<String, Object>> {

    public TokenMapRequest(ResultCallback<Map<String, Object>> callback) {
        super(ApiUrls.tagByRecommendUrl(), callback);
        RequestParams params = new RequestParams();
        params.put("token_id", AccountPrefs.getAppTokenId(XApplication.getContext()));// 用户登录后的令牌
        setParams(params);
    }

    @Override
    protected Map<String, Object> parseResponse(String data) {
        // A new map is built for each reply; "data" is added only on the success path.
        Map<String, Object> map = new HashMap<>();
        final NeoLabelListParser parser = new NeoLabelListParser();
        parser.onRawResponse(data);
        // Example: error code 1 gives code "1" plus data holding the label lists, while any other
        // code gives only code set to the parser's message, so callers must check code before
        // reading data.
        if (parser.getErrorCode() == 1) {// 请求成功
            map.put("code", String.valueOf(1));
            map.put("data", parser.getLabelLists());
        } else {
            map.put("code", parser.getMessage());// 请求失败
        }
        return map;
    }
}
