/*
 * Requests posts near a location one page at a time and parses the reply into a list of PostInfo
 * with DiscoveryListParser2. All parameters, including the stored app token, are set in the
 * constructor, so a request is fixed once it is built.
 */
package cn.dradaria.neoshare.network;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.discovery.model.PostInfo;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.core.ApiRequest;
import cn.dradaria.neoshare.network.core.RequestParams;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.service.parser.DiscoveryListParser2;

import java.util.List;

public class NearbyFeedsRequest extends ApiRequest {
    private static final String nearbyFeedsUrl = ApiUrls.nearPostUrl();

    @Override
    protected Object parseResponse(String response) {
        return parseNearbyItems(response);
    }

    public NearbyFeedsRequest(String latitude, String longitude, int pageIndex, int pageSize, int timeRange,
                              ResultCallback<List<PostInfo>> callback) {
        super(nearbyFeedsUrl, callback);

        final RequestParams params = new RequestParams();
        params.put("token_id", AccountPrefs.getAppTokenId(XApplication.getContext()));
        // Latitude and longitude are passed through as strings, with no parsing or range check
        // here.
        params.put("latitude", latitude);
        params.put("longitude", longitude);
        params.put("page_size", pageSize);
        params.put("page_index", pageIndex);
        // time_range is sent as given; no value of it is treated as a marker to leave it out.
        params.put("time_range", timeRange);

        setParams(params);
    }

    protected List<PostInfo> parseNearbyItems(String response) {
        final DiscoveryListParser2 parser = new DiscoveryListParser2();
        parser.onRawResponse(response);

        return parser.getItems();
    }
}
