/*
 * Requests feeds posted near a location and returns them in a map: the constructor sets token,
 * coordinates, paging and time range, and the reply is parsed into a "code" entry plus, on
 * success, a "data" entry with the parsed items.
 */
package cn.dradaria.neoshare.network.request;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.core.ApiRequest;
import cn.dradaria.neoshare.network.core.RequestParams;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.service.parser.DiscoveryListParser2;

import java.util.HashMap;
import java.util.Map;

public class NearbyFeedRequest extends ApiRequest<Map<String, Object>> {
    @Override
    protected Map<String, Object> parseResponse(String response) {
        return parseResponse17(response);
    }

    public NearbyFeedRequest(
            String latitude,
            String longitude,
            int timeRange,
            int pageIndex,
            int pageSize,
            ResultCallback<Map<String, Object>> callback) {

        super(ApiUrls.nearPostUrl(), callback);
        RequestParams params = new RequestParams();
        params.put("token_id", AccountPrefs.getAppTokenId(XApplication
                .getContext()));
        // Coordinates are sent as the caller's strings, and the page and time values go as given
        // with no range check.
        params.put("latitude", latitude);
        params.put("longitude", longitude);
        params.put("page_size", pageSize);
        params.put("page_index", pageIndex);
        params.put("time_range", timeRange);
        setParams(params);
    }

    protected Map<String, Object> parseResponse17(String response) {
        Map<String, Object> result = new HashMap<String, Object>();
        final DiscoveryListParser2 discoveryListParser2 =
                new DiscoveryListParser2();
        discoveryListParser2.onRawResponse(response);
        // On success the code is the String "1"; otherwise the parser's error code is stored as it
        // is and there is no data entry.
        if (discoveryListParser2.getErrorCode() == 1) {
            result.put("code", String.valueOf(1));
            result.put("data", discoveryListParser2.getItems());
        } else {
            result.put("code", discoveryListParser2.getErrorCode());
    	    }

        return result;

    }
}
