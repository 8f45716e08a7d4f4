/*
 * Loads the detail of one subject for the given token. CircleTopicItemParser returns it already
 * wrapped in ApiResponse, so the callback gets the status and the CircleTopicItem together.
 */
package cn.dradaria.neoshare.network.circle;

import cn.dradaria.neoshare.circle.model.CircleTopicItem;
import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.network.core.ApiResponse;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.request.ParamsRequest;
import cn.dradaria.neoshare.network.request.ResultParser;
import cn.dradaria.neoshare.network.circle.parser.CircleTopicItemParser;

public class CircleTopicItemRequest extends ParamsRequest<ApiResponse<CircleTopicItem>> {

    public CircleTopicItemRequest(String token, String subjectId, ResultCallback<ApiResponse<CircleTopicItem>> listener) {
        super(ApiUrls.subjectInfoUrl(), listener);
        // The token comes from the caller rather than from AccountPrefs, so the caller decides
        // which session the request uses.
        setTokenId(token);
        addStringParam("subject_id", subjectId);
        applyParams();
    }

    @Override
    protected ResultParser<ApiResponse<CircleTopicItem>> createParser() {
        return new CircleTopicItemParser();
    }
}
