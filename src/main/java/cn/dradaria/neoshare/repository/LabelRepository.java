/*
 * Adapts LabelNetworkApi to DataCallback by wrapping each callback in a LabelResultForwarder,
 * which maps network success to notifySuccess and NetworkException to onFailure. Only the paged
 * search is tracked. Its request is kept in a field, so a new page fetch or an explicit
 * cancelRequest cancels the previous one. Group and single-label fetches can be cancelled only
 * through the handle they return.
 */
package cn.dradaria.neoshare.repository;

import cn.dradaria.neoshare.discovery.model.NeoLabel;
import cn.dradaria.neoshare.discovery.model.NeoLabelList;
import cn.dradaria.neoshare.network.core.ApiRequest;
import cn.dradaria.neoshare.network.core.ApiResponse;
import cn.dradaria.neoshare.network.core.NetworkException;
import cn.dradaria.neoshare.network.core.ResultCallback;

import java.util.List;

/**
 * Label repository.
 */
public class LabelRepository {

    /**
     * Holds the latest fetchLabelsPage request, or null after cancelRequest; the other two fetches
     * never set it.
     */
    private ApiRequest request;
    private LabelNetworkApi api = new LabelNetworkApi();

    public CancelableRequest fetchLabelGroups(DataCallback<ApiResponse<List<NeoLabelList>>> callback) {
        LabelResultForwarder<ApiResponse<List<NeoLabelList>>> forwarder = new LabelResultForwarder<>(callback);
        forwarder.setRequest(api.fetchLabelGroups(forwarder));
        return forwarder;
    }

    public CancelableRequest fetchLabelsPage(String filter, int page, int pageSize, DataCallback<ApiResponse<List<NeoLabel>>> callback) {
        // Cancels any earlier page request first, so only the newest search stays live; two quick
        // filter searches leave just the second one running.
        cancelRequest();

        LabelResultForwarder<ApiResponse<List<NeoLabel>>> forwarder = new LabelResultForwarder<>(callback);
        // Stored before binding so that the next fetchLabelsPage or cancelRequest can reach it.
        request = api.fetchLabelsPage(filter, page, pageSize, forwarder);
        forwarder.setRequest(request);
        return forwarder;
    }

    public CancelableRequest fetchLabel(String labelId, DataCallback<ApiResponse<NeoLabel>> callback) {
        LabelResultForwarder<ApiResponse<NeoLabel>> forwarder = new LabelResultForwarder<>(callback);
        forwarder.setRequest(api.fetchLabel(labelId, forwarder));
        return forwarder;
    }

    public void cancelRequest() {
        if (request != null) {
            // Clearing the field after cancel makes a second call do nothing.
            request.cancel();
            request = null;
        }
    }

    private class LabelResultForwarder<T> extends RequestCallback<T>
            implements ResultCallback<T> {

        public LabelResultForwarder(DataCallback<T> callback) {
            super(callback);
        }

        @Override
        public void onSuccess(T data) {
            notifySuccess(data);
        }

        @Override
        public void onFail(NetworkException ex) {
            onFailure(ex);
        }
    }


}
