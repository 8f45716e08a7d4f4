/*
 * Posts to the same subscribe endpoint as TagSubscribeRequest, but takes the tag id as a string.
 * It reduces the reply to its error code, so callers receive only an Integer status.
 */
package cn.dradaria.neoshare.network.discovery2;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.core.ApiRequest;
import cn.dradaria.neoshare.network.core.RequestParams;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.service.parser.JsonBaseParser;

public class TagSubscribeStatusRequest extends ApiRequest<Integer> {


    public TagSubscribeStatusRequest(String tagId, int subscribeStatus, ResultCallback<Integer> responseCallback) {
        super(ApiUrls.subscribeTagUrl(), responseCallback);
        RequestParams params = new RequestParams();
        params.put("token_id", AccountPrefs.getAppTokenId(XApplication.getContext()));
        // The tag id is sent as the string given, with no conversion to a number.
        params.put("tag_id", tagId);
        params.put("subscribe_status", subscribeStatus);
        setParams(params);
    }


    @Override
    protected Integer parseResponse(String rawString) {
        JsonBaseParser jsonBaseParser = new JsonBaseParser();
        jsonBaseParser.onRawResponse(rawString);
        // Only the error code is passed on; any other fields the parser read are dropped together
        // with the parser.
        return jsonBaseParser.getErrorCode();
    }
}
