/*
 * Requests hot posts for a tag id given by the caller, paged by index, and parses them into
 * PhotoItem objects with DiscoveryListParser. No token is sent and no parameter is optional.
 */
package cn.dradaria.neoshare.network;

import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.discovery.model.PhotoItem;
import cn.dradaria.neoshare.network.core.ApiRequest;
import cn.dradaria.neoshare.network.core.RequestParams;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.service.parser.DiscoveryListParser;

import java.util.List;

public class TagPostsRequest extends ApiRequest {
    private static final String tagPostsUrl = ApiUrls.hotPostFallsByTagUrl();

    @Override
    protected Object parseResponse(String response) {
        return parseTags(response);
    }

    public TagPostsRequest(String tagId, int pageIndex, int pageSize,
                           ResultCallback<List<PhotoItem>> callback) {
        super(tagPostsUrl, callback);

        final RequestParams params = new RequestParams();
        // tagId is sent as a String, unlike the int tag id in the fixed-tag requests.
        params.put("tag_id", tagId);
        // Paging is by page index, not by a since cursor.
        params.put("page_index", pageIndex);
        params.put("page_size", pageSize);

        setParams(params);
    }

    protected List<PhotoItem> parseTags(String response) {
        final DiscoveryListParser parser = new DiscoveryListParser();
        parser.onRawResponse(response);

        return parser.getItems();
    }
}
