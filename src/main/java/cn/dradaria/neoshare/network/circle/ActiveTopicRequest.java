/*
 * Fetches one topic by subject id from a URL the caller supplies and parses it into a single
 * FetchedActiveTopic. The constructor fixes the token and subject_id parameters, and when the
 * reply arrives parseResponse delegates to parseTopic.
 */
package cn.dradaria.neoshare.network.circle;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.circle.model.FetchedActiveTopic;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.circle.parser.ActiveTopicParser;
import cn.dradaria.neoshare.network.core.ApiRequest;
import cn.dradaria.neoshare.network.core.RequestParams;
import cn.dradaria.neoshare.network.core.ResultCallback;

public class ActiveTopicRequest extends ApiRequest {

    @Override
    protected Object parseResponse(final String response) {
        return parseTopic(response);
    }

    public ActiveTopicRequest(final String url, final String subjectId, final ResultCallback<FetchedActiveTopic> callback) {

        super(url, callback);

        RequestParams params = new RequestParams();
        // The token is read from AccountPrefs when the request is built, so this instance keeps
        // sending that value even if the stored token changes later.
        params.put("token_id", AccountPrefs.getAppTokenId(XApplication.getContext()));
        params.put("subject_id", subjectId);
        setParams(params);
    }

    /**
     * 获取话题详情。
     */
    protected FetchedActiveTopic parseTopic(final String response) {
        ActiveTopicParser result = new ActiveTopicParser();
        result.onRawResponse(response);
        return result.getTopic();
    }
}
