/*
 * Searches for tags matching a name at the tagByLikeUrl endpoint, one page at a time.
 * NeoLabelsParser turns the reply array into an ApiResponse holding a list of NeoLabel.
 */
package cn.dradaria.neoshare.network.label;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.discovery.model.NeoLabel;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.core.ApiResponse;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.label.parser.NeoLabelsParser;
import cn.dradaria.neoshare.network.request.ParamsRequest;
import cn.dradaria.neoshare.network.request.ResultParser;

import java.util.List;

public class LabelSearchRequest extends ParamsRequest<ApiResponse<List<NeoLabel>>> {

    public LabelSearchRequest(String tag, int start, int end,
            ResultCallback<ApiResponse<List<NeoLabel>>> callback) {
        super(ApiUrls.tagByLikeUrl(), callback);
        final String tokenId = AccountPrefs.getAppTokenId(XApplication.getContext());
        setTokenId(tokenId);
        addStringParam("tag_name", tag);
        // start goes out as page_index and end as page_size. For example, (2, 10) sends
        // page_index=2 and page_size=10.
        addIntParam("page_index", start);
        addIntParam("page_size", end);
        applyParams();
    }

    @Override
    protected ResultParser<ApiResponse<List<NeoLabel>>> createParser() {
        return new NeoLabelsParser();
    }

}
