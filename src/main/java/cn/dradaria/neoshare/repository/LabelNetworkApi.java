/*
 * Starts label requests: the grouped label list, a filtered page of labels, and a single label by
 * id. Each method builds the request with the caller's ResultCallback, calls execute() and returns
 * the running request. The handle is returned as a raw ApiRequest, so callers lose its result
 * type.
 */
package cn.dradaria.neoshare.repository;

import cn.dradaria.neoshare.discovery.model.NeoLabel;
import cn.dradaria.neoshare.discovery.model.NeoLabelList;
import cn.dradaria.neoshare.network.core.ApiRequest;
import cn.dradaria.neoshare.network.core.ApiResponse;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.label.LabelDetailRequest;
import cn.dradaria.neoshare.network.label.LabelListRequest;
import cn.dradaria.neoshare.network.label.LabelSearchRequest;

import java.util.List;

public class LabelNetworkApi {

    public ApiRequest fetchLabelGroups(ResultCallback<ApiResponse<List<NeoLabelList>>> callback) {
        ApiRequest<ApiResponse<List<NeoLabelList>>> request = new LabelListRequest(callback);
        request.execute();
        return request;
    }

    public ApiRequest fetchLabelsPage(String filter, int page, int pageSize, ResultCallback<ApiResponse<List<NeoLabel>>> callback) {
        // filter, page and pageSize go unchanged to LabelSearchRequest.
        ApiRequest<ApiResponse<List<NeoLabel>>> request = new LabelSearchRequest(filter, page, pageSize, callback);
        request.execute();
        return request;
    }

    public ApiRequest fetchLabel(String labelId, ResultCallback<ApiResponse<NeoLabel>> callback) {
        // labelId is a String here and is passed as is to LabelDetailRequest.
        ApiRequest<ApiResponse<NeoLabel>> request = new LabelDetailRequest(labelId, callback);
        request.execute();
        return request;
    }

}
