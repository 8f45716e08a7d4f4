/*
 * Sends a subscribe-state change for a tag, with the account token, the numeric tag id and the
 * requested status. It returns the JsonBaseParser that read the reply so the caller can inspect
 * the outcome.
 */
package cn.dradaria.neoshare.network.discovery2;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.core.ApiRequest;
import cn.dradaria.neoshare.network.core.RequestParams;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.service.parser.JsonBaseParser;

public class TagSubscribeRequest extends ApiRequest<JsonBaseParser> {


    public TagSubscribeRequest(int tagId, int subscribeStatus, ResultCallback<JsonBaseParser> responseCallback) {
        super(ApiUrls.subscribeTagUrl(), responseCallback);
        RequestParams params = new RequestParams();
        params.put("token_id", AccountPrefs.getAppTokenId(XApplication.getContext()));
        params.put("tag_id", tagId);
        // subscribeStatus is sent as given; which values it accepts is decided by the caller, not
        // checked here.
        params.put("subscribe_status", subscribeStatus);
        setParams(params);
    }

    @Override
    protected JsonBaseParser parseResponse(String rawString) {
        // The parser itself is the result, so the caller reads getErrorCode or other parsed fields
        // from it instead of from a separate model.
        JsonBaseParser jsonBaseParser = new JsonBaseParser();
        jsonBaseParser.onRawResponse(rawString);
        return jsonBaseParser;
    }
}
