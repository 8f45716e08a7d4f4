/*
 * Fetches one page of hot labels. The constructor builds the query from the stored account token
 * and the paging values. When the reply arrives, parseResponse turns the raw text into a list of
 * labels through a LabelListParser keyed on "hot_tag".
 */
package cn.dradaria.neoshare.network.discovery2;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.discovery.model.ILabel;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.core.ApiRequest;
import cn.dradaria.neoshare.network.core.RequestParams;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.service.parser.LabelListParser;

import java.util.ArrayList;

public class HotLabelListRequest extends ApiRequest<ArrayList<ILabel>> {

    public HotLabelListRequest(int pageIndex, int pageSize, ResultCallback<ArrayList<ILabel>> responseCallback) {
        super(ApiUrls.hotTagUrl(), responseCallback);
        RequestParams params = new RequestParams();
        // The token is read from account preferences when the request is built, not when it is
        // sent, so it is whatever token was stored at construction time.
        params.put("token_id",
                AccountPrefs.getAppTokenId(XApplication.getContext()));
        params.put("page_index", pageIndex);
        params.put("page_size", pageSize);
        setParams(params);
    }

    @Override
    protected ArrayList<ILabel> parseResponse(String rawString) {
        LabelListParser parser = new LabelListParser(
                "hot_tag");
        parser.onRawResponse(rawString);
        return parser.getLabels();
    }
}
