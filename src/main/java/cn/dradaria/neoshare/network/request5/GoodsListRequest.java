/*
 * Requests one page of mall products from ApiUrls.thirdMallListUrl. The constructor sets the token
 * and the page_index and page_size params, then applies them, and GoodsListParser turns the
 * response data into the List<Product> that the callback receives.
 */
package cn.dradaria.neoshare.network.request5;

import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.discovery.model.Product;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.request.ParamsRequest;
import cn.dradaria.neoshare.network.request.ResultParser;
import cn.dradaria.neoshare.network.response.GoodsListParser;

import java.util.List;

public class GoodsListRequest extends ParamsRequest<List<Product>> {

    public GoodsListRequest(String tokenId, int pageIndex, int pageSize, ResultCallback<List<Product>> callback) {
        super(ApiUrls.thirdMallListUrl, callback);

        setTokenId(tokenId);
        addIntParam("page_index", pageIndex);
        addIntParam("page_size", pageSize);
        applyParams();
    }

    @Override
    protected ResultParser<List<Product>> createParser() {
        return new GoodsListParser();
    }
}
