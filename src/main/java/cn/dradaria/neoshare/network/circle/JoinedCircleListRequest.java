/*
 * Loads a page of circles for one user from ApiUrls.circleTimelineUrl() with role 2 and parses
 * them with CircleItemsParser. On code 1 it saves the raw reply through
 * CircleRepository.saveParticipatedCircles before returning the list to the callback.
 */
package cn.dradaria.neoshare.network.circle;

import cn.dradaria.neoshare.circle.model.CircleItem;
import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.network.circle.parser.CircleItemsParser;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.request.ParamsRequest;
import cn.dradaria.neoshare.network.request.ResultParser;
import cn.dradaria.neoshare.repository.CircleRepository;
import cn.dradaria.neoshare.utils.MentionJsonUtils;

import java.util.List;

/**
 * 已加入的圈。
 */
public class JoinedCircleListRequest extends ParamsRequest {

    @Override
    protected Object parseResponse(final String response) {
        return parseCircles(response);
    }

    public JoinedCircleListRequest(final String userId, final int pageSize, final long sinceTime,
                                   final ResultCallback<List<CircleItem>> callback) {

        super(ApiUrls.circleTimelineUrl(), callback);

        addStringParam("dest_user_id", userId);
        setPageSize(pageSize);
        setSinceTime(sinceTime);
        // Role 2 here, against 1 in CreatedCircleListRequest, is the only difference between the
        // two requests on the sending side.
        addIntParam("role", 2);
        applyParams();
    }

    @Override
    protected ResultParser<List<CircleItem>> createParser() {
        return new CircleItemsParser();
    }

    /**
     * 对已经加入的圈子列表进行解析。
     */
    protected List<CircleItem> parseCircles(final String response) {
        // createParser is called for each response, so every reply gets a fresh CircleItemsParser.
        ResultParser<List<CircleItem>> parser = createParser();
        // An empty response, or any code other than 1, returns null to the callback and skips the
        // save.
        if (parser != null && !MentionJsonUtils.isEmpty(response)) {
            parser.onRawResponse(response);
            if (parser.getResultCode() == 1) {
                // 保存数据
                CircleRepository.saveParticipatedCircles(response);
                return parser.getParsedResult();
            }
        }
        return null;
    }
}
