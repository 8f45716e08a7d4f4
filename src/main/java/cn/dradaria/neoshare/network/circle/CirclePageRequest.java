/*
 * Requests one page of circles from ApiUrls.hotCircleUrl() and parses the reply into a CircleItem
 * list with CircleItemsParser, which the base ParamsRequest gets from createParser.
 */
package cn.dradaria.neoshare.network.circle;

import cn.dradaria.neoshare.circle.model.CircleItem;
import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.network.circle.parser.CircleItemsParser;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.request.ParamsRequest;
import cn.dradaria.neoshare.network.request.ResultParser;

import java.util.List;

public class CirclePageRequest extends ParamsRequest<List<CircleItem>> {

    public CirclePageRequest(final ResultCallback<List<CircleItem>> callback,
                             final int pageIndex, final int pageSize) {

        super(ApiUrls.hotCircleUrl(), callback);
        // The page index and page size go in as int params, so they pass through whatever int
        // checks ParamsRequest applies.
        addIntParam("page_index", pageIndex);
        addIntParam("page_size", pageSize);
        applyParams();
    }

    @Override
    protected ResultParser<List<CircleItem>> createParser() {
        return new CircleItemsParser();
    }
}
