/*
 * Requests one page of recommended labels with the same token and paging parameters as
 * HotLabelListRequest. The reply is parsed with LabelParser, which takes no key, and comes back as
 * a List rather than an ArrayList.
 */
package cn.dradaria.neoshare.network.discovery2;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.discovery.model.ILabel;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.core.ApiRequest;
import cn.dradaria.neoshare.network.core.RequestParams;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.service.parser.LabelParser;

import java.util.List;

public class LabelListRequest extends ApiRequest<List<ILabel>> {

    /**
     * pageIndex and pageSize go to the server as given, with no range check here.
     */
    public LabelListRequest(int pageIndex, int pageSize, ResultCallback<List<ILabel>> responseCallback) {
        super(ApiUrls.recommendTagUrl(), responseCallback);
        RequestParams params = new RequestParams();
        params.put("token_id",
                AccountPrefs.getAppTokenId(XApplication.getContext()));
        params.put("page_index", pageIndex);
        params.put("page_size", pageSize);
        setParams(params);
    }

    @Override
    protected List<ILabel> parseResponse(String rawString) {
        // A new parser is made for each response, so no parse state carries over between calls.
        LabelParser parser = new LabelParser();
        parser.onRawResponse(rawString);
        return parser.getLabels();
    }
}
