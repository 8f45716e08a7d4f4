/*
 * Requests posts for a tag id given by the caller, with a since cursor and an optional internal
 * group id, and parses the reply into PhotoItem objects with DiscoveryListParser. The shorter
 * constructor delegates to the longer one, so all parameter building happens in one place.
 */
package cn.dradaria.neoshare.network;

import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.discovery.model.PhotoItem;
import cn.dradaria.neoshare.network.core.ApiRequest;
import cn.dradaria.neoshare.network.core.RequestParams;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.service.parser.DiscoveryListParser;

import java.util.List;

public class TagPostsWithGroupRequest extends ApiRequest {
    private static final String tagPostsWithGroupUrl = ApiUrls.postFallsByTagUrl();

    @Override
    protected Object parseResponse(String response) {
        return parseTags(response);
    }

    public TagPostsWithGroupRequest(String tagId, int sinceId, int pageSize,
                           ResultCallback<List<PhotoItem>> callback) {
        // Passes -1 as internalGroupId, so internal_group_id is left out.
        this(tagId, sinceId, pageSize, -1, callback);
    }

    public TagPostsWithGroupRequest(String tagId, int sinceId, int pageSize,int internalGroupId,
                                    ResultCallback<List<PhotoItem>> callback) {
        super(tagPostsWithGroupUrl, callback);

        final RequestParams params = new RequestParams();
        params.put("tag_id", tagId);
        // since_id and internal_group_id both use -1 to mean leave out. For example, the arguments
        // ("t", -1, 20, 7) send tag_id, page_size=20 and internal_group_id=7.
        if (-1 != sinceId) {
            params.put("since_id", sinceId);
        }

        params.put("page_size", pageSize);
        if (-1 != internalGroupId) {
            params.put("internal_group_id", internalGroupId);
        }

        setParams(params);
    }

    protected List<PhotoItem> parseTags(String response) {
        final DiscoveryListParser parser = new DiscoveryListParser();
        parser.onRawResponse(response);
        return parser.getItems();
    }
}
