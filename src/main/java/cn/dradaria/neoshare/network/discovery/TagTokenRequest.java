/*
 * Asks the post-qualification endpoint about a tag, sending the app token id stored in
 * AccountPrefs along with the tag id, and hands back the QualifyParser itself once it has read the
 * response.
 */
package cn.dradaria.neoshare.network.discovery;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.core.ApiRequest;
import cn.dradaria.neoshare.network.core.RequestParams;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.service.parser.QualifyParser;

public class TagTokenRequest extends ApiRequest {
    public TagTokenRequest(int tagId, ResultCallback<QualifyParser> callback) {
        super(ApiUrls.postQualificationUrl(), callback);
        RequestParams params = new RequestParams();
        // The token is read from preferences when the request is built, so a token changed
        // afterwards is not picked up by this instance.
        params.put("token_id", AccountPrefs.getAppTokenId(XApplication.getContext()));
        params.put("tag_id",  tagId);
        setParams(params);
    }

    @Override
    protected Object parseResponse(String content) {
        return parseTag(content);
    }

    protected QualifyParser parseTag(String response) {
        QualifyParser parser = new QualifyParser();
        parser.onRawResponse(response);
        return parser;
    }
}
