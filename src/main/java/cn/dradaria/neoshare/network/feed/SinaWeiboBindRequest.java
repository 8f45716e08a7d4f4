/*
 * Posts a token and a string of ids to the third-party relation URL, with type fixed to
 * "sina_weibo". The parsed result is the UserListParser itself, already fed the raw reply.
 */
package cn.dradaria.neoshare.network.feed;

import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.network.core.ApiRequest;
import cn.dradaria.neoshare.network.core.RequestParams;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.service.parser.UserListParser;

public class SinaWeiboBindRequest extends ApiRequest {

    public SinaWeiboBindRequest(String token, String ids, ResultCallback<UserListParser> callback) {
        super(ApiUrls.thirdUserRelateUrl(), callback);
        RequestParams requestParams = new RequestParams();
        requestParams.put("token_id", token);
        requestParams.put("ids", ids);
        requestParams.put("type", "sina_weibo");
        setParams(requestParams);
    }

    /**
     * This ApiRequest returns the parsed object straight from parseResponse instead of supplying a
     * ResultParser, so the callback gets a UserListParser rather than extracted data.
     */
    @Override
    protected Object parseResponse(String response) {
        return parse(response);
    }
    
    protected UserListParser parse(String responseString) {
        UserListParser parser = new UserListParser();
        parser.onRawResponse(responseString);
        return parser;
    }

}
