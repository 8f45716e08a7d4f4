/*
 * Loads a page of circles for one user from ApiUrls.circleTimelineUrl() with role 1 and parses
 * them with CircleItemsParser. On success it saves the raw reply through
 * CircleRepository.saveManagedCircles before returning the list. It follows the same flow as
 * JoinedCircleListRequest.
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

public class CreatedCircleListRequest extends ParamsRequest {

    @Override
    protected Object parseResponse(final String response) {
        return parseCircles(response);
    }

    public CreatedCircleListRequest(final String userId, final int pageSize, final long sinceTime,
                                    final ResultCallback<List<CircleItem>> callback) {

        super(ApiUrls.circleTimelineUrl(), callback);
        addStringParam("dest_user_id", userId);
        setPageSize(pageSize);
        setSinceTime(sinceTime);
        // Role is fixed at 1 here, while JoinedCircleListRequest sends 2 to the same endpoint.
        addIntParam("role", 1);
        applyParams();
    }

    @Override
    protected ResultParser<List<CircleItem>> createParser() {
        return new CircleItemsParser();
    }

    /**
     * 对管理的圈子进行解析。
     */
    protected List<CircleItem> parseCircles(final String response) {
        ResultParser<List<CircleItem>> parser = createParser();
        // Returns null when the parser is null, the response is empty or the result code is not 1.
        // saveManagedCircles is called only on code 1, so a failed reply is never written to the
        // repository.
        if (parser != null && !MentionJsonUtils.isEmpty(response)) {
            parser.onRawResponse(response);
            if (parser.getResultCode() == 1) {
                // 保存数据。
                CircleRepository.saveManagedCircles(response);
                return parser.getParsedResult();
            }
        }
        return null;
    }
}
