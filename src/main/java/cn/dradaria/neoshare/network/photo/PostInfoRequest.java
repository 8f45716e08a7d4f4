/*
 * Fetches details for one post as a string map. The constructor sends the stored token_id and the
 * post_id to the download URL. parseResponse hands the body to extractMap, which runs a
 * UrlMapParser and gives the callback its map on success or null otherwise.
 */
package cn.dradaria.neoshare.network.photo;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.core.ApiRequest;
import cn.dradaria.neoshare.network.core.RequestParams;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.service.parser.UrlMapParser;

import java.util.Map;

public class PostInfoRequest extends ApiRequest {
    @Override
    protected Object parseResponse(String response) {
        return extractMap(response);
    }

    public PostInfoRequest(String postId, ResultCallback callback) {
        super(ApiUrls.downloadRealUrl(), callback);
        RequestParams params = new RequestParams();
        params.put("token_id", AccountPrefs.getAppTokenId(XApplication.getContext()));
        params.put("post_id", postId);
        setParams(params);
    }

    protected Map<String, String> extractMap(String response) {
        UrlMapParser parser = new UrlMapParser();
        parser.onRawResponse(response);
        // Only error code 1 counts as success; any other code yields null, so the callback must
        // handle a null result.
        if (parser.getErrorCode() == 1) {
            return (Map<String, String>) parser.getParsedResult();
        } else {
            return null;
        }
    }
}
