/*
 * Fetches the details of one topic in a circle from ApiUrls.receiveOfficialSubjectUrl(), sending
 * the stored token with the circle and subject ids. parseResponse delegates to parseSubjectDetail,
 * which runs the reply through CircleMemberParser and gives the callback the CircleTopicPreview
 * returned by toResult.
 */
package cn.dradaria.neoshare.network.circle;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.circle.model.CircleTopicPreview;
import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.circle.parser.CircleMemberParser;
import cn.dradaria.neoshare.network.core.ApiRequest;
import cn.dradaria.neoshare.network.core.RequestParams;
import cn.dradaria.neoshare.network.core.ResultCallback;

public class CircleSubjectDetailRequest extends ApiRequest {

    @Override
    protected Object parseResponse(final String response) {
        return parseSubjectDetail(response);
    }

    public CircleSubjectDetailRequest(final String circleId, final String subjectId,
                                      final ResultCallback<CircleTopicPreview> callback) {

        super(ApiUrls.receiveOfficialSubjectUrl(), callback);

        RequestParams params = new RequestParams();
        params.put("token_id", AccountPrefs.getAppTokenId(XApplication.getContext()));
        params.put("circle_id", circleId);
        params.put("subject_id", subjectId);
        setParams(params);
    }

    /**
     * 返回话题详情解析的结果。
     */
    protected CircleTopicPreview parseSubjectDetail(final String response) {
        // A fresh parser is created for each response, and the callback gets whatever toResult
        // builds from that single reply.
        CircleMemberParser parser = new CircleMemberParser();
        parser.onRawResponse(response);
        return parser.toResult();
    }
}
