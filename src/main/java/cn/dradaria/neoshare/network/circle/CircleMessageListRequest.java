/*
 * Lists the users of a circle, or searches them when content text is given, and passes the parsed
 * CircleUserListParser to the callback. One emptiness check on content picks the endpoint and
 * another decides whether content is sent, so a search URL is always paired with a content
 * parameter.
 */
package cn.dradaria.neoshare.network.circle;

import android.text.TextUtils;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.core.ApiRequest;
import cn.dradaria.neoshare.network.core.RequestParams;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.service.parser.CircleUserListParser;

public class CircleMessageListRequest extends ApiRequest {

    @Override
    protected Object parseResponse(final String response) {
        return parseMessages(response);
    }

    public CircleMessageListRequest(final String circleId, final int pageSize, final long sinceTime, String content,
                                    final ResultCallback<CircleUserListParser> callback) {

        super(TextUtils.isEmpty(content) ? ApiUrls.userByCircleUrl() : ApiUrls.searchUserUrl() , callback);

        RequestParams params = new RequestParams();
        if (!TextUtils.isEmpty(content)) {
            params.put("content", content);
        }
        params.put("token_id", AccountPrefs.getAppTokenId(XApplication.getContext()));
        params.put("circle_id", circleId);
        // Only positive values are sent for page size and since time. A sinceTime of 0 leaves
        // since_time out entirely. page_size is sent as a string and since_time as a long.
        if (pageSize > 0) {
            params.put("page_size", "" + pageSize);
        }
        if (sinceTime > 0) {
            params.put("since_time", sinceTime);
        }
        setParams(params);

    }

    protected CircleUserListParser parseMessages(final String response) {
        CircleUserListParser parser = new CircleUserListParser();
        parser.onRawResponse(response);
        return parser;
    }
}
