/*
 * Fetches grouped tag lists from the URL given by tagByCreatePostUrl, with the app token as the
 * only parameter. NeoLabelListParser builds an ApiResponse holding a list of NeoLabelList groups,
 * each with its own labels.
 */
package cn.dradaria.neoshare.network.label;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.discovery.model.NeoLabelList;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.core.ApiResponse;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.label.parser.NeoLabelListParser;
import cn.dradaria.neoshare.network.request.ParamsRequest;
import cn.dradaria.neoshare.network.request.ResultParser;

import java.util.List;

public class LabelListRequest extends ParamsRequest<ApiResponse<List<NeoLabelList>>> {

    public LabelListRequest(ResultCallback<ApiResponse<List<NeoLabelList>>> callback) {
        super(ApiUrls.tagByCreatePostUrl(), callback);
        // The token is read from AccountPrefs when the request is built, not when it executes.
        final String tokenId = AccountPrefs.getAppTokenId(XApplication.getContext());
        setTokenId(tokenId);
        applyParams();
    }

    @Override
    protected ResultParser<ApiResponse<List<NeoLabelList>>> createParser() {
        return new NeoLabelListParser();
    }
}
