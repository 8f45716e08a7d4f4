/*
 * Subscribes the logged-in user to recommended tags given as one tagIds string, and reduces the
 * JSON reply to a single string.
 */
package cn.dradaria.neoshare.network.request2;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.core.ApiRequest;
import cn.dradaria.neoshare.network.core.RequestParams;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.service.parser.JsonBaseParser;

public class TagRequest extends ApiRequest<String> {

    public TagRequest(String tagIds, ResultCallback callback) {
        super(ApiUrls.subscribeRecommendTagUrl(), callback);
        RequestParams params = new RequestParams();
        params.put("token_id", AccountPrefs.getAppTokenId(XApplication.getContext()));// 用户登录后的令牌
        params.put("tag_ids", tagIds);// 标签组
        setParams(params);
    }

    @Override
    protected String parseResponse(String data) {
        // This JsonBaseParser comes from the service.parser package, not the network.request one
        // that the other parsers extend.
        final JsonBaseParser parser = new JsonBaseParser();
        parser.onRawResponse(data);
        // Returns "1" when the error code is 1 and the parser's message otherwise, so callers
        // compare against "1" to detect success.
        return (parser.getErrorCode() == 1 ? String.valueOf(1) : parser.getMessage());
    }
}
