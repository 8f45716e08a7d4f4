/*
 * Loads the detail of one tag by its numeric id. Unlike the label list requests, it sends no
 * token, and the LabelDetail model parses the raw response itself and is returned whole.
 */
package cn.dradaria.neoshare.network.discovery2;

import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.discovery.model.LabelDetail;
import cn.dradaria.neoshare.network.core.ApiRequest;
import cn.dradaria.neoshare.network.core.RequestParams;
import cn.dradaria.neoshare.network.core.ResultCallback;

public class TagDetailRequest extends ApiRequest<LabelDetail> {

    public TagDetailRequest(int tagId, ResultCallback<LabelDetail> responseCallback) {
        super(ApiUrls.tagDetailUrl(), responseCallback);
        RequestParams params = new RequestParams();
        params.put("tag_id", tagId);
        setParams(params);
    }

    @Override
    protected LabelDetail parseResponse(String rawString) {
        // LabelDetail is both the parser and the result, so the caller gets the same object that
        // consumed the raw text.
        LabelDetail detail=new LabelDetail();
        detail.onRawResponse(rawString);
        return detail;
    }
}
