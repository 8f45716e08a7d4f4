/*
 * Fetches one page of the tags a given user has subscribed to, using ParamsRequest's
 * add-then-apply parameter helpers. The reply is parsed with the same "hot_tag" keyed
 * LabelListParser as HotLabelListRequest.
 */
package cn.dradaria.neoshare.network.discovery2;

import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.discovery.model.ILabel;
import cn.dradaria.neoshare.network.request.ParamsRequest;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.service.parser.LabelListParser;

import java.util.List;

public class UserTagListRequest extends ParamsRequest<List<ILabel>> {

    public UserTagListRequest(String tokenId, String userId, int pageIndex,
                              int pageSize, ResultCallback<List<ILabel>> responseCallback) {
        super(ApiUrls.subscribedTagsUrl(), responseCallback);
        // The token comes from the caller rather than from account preferences, unlike
        // HotLabelListRequest.
        setTokenId(tokenId);
        addStringParam("user_id", userId);
        addIntParam("page_index", pageIndex);
        addIntParam("page_size", pageSize);
        // applyParams comes after every add call, the same order the other ParamsRequest
        // subclasses here keep.
        applyParams();
    }

    @Override
    protected List<ILabel> parseResponse(String rawString) {
        LabelListParser parser = new LabelListParser("hot_tag");
        parser.onRawResponse(rawString);
        return parser.getLabels();
    }

}
