/*
 * Requests label lists with the stored app token and returns them as a List<NeoLabelList>. Unlike
 * the typed ParamsRequest subclasses, it extends the raw type and overrides parseResponse directly
 * instead of supplying a parser through createParser.
 */
package cn.dradaria.neoshare.network;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.discovery.model.NeoLabelList;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.request.ParamsRequest;
import cn.dradaria.neoshare.service.parser.NeoLabelListParser;

import java.util.List;

public class LabelListRequest extends ParamsRequest {
    public LabelListRequest(ResultCallback<List<NeoLabelList>> callback) {
        super(ApiUrls.tagByCreatePostUrl(), callback);

        addStringParam("token_id", AccountPrefs.getAppTokenId(XApplication.getContext()));

        // Called after the token is added, in the same add-then-apply order the other
        // ParamsRequest subclasses follow.
        applyParams();
    }

    @Override
    protected Object parseResponse(String response) {
        return parseLabels(response);
    }

    protected List<NeoLabelList> parseLabels(String response) {
        NeoLabelListParser parser = new NeoLabelListParser();
        parser.onRawResponse(response);
        return parser.getLabelLists();
    }


}
