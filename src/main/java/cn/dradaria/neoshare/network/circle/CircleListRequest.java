/*
 * Fetches circles from ApiUrls.managerCircleUrl() and parses the reply into a list of CircleItem
 * objects through CircleListParser2, which runs on the response when parseResponse is called.
 */
package cn.dradaria.neoshare.network.circle;

import cn.dradaria.neoshare.circle.model.CircleItem;
import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.network.core.ApiRequest;
import cn.dradaria.neoshare.network.core.RequestParams;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.service.parser.CircleListParser2;

import java.util.List;

public class CircleListRequest extends ApiRequest {

    @Override
    protected Object parseResponse(final String response) {
        return parseCircles(response);
    }

    public CircleListRequest(final ResultCallback<List<CircleItem>> callback) {
        super(ApiUrls.managerCircleUrl(), callback);
        // The parameter set is empty, so this request adds no token, paging or filter values of
        // its own.
        setParams(new RequestParams());
    }

    /**
     * 对圈子列表进行解析。
     */
    protected List<CircleItem> parseCircles(final String response) {
        CircleListParser2 parser = new CircleListParser2();
        parser.onRawResponse(response);
        return parser.getItems();
    }
}
