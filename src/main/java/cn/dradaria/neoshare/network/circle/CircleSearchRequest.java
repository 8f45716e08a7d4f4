/*
 * Fetches circles from ApiUrls.dynamicRecommendCircleUrl() and parses them into a CircleItem list
 * with CircleItemsParser. The request carries only the caller's token.
 */
package cn.dradaria.neoshare.network.circle;

import cn.dradaria.neoshare.circle.model.CircleItem;
import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.network.circle.parser.CircleItemsParser;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.request.ParamsRequest;
import cn.dradaria.neoshare.network.request.ResultParser;

import java.util.List;

public class CircleSearchRequest extends ParamsRequest<List<CircleItem>> {

    public CircleSearchRequest(final String authentication,
                               final ResultCallback<List<CircleItem>> callback) {

        super(ApiUrls.dynamicRecommendCircleUrl(), callback);
        // The caller's authentication string is used as the token, not the one stored in
        // AccountPrefs. No other params are set before applyParams.
        setTokenId(authentication);
        applyParams();
    }

    @Override
    protected ResultParser<List<CircleItem>> createParser() {
        return new CircleItemsParser();
    }
}
